/*
 * Lists the user's recent visitors in a paged pull-to-refresh grid. pageIndex is shared state:
 * pulling down and pressing reload reset it to 1, and pulling up increments it before each
 * request. The response handler reads it to decide whether to replace the list or append to it.
 * The adapter holds the same list object, so changes made in place show up after
 * notifyDataSetChanged. Non-VIP users may open only the visitor at position 0; tapping any other
 * visitor offers the membership screen instead.
 */
package com.cydero.seeklove2;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.cydero.seeklove2.adapter.VisitorAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.VisitorUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutVisitorActivity extends BaseActivity implements View.OnClickListener {
	
	/* Header */
	private ImageButton backButton;
	private TextView titleText;
	
	private LinearLayout visitorContainer;
	private RelativeLayout loadingLayout;
	private RelativeLayout errorLayout;
	private TextView helloText;
	private TextView visitorCountText;
	private PullToRefreshGridView visitorGrid;
	
	/* VIP按钮 */
	private Button openVipButton;
	/* 重新加载按钮 */
	private Button reloadButton;
	
	/* 访问者信息 */
	private List<VisitorUser> visitors;
	/**
	 * Built over the same visitors list instance, so that list must be changed in place and never
	 * reassigned.
	 */
	private VisitorAdapter visitorAdapter;
	
	/**
	 * The 1-based page most recently requested; page 1 means a fresh list.
	 */
	private int pageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_visitor);
		pageName = "最近访问";
		initViews();
	}
	
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleText = (TextView) findViewById(R.id.header_tv_title);

		visitorContainer = (LinearLayout) findViewById(R.id.ll_visitor_container);
		loadingLayout = (RelativeLayout) findViewById(R.id.progress_loading);
		errorLayout = (RelativeLayout) findViewById(R.id.rl_network_error);
		
		helloText = (TextView) findViewById(R.id.tv_hi_user);
		visitorCountText = (TextView) findViewById(R.id.tv_visitor_num);
		visitorGrid = (PullToRefreshGridView) findViewById(R.id.grid_view_visitors);
		
		openVipButton = (Button) findViewById(R.id.btn_open_vip);
		reloadButton = (Button) findViewById(R.id.btn_reload);
		
		backButton.setOnClickListener(this);
		openVipButton.setOnClickListener(this);
		reloadButton.setOnClickListener(this);
		
		titleText.setText("最近来访");
		helloText.setText("Hi，" + UserSessionManager.getInstance().getUser().getNickName());
		
		// 已开通VIP则隐藏开通VIP按钮
		if (UserSessionManager.getInstance().getUser().getVipType() > 0) {
			openVipButton.setVisibility(View.GONE);
		}
		
		// Stays hidden until a response parses without a JSONException.
		visitorContainer.setVisibility(View.GONE);
		visitors = new ArrayList<VisitorUser>();
		visitorAdapter = new VisitorAdapter(this, visitors);
		visitorGrid.setAdapter(visitorAdapter);
		// Items are handled by itemClickListener, which applies the VIP restriction.
		visitorGrid.setOnItemClickListener(itemClickListener);
		
		loadVisitors(String.valueOf(pageIndex));
		
		// Pulling down restarts from page 1, which causes a replace; pulling up asks for the next
		// page, which causes an append.
		visitorGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				pageIndex = 1;
				loadVisitors(String.valueOf(pageIndex));
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				pageIndex++;
				loadVisitors(String.valueOf(pageIndex));
			}
		});
		
	}
	
	// 获取访问者信息
	private void loadVisitors(String page) {
		NetworkClient.RequestParams params = new NetworkClient.RequestParams();
		String uid = String.valueOf(UserSessionManager.getInstance().getUser().getId());
		params.putString("uid", uid);
		params.putString("page", page);
		AppHelper.postApi("/app/user/visitor_list.php", params, new NetworkClient.ResultCallback<JSONObject>() {
			@Override
			public void onResult(boolean success, JSONObject result) {
				handleVisitorResponse(success, result);
			}
		});
	}
	
	private void handleVisitorResponse(boolean isSuccess, JSONObject result) {
		// The loading view and the refresh animation are both ended first, for every outcome.
		loadingLayout.setVisibility(View.GONE);
		visitorGrid.onRefreshComplete();
		if (isSuccess && result.optInt("code") == 200) {
			try {
				// Stores the server's visit_time in the session; a missing field throws and leads
				// to the error layout.
				int visit_time = result.getJSONObject("data").getInt("visit_time");
				UserSessionManager.getInstance().setVisitTime(visit_time);
				
				JSONObject msg = result.getJSONObject("data").getJSONObject("msg");
				JSONArray info = msg.getJSONArray("data");
				int total = msg.optInt("total");
				
				// When total is 0, the list and the count text are left as they were, but the
				// container is still shown.
				if (total > 0 && msg != null) {
					showVisitorCount(total);
					
					// Gson maps each element of the "data" array to a VisitorUser.
					List<VisitorUser> newUsers = new Gson().fromJson(info.toString(), new TypeToken<List<VisitorUser>>() {}.getType());
					if (pageIndex == 1) {
						visitors.clear();
						visitors.addAll(newUsers);
					} else {
						visitors.addAll(newUsers);
					}
					visitorAdapter.notifyDataSetChanged();
				}
				
				visitorContainer.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
				visitorContainer.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			}
		} else {
			visitorContainer.setVisibility(View.GONE);
			errorLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void showVisitorCount(int count) {
		// For count 12 the text is "最近7天有12位用户来看过你". The first "7", at index 2, is coloured blue.
		// The count sits between the character after 有 (index 5) and 位 (index 7), so "12" is
		// coloured red.
		String text = "最近7天有" + count + "位用户来看过你";
		
		SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
		int startIndex = text.indexOf("7");
		int endIndex = startIndex + "7".length();
		
		int countStart = text.indexOf("有") + 1;
		int countEnd = text.indexOf("位");
		
		spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(Color.RED), countStart, countEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		
		visitorCountText.setText(spannableString);
	}
	
	/**
	 * A vipType of 0 means a non-VIP user. For such a user, only position 0 opens user details;
	 * other positions show a dialog whose option 1 ("马上开通") opens MembershipActivity with
	 * orderFromType 1. VIP users can open any visitor.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int vipType = UserSessionManager.getInstance().getUser().getVipType();
			if (vipType == 0) {
				if (position == 0) {
					openUserDetails(visitorAdapter.getUserId(position));
					PayEventReporter.logEvent(AboutVisitorActivity.this,
                            "AboutVisitorActivity_nonvip_pos0", "最近来访非vip看第一个");
				} else {
					
					new ConfirmDialog(AboutVisitorActivity.this).setMsg("您还不是VIP用户，无法查看更多的来访用户！").setOptions(new String[] { "取消", "马上开通" })
							.setListener(new ConfirmDialog.OnConfirmListener() {
								@Override
								public void onOptionSelected(int index) {
									if (index == 1) {
										Bundle bundle = new Bundle();
										bundle.putInt("orderFromType", 1);
										UiUtils.startActivity(AboutVisitorActivity.this, MembershipActivity.class, bundle);
										PayEventReporter.logEvent(AboutVisitorActivity.this,
                                                "AboutVisitorActivity_>pos0_open_vip", "最近来访看非第一个升级vip");
									}
								}
							}).show();
				}
			} else {
				openUserDetails(visitorAdapter.getUserId(position));
				PayEventReporter.logEvent(AboutVisitorActivity.this,
                        "AboutVisitorActivity_vip", "最近来访看vip查看");
			}
		}
	};
	
	/**
	 * UserDetailsActivity receives the visitor's id under the "USER_ID" key.
	 */
	private void openUserDetails(String id) {
		Bundle bundle = new Bundle();
		bundle.putString("USER_ID", id);
		UiUtils.startActivity(AboutVisitorActivity.this, UserDetailsActivity.class, bundle);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_open_vip:
			// Sends the same orderFromType of 1 as the upgrade option in the non-VIP dialog.
			Bundle bundle = new Bundle();
			bundle.putInt("orderFromType", 1);
			UiUtils.startActivity(this, MembershipActivity.class, bundle);
			PayEventReporter.logEvent(AboutVisitorActivity.this, "AboutVisitorActivity_open_vip", "最近来访升级vip");
			break;
		case R.id.btn_reload:
			errorLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			// The reload resets to page 1, so the handler clears the list instead of appending to
			// it.
			pageIndex = 1;
			loadVisitors(String.valueOf(pageIndex));
			PayEventReporter.logEvent(AboutVisitorActivity.this, "AboutVisitorActivity_reload", "最近来访重新加载");
			break;
		case R.id.header_img_btn_back:
			LokApp.getInstance().finishActivity(AboutVisitorActivity.this);
			PayEventReporter.logEvent(AboutVisitorActivity.this, "AboutVisitorActivity_back", "最近来访返回");
			break;
		default:
			break;
		}
	}

}

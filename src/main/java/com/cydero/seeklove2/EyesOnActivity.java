/*
 * Lists nearby users from the server and lets the user greet every greetable one at once, with one
 * free use for non-VIP accounts and a VIP prompt after that. Each refresh replaces nearbyUsers
 * with a randomly chosen server page. Tapping a row opens that user's details with request code
 * 36; when that page reports a greeting, the matching entry is marked as no longer greetable.
 * nearbyUsers is shared by the adapter, the row handler and the greeting logic, so each change to
 * it is followed by notifyDataSetChanged.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cydero.seeklove2.adapter.NearbyAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EyesOnActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton backButton;
	private TextView titleView, confirmView;
	private PullToRefreshListView listView;
	private Button sayHiButton;
	private NearbyAdapter adapter;
	private List<NearbyUser> nearbyUsers;
	/**
	 * Whether a non-VIP user still has the free group greeting; loaded from the session in
	 * initViews and set false on first use.
	 */
	private boolean firstFreeUse = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eyeson);
		pageName = "暗送秋波";
		initViews();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleView = (TextView) findViewById(R.id.header_tv_title);
		confirmView = (TextView) findViewById(R.id.header_tv_confirm);
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_nearby);
		sayHiButton = (Button) findViewById(R.id.btn_one_key_say_hi);

		titleView.setText("暗送秋波");
		confirmView.setVisibility(View.INVISIBLE);

		backButton.setOnClickListener(this);
		sayHiButton.setOnClickListener(this);

		nearbyUsers = new ArrayList<>();
		adapter = new NearbyAdapter(this, nearbyUsers);
		listView.setAdapter(adapter);
		listView.autoRefresh();
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadNearby();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id is used as an index into nearbyUsers and -1 is ignored; rows whose
				// can_say_hi is not 1 open details with the greeting marked as already sent.
				int index = (int) id;
				if (index != -1) {
					openUserDetails(nearbyUsers.get(index).getId(), nearbyUsers.get(index)
							.getCan_say_hi() != 1);
				}
			}
		});

		firstFreeUse = UserSessionManager.getInstance().isNearbyAvailable();
	}

	private void loadNearby() {
		NetworkClient.RequestParams params = new NetworkClient.RequestParams();
		params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
		// A random page from 0 to 255 on each call, so a refresh shows another slice instead of
		// advancing in order.
		params.putString("page", randomPage());
		AppHelper.postApi("/app/index/nearby.php", params, new NetworkClient.ResultCallback<JSONObject>() {
			@Override
			public void onResult(boolean success, JSONObject result) {
				handleNearbyResponse(success, result);
			}
		});
	}

	private void handleNearbyResponse(boolean success, JSONObject result) {
		if (success && result.optInt("code", -1) == 200) {
			try {
				// The list is cleared before parsing, so a response that fails to parse leaves it
				// empty.
				nearbyUsers.clear();
				JSONArray userArray = result.getJSONObject("data").getJSONArray("msg");
				List<NearbyUser> users = new Gson().fromJson(userArray.toString(), new
						TypeToken<List<NearbyUser>>() {
						}.getType());
				int size = users.size();
				for (int i = 0; i < size; i++) {
					nearbyUsers.add(users.get(i));
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				// Nothing hides the button again, so once a non-empty page arrives it stays
				// visible for later refreshes.
				if (users.size() > 0) {
					sayHiButton.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			listView.onRefreshComplete();
		}
	}

	private void sayHiToAll() {
		//如果是非vip用户
		if (UserSessionManager.getInstance().getUser().getVipType() == 0) {
			//不是第一次使用群打招呼功能，开通VIP
			if (firstFreeUse == false) {
				new ConfirmDialog(this).setMsg
						("开通VIP服务，无限制使用群打招呼功能！").setOptions(new String[]{"取消", "马上开通"})
						.setListener(new ConfirmDialog.OnConfirmListener() {
							@Override
							public void onOptionSelected(int index) {
								if (index == 1) {
									Bundle bundle = new Bundle();
									bundle.putInt("orderFromType", 6);
									UiUtils.startActivity(EyesOnActivity.this, MembershipActivity
											.class, bundle);
									PayEventReporter.logEvent(LokApp.getInstance(),
											"EyesOnActivity_openvip", "群打招呼开通vip");
								}
							}
						}).show();
				return;
			} else {
				firstFreeUse = false;
				UserSessionManager.getInstance().markNearby();
			}
		}
		//群发打招呼
		List<Integer> ids = new ArrayList<>();
		// Only users with can_say_hi 1 are collected, and each is set to 0 so a second tap does
		// not send again; Integer.valueOf throws if an id is not numeric.
		int size = nearbyUsers.size();
		for (int i = 0; i < size; i++) {
			NearbyUser user = nearbyUsers.get(i);
			if (user.getCan_say_hi() == 1) {
				ids.add(Integer.valueOf(user.getId()));
				user.setCan_say_hi(0);
			}
		}
		LokApp.getInstance().addGreetedUsers(ids);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_img_btn_back:
				LokApp.getInstance().finishActivity(this);
				break;
			case R.id.btn_one_key_say_hi:
				sayHiToAll();
				PayEventReporter.logEvent(LokApp.getInstance(), "EyesOnActivity_sayhi", "群打招呼");
				break;
			case R.id.header_tv_confirm:
				Bundle bundle = new Bundle();
				bundle.putInt("orderFromType", 5);
				UiUtils.startActivity(this, MembershipActivity.class, bundle);
				break;
			default:
				break;
		}
	}

	private void openUserDetails(String userId, boolean hiSent) {
		Intent intent = new Intent(this, UserDetailsActivity.class);
		intent.putExtra("USER_ID", userId);
		intent.putExtra("HI_FLAG", hiSent);
		startActivityForResult(intent, 36);
	}

	/**
	 * Returns a decimal string from 0 to 255.
	 */
	private String randomPage() {
		return String.valueOf(new Random().nextInt(256));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 36 matches openUserDetails; HI_FLAG defaults to true when absent, and the
		// user id comes back under ID.
		if (requestCode == 36 && null != data) {
			boolean say_hi_flag = data.getBooleanExtra("HI_FLAG", true);
			if (say_hi_flag) {
				String user_id = data.getStringExtra("ID");
				List<NearbyUser> users = new ArrayList<>();
				boolean refresh = false;
				// Every entry with a matching id is marked not greetable; the list is rebuilt from
				// the same objects and the adapter notified only when a match was found.
				for (NearbyUser user : nearbyUsers) {
					if (user_id.equals(user.getId())) {
						user.setCan_say_hi(0);
						refresh = true;
					}
					users.add(user);
				}
				if (refresh) {
					nearbyUsers.clear();
					int size = users.size();
					for (int i = 0; i < size; i++) {
						nearbyUsers.add(users.get(i));
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

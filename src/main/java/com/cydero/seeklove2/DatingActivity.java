/*
 * Shows a paged list of nearby date postings from the server, with a header button that opens
 * either a publishing page or the user's own posting, and a toggle that narrows the list to the
 * opposite sex. onCreate builds the views and requests page 1. Each successful response appends to
 * the shared users list and advances page, and pull-up loads the next page until page exceeds
 * totalPages. On page 1 the user's own posting, if returned, goes to the top and the header
 * switches to the my-date label, which openPublishPage later reads to pick its target. Each
 * posting gets a date and place that are random the first time and then reused from
 * SharedPreferences.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cydero.seeklove2.adapter.DatingAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.DatingUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatingActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Static, so it keeps the last server-reported page count across instances; the starting 3
	 * only gates pull-up until the first parsed response overwrites it.
	 */
	private static int totalPages = 3;
	private ImageButton backButton;
	private TextView titleView, confirmView, diffSexView;
	private PullToRefreshListView listView;
	private DatingAdapter adapter;
	private List<DatingUser> users;
	/**
	 * When true, every redraw of the list goes through showDiffSexUsers instead of handing users
	 * to the adapter directly.
	 */
	private boolean diffSexOnly = false;
	/**
	 * Next page to request; starts at 1 and is incremented only after a response parses without a
	 * JSONException.
	 */
	private int page = 1;
	/**
	 * Reused buffer for the opposite-sex view; it is cleared and refilled on each filter pass, so
	 * it never holds entries from an earlier pass.
	 */
	private List<DatingUser> filteredUsers;
	/**
	 * Assigned in initViews; fillDateAndPlace reads it, so it must be set before any response is
	 * handled.
	 */
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dating);
		initViews();
		loadDatings();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 38 matches openPublishPage; DATE_STATUS defaults to true when absent, and
		// DATE_DATA carries the posting itself.
		if (requestCode == 38 && null != data) {
			boolean success = data.getBooleanExtra("DATE_STATUS", true);
			DatingUser user = (DatingUser) data.getSerializableExtra("DATE_DATA");
			// A true status sends the header back to the start label and removes the first entry
			// with the same id; break exits the for-each right after the removal, so the iterator
			// is not advanced over the changed list.
			if (success) {
				confirmView.setText("发起约会");
				confirmView.setTextColor(UiUtils.getColor(R.color.white, this));
				String id = user.getId();
				for (DatingUser dating : users) {
					if (id.equals(dating.getId())) {
						users.remove(dating);
						break;
					}
				}
			} else {
				// Otherwise the returned posting goes to index 0 and the header shows the my-date
				// label, matching what page 1 does in handleDatingResponse.
				confirmView.setText("我的约会");
				confirmView.setTextColor(UiUtils.getColor(R.color.theme_color, this));
				users.add(0, user);
			}
			// The filter is turned off and its text color reset, so the full list is shown below.
			if (diffSexOnly) {
				diffSexOnly = !diffSexOnly;
			}
			diffSexView.setTextColor(UiUtils.getColor(R.color.deep_gray_text, this));
			adapter.setDatings(users);
		}
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleView = (TextView) findViewById(R.id.header_tv_title);
		confirmView = (TextView) findViewById(R.id.header_tv_confirm);
		diffSexView = (TextView) findViewById(R.id.btn_diff_sex);
		listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_dating);

		// The header button is set 25dp high, right-aligned and vertically centered with an 8dp
		// right margin; these params replace the ones from the layout.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				UiUtils.dpToPx(25f));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.START_OF);
		lp.setMargins(0, 0, UiUtils.dpToPx(8f), 0);

		titleView.setText("附近约会");
		confirmView.setText("发起约会");
		confirmView.setLayoutParams(lp);
		confirmView.setPadding(8, 2, 8, 2);
		confirmView.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(this);
		confirmView.setOnClickListener(this);
		diffSexView.setOnClickListener(this);

		users = new ArrayList<>();
		adapter = new DatingAdapter(this, users);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(refreshListener);

		prefs = UserSessionManager.getInstance().getPrefs();
	}

	private void loadDatings() {
		NetworkClient.RequestParams params = new NetworkClient.RequestParams();
		params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
		params.putString("page", String.valueOf(page));
		AppHelper.postApi("/app/date/index.php", params, new NetworkClient.ResultCallback<JSONObject>() {
			@Override
			public void onResult(boolean success, JSONObject result) {
				handleDatingResponse(success, result);
			}
		});
	}

	private void handleDatingResponse(boolean success, JSONObject result) {
		// Only a successful call with code 200 is parsed; any other outcome just ends the refresh
		// spinner and leaves the list unchanged.
		if (success && result.optInt("code", -1) == 200) {
			try {
				JSONObject data = result.getJSONObject("data");
				JSONObject msg = data.getJSONObject("msg");
				JSONArray userArray = msg.getJSONArray("all_date");
				totalPages = msg.getInt("total_page");
				// The own posting is read only on the first page, so it appears once at index 0;
				// getJSONObject throws if my_date is missing, which skips the page increment
				// below.
				if (page == 1) {
					JSONObject selfObj = msg.getJSONObject("my_date");
					if (null != selfObj && selfObj.length() > 0) {
						DatingUser selfUser = new Gson().fromJson(selfObj.toString(), new
								TypeToken<DatingUser>() {
								}.getType());
						users.add(0, selfUser);
						confirmView.setText("我的约会");
						confirmView.setTextColor(UiUtils.getColor(R.color.theme_color, this));
					}
				}
				if (null != userArray && userArray.length() > 0) {
					// This local list shadows the field, hence this.users when appending.
					List<DatingUser> users = new Gson().fromJson(userArray.toString(), new
							TypeToken<List<DatingUser>>() {
							}.getType());
					int size = users.size();
					for (int i = 0; i < size; i++) {
						DatingUser user = users.get(i);
						// Each posting gets its date and place before it is appended, so the
						// adapter never shows an entry without them.
						fillDateAndPlace(user);
						this.users.add(user);
					}
				}
				// Example: after page 1 parses, page becomes 2; with total_page 3, pull-ups load
				// pages 2 and 3, and the next one finds 4 > 3 and shows the no-more toast.
				page++;
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Runs even when parsing stopped midway, so entries appended before the exception
				// are still shown, with the filter reapplied if it is on.
				if (diffSexOnly) {
					showDiffSexUsers();
				} else {
					adapter.setDatings(users);
				}
				listView.onRefreshComplete();
			}
		} else {
			Log.d("DatingActivity", "handleDatingMsg1Response: 网络有问题，没有数据哦");
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_img_btn_back:
				LokApp.getInstance().finishActivity(this);
				PayEventReporter.logEvent(LokApp.getInstance(), "DatingActivity_back", "约会返回");
				break;
			case R.id.btn_diff_sex:
				toggleDiffSex();
				PayEventReporter.logEvent(LokApp.getInstance(), "DatingActivity_diff_sex", "约会只看异性");
				break;
			case R.id.header_tv_confirm:
				openPublishPage();
				break;
			default:
				break;
		}
	}

	private void toggleDiffSex() {
		// The flag flips before the empty check, so with no entries it still changes while the
		// text color and adapter stay as they were.
		diffSexOnly = !diffSexOnly;
		//若没有约会数据，直接返回
		if (null == users || users.size() <= 0) {
			return;
		}
		if (diffSexOnly) {
			showDiffSexUsers();
		} else {
			diffSexView.setTextColor(UiUtils.getColor(R.color.deep_gray_text, this));
			adapter.setDatings(users);
		}
	}

	/**
	 * Keeps the user's own posting whatever its sex, plus each posting whose sex string differs
	 * from the user's; for example with my sex 1 and entries of sex 1, 2 and 2, the two with 2 are
	 * kept along with mine. Both sides are compared as strings, so String.valueOf of the session
	 * sex must match the server's form.
	 */
	private void showDiffSexUsers() {
		diffSexView.setTextColor(UiUtils.getColor(R.color.theme_color, this));
		if (null == filteredUsers) {
			filteredUsers = new ArrayList<>();
		}
		filteredUsers.clear();
		//过滤
		String mySex = String.valueOf(UserSessionManager.getInstance().getUser().getSex());
		String myId = String.valueOf(UserSessionManager.getInstance().getUser().getId());
		int size = users.size();
		for (int i = 0; i < size; i++) {
			DatingUser datingUser = users.get(i);
			String userId = datingUser.getId();
			String userSex = datingUser.getSex();
			if (myId.equals(userId)) {
				filteredUsers.add(datingUser);
			} else if (mySex.equals(userSex) == false) {
				filteredUsers.add(datingUser);
			}
		}
		adapter.setDatings(filteredUsers);
	}

	/**
	 * Picks the target by the header's current text: the start label opens PublishActivity, the
	 * my-date label opens MinePublishActivity; both use request code 38 so onActivityResult can
	 * update the list.
	 */
	private void openPublishPage() {
		String label = confirmView.getText().toString();
		Intent intent = new Intent();
		if ("发起约会".equals(label)) {
			intent.setClass(this, PublishActivity.class);
			PayEventReporter.logEvent(LokApp.getInstance(), "DatingActivity_start", "约会发起");
		} else if ("我的约会".equals(label)) {
			intent.setClass(this, MinePublishActivity.class);
			PayEventReporter.logEvent(LokApp.getInstance(), "DatingActivity_mine", "约会我的");
		}
		startActivityForResult(intent, 38);
	}

	private PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase
			.OnRefreshListener2() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			// Pull-down does not reload; it only closes the spinner after one second.
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.onRefreshComplete();
				}
			}, 1000);
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			// Past the last page no request is sent; the spinner closes after one second and a
			// toast says there is nothing more.
			if (page > totalPages) {
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
						UiUtils.showToast(DatingActivity.this, "没有更多信息了!");
					}
				}, 1000);
			} else {
				loadDatings();
			}
		}
	};

	/**
	 * Returns today minus 0 to 4 whole days as yyyy/MM/dd; for example nextInt(5) giving 3 yields
	 * the date three days back. The product is int arithmetic, and 4 days is 345,600,000 ms,
	 * within int range.
	 */
	private String randomPublishDate() {
		//随机日期
		long currentMills = Calendar.getInstance().getTimeInMillis();
		int dayMillis = 24 * 60 * 60 * 1000;
		int daysAgo = new Random().nextInt(5);
		currentMills = currentMills - daysAgo * dayMillis;
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(currentMills));
	}

	/**
	 * Picks a random entry from the filter's address list; when it is empty it resolves the city
	 * placeholder instead, falling back to the pending text if that gives null or empty.
	 */
	private String randomPlace() {
		//随机发布地点
		List<String> cities = LokApp.getInstance().getMessageFilter().getAddressList();
		int size = cities.size();
		String place;
		if (null != cities && size > 0) {
			place = cities.get(new Random().nextInt(size));
		} else {
			place = LokApp.getInstance().getMessageFilter().resolvePlaceholder("[[市]]");
			if (null == place || place.equals("")) {
				place = "待定";
			}
		}
		return place;
	}

	//发布日期和地点做随机处理
	//如若已经保存到SharedPreferences，优先读取
	private void fillDateAndPlace(DatingUser user) {
		// The stored value is a JSON object with publish_time and place under the posting id, so a
		// posting keeps the same values across loads and sessions.
		String info = prefs.getString(user.getId(), null);
		if (null == info) {
			String randomDate = randomPublishDate();
			//随机发布地点
			String randomPlace = randomPlace();
			user.setDate(randomDate);
			user.setPlace(randomPlace);
			try {
				JSONObject json = new JSONObject();
				json.put("publish_time", randomDate);
				json.put("place", randomPlace);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(user.getId(), json.toString());
				// apply updates the in-memory preferences at once, so a repeat id on a later page
				// already finds the saved value.
				editor.apply();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				JSONObject json = new JSONObject(info);
				user.setDate(json.getString("publish_time"));
				user.setPlace(json.getString("place"));
			} catch (JSONException e) {
				e.printStackTrace();
				// Unreadable stored JSON gets fresh random values that are not saved, so that
				// posting can show different values on each load.
				user.setDate(randomPublishDate());
				user.setPlace(randomPlace());
			}
		}
	}
}

/*
 * Looks up one user by the id typed into the search box and shows that user's profile card, with
 * follow/unfollow, a local say-hi, and a jump to the details page. searchUser posts the query, and
 * handleSearchResponse fills the card, sets the follow state and clears the hi state.
 * toggleFollow, sendHi and openUserDetails then act on the id the card stored in invisibleId, so
 * they rely on an earlier successful search. Two flags, followed and hiSent, hold the card's
 * state. They are changed by the search result, follow responses, the say-hi click and the result
 * returned from UserDetailsActivity. Search, photo, hi and follow clicks also log an analytics
 * event through PayEventReporter.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeSearchActivity extends BaseActivity implements View.OnClickListener {

	private ImageView backButton;
	private EditText searchInput;
	private ImageView searchButton;
	private LinearLayout container; // ll_parent_container
	private ImageView bigPhoto;
	private ImageView circlePhoto;
	private TextView signature;
	/**
	 * Holds the id of the user on the card. It supplies user_id for follow requests, the int for
	 * sendHi and USER_ID for the details page.
	 */
	private TextView invisibleId; // tv_invisible_id
	private TextView nick;
	private TextView hot; // tv_hot
	private TextView age;
	private TextView height;
	private TextView city;
	private LinearLayout photoContainer; // ll_photo_container
	/**
	 * The photo views filled by the last search with photos, kept so clearPhotos can blank them
	 * before the next result.
	 */
	private List<ImageView> photos;
	private ImageView sayHiButton; // img_say_hi
	private ImageView followButton; // img_follow
	private LinearLayout followAndHiLayout; // ll_follow_and_hi
	private RelativeLayout loadingView;
	private LinearLayout noDataView; // ll_no_data
	private final String actionConcern = "concern";
	private final String actionCancel = "cancel";
	/**
	 * True when the shown user is followed. toggleFollow uses it to choose between the cancel and
	 * concern actions.
	 */
	private boolean followed = false;
	/**
	 * Set once hi has been sent for the current card. Each successful search resets it to false.
	 */
	private boolean hiSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_search);
		pageName = "搜索页";

		bindViews();
	}

	private void bindViews() {
		backButton = (ImageView) findViewById(R.id.img_back);
		searchInput = (EditText) findViewById(R.id.edit_text_id);
		searchButton = (ImageView) findViewById(R.id.img_search);
		container = (LinearLayout) findViewById(R.id.ll_parent_container);
		bigPhoto = (ImageView) findViewById(R.id.img_big);
		circlePhoto = (ImageView) findViewById(R.id.img_circle);
		signature = (TextView) findViewById(R.id.tv_signature);
		invisibleId = (TextView) findViewById(R.id.tv_invisible_id);
		nick = (TextView) findViewById(R.id.tv_nick);
		hot = (TextView) findViewById(R.id.tv_hot);
		age = (TextView) findViewById(R.id.tv_age);
		height = (TextView) findViewById(R.id.tv_height);
		city = (TextView) findViewById(R.id.tv_city);
		photoContainer = (LinearLayout) findViewById(R.id.ll_photo_container);
		sayHiButton = (ImageView) findViewById(R.id.img_say_hi);
		followButton = (ImageView) findViewById(R.id.img_follow);
		followAndHiLayout = (LinearLayout) findViewById(R.id.ll_follow_and_hi);
		loadingView = (RelativeLayout) findViewById(R.id.progress_loading);
		noDataView = (LinearLayout) findViewById(R.id.ll_no_data);

		backButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		sayHiButton.setOnClickListener(this);
		followButton.setOnClickListener(this);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				// Only the keyboard's search action triggers a lookup. Returning false leaves the
				// editor's default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchUser();
					PayEventReporter.logEvent(LokApp.getInstance(),
							"HomeSearchActivity_search", "搜索");
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			LokApp.getInstance().finishActivity(HomeSearchActivity.this);
			break;
		case R.id.img_search:
			// The keyboard is hidden only on the button path, not on the keyboard search action.
			UiUtils.hideKeyboard(HomeSearchActivity.this, v.getWindowToken());
			searchUser();
			PayEventReporter
					.logEvent(LokApp.getInstance(),
							"HomeSearchActivity_search", "搜索");
			break;
		// The avatar and all five photo slots open the same details page. Their click listeners
		// are attached only after a successful search.
		case R.id.img_circle:
		case R.id.img_photo1:
		case R.id.img_photo2:
		case R.id.img_photo3:
		case R.id.img_photo4:
		case R.id.img_photo5:
			openUserDetails();
			PayEventReporter.logEvent(
					LokApp.getInstance(),
					"HomeSearchActivity_jump2user", "搜索跳用户资料");
			break;
		case R.id.img_say_hi:
			sendHi();
			PayEventReporter.logEvent(LokApp.getInstance(),
					"HomeSearchActivity_sayhi", "搜索打招呼");
			break;
		case R.id.img_follow:
			toggleFollow();
			PayEventReporter.logEvent(LokApp.getInstance(),
					"HomeSearchActivity_follow", "搜索关注");
			break;
		default:
			break;
		}
	}

	private void toggleFollow() {
		NetworkClient.RequestParams params = new NetworkClient.RequestParams();
		params.putString("uid",
				String.valueOf(UserSessionManager.getInstance().getUser()
						.getId()));
		params.putString("user_id", invisibleId.getText().toString());
		params.putString("action", followed ? actionCancel : actionConcern);
		UiUtils.createLoadingDialog(this).show();
		AppHelper.postApi("/app/user/follow.php", params,
				new NetworkClient.ResultCallback<JSONObject>() {

					@Override
					public void onResult(boolean success, JSONObject data) {
						// The loading dialog is dismissed before the response is read, whatever
						// the outcome.
						UiUtils.dismissLoadingDialog();
						handleFollowResponse(data);
					}
				});
	}

	private void handleFollowResponse(JSONObject data) {
		try {
			int code = data.getInt("code");
			// Codes 400 and 500 each get their own toast. Any other code that is not 200 changes
			// nothing and shows nothing.
			if (code == 400) {
				UiUtils.showToast(HomeSearchActivity.this, "无法对自己进行关注操作!");
			} else if (code == 500) {
				UiUtils.showToast(HomeSearchActivity.this, "服务器错误,请重新请求!");
			} else if (code == 200) {
				JSONObject resultJSON = data.getJSONObject("data");
				// On result 1 the flag and icon flip: if followed was true, it becomes false and
				// the follow icon returns. Any other result leaves both as they were.
				if (resultJSON.getInt("result") == 1) {
					if (followed) {
						followed = false;
						followButton
								.setImageResource(R.drawable.ic_home_search_follow);
					} else {
						followed = true;
						followButton
								.setImageResource(R.drawable.ic_home_search_followed);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blank input does nothing. Otherwise the card and no-data view are hidden and the spinner is
	 * shown. The callback hides the spinner before handling the response.
	 */
	private void searchUser() {
		String inputText = "";
		if (searchInput.getText() != null) {
			inputText = searchInput.getText().toString();
		}

		if (!TextUtils.isEmpty(inputText)) {
			NetworkClient.RequestParams params = new NetworkClient.RequestParams();
			params.putString("uid",
					String.valueOf(UserSessionManager.getInstance().getUser()
							.getId()));
			params.putString("user_id", inputText);
			noDataView.setVisibility(View.GONE);
			container.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			AppHelper.postApi("/app/index/user_search.php", params,
					new NetworkClient.ResultCallback<JSONObject>() {

						@Override
						public void onResult(boolean success, JSONObject data) {
							loadingView.setVisibility(View.GONE);
							handleSearchResponse(success, data);
						}
					});
		}
	}

	private void handleSearchResponse(boolean success, JSONObject data) {
		// On a failed request only a toast appears. The card and no-data view stay hidden, as
		// searchUser left them.
		if (!success) {
			UiUtils.showToast(HomeSearchActivity.this, "网络异常");
			return;
		}
		try {
			// Code 500 shows the no-data view. A code other than 500 or 200 leaves both the card
			// and no-data view hidden.
			if (data.getInt("code") == 500) {
				noDataView.setVisibility(View.VISIBLE);
				return;
			}
			if (data.getInt("code") == 200) {
				JSONObject resultJson = data.getJSONObject("data");
				JSONObject msgInfos = resultJson.getJSONObject("msg");
				// A missing photos key throws JSONException, which the catch below handles,
				// leaving the card hidden.
				JSONArray imgGallery = msgInfos.getJSONArray("photos");
				int len = imgGallery != null ? imgGallery.length() : 0;

				// The head image is used twice: blurred with radius 10 for the backdrop, and plain
				// for the round avatar.
				ImageUtil.displayBlurredWithView(
						msgInfos.getString("head_image"), bigPhoto, 10,
						R.drawable.ic_photo_default);
				ImageUtil.displayImageWithDisplayer(
						msgInfos.getString("head_image"), circlePhoto,
						R.drawable.ic_head_loading);
				circlePhoto.setOnClickListener(this);
				// Old photos are blanked and hidden before new ones load. A result with 2 photos
				// after one with 5 therefore leaves slots 3 to 5 hidden.
				clearPhotos();
				if (len > 0) {
					// URL i goes into the i-th child of photoContainer, so the container's child
					// count limits how many photos can show. The cast requires each child to be an
					// ImageView.
					photos = new ArrayList<ImageView>();
					for (int i = 0; i < len; i++) {
						photos.add((ImageView) photoContainer.getChildAt(i));
					}
					for (int i = 0; i < len; i++) {
						ImageUtil.displayImage(imgGallery.getString(i),
								photos.get(i), R.drawable.ic_photo_default);
						photos.get(i).setOnClickListener(this);
						photos.get(i).setVisibility(View.VISIBLE);
					}
				}
				signature.setText(msgInfos.getString("signature"));
				this.invisibleId.setText(msgInfos.getString("id"));
				nick.setText(msgInfos.getString("nickname"));
				hot.setText(msgInfos.getString("visitors_num"));
				age.setText(msgInfos.getString("age") + "岁");
				height.setText(msgInfos.getString("height") + "cm");
				city.setText(msgInfos.getString("city"));
				// is_concern 1 sets followed and 0 clears it; both show the follow/hi row. 2 hides
				// the row. Any other value keeps followed, the icon and the row's visibility from
				// before.
				int isConcern = msgInfos.getInt("is_concern");
				if (isConcern == 2) {
					followAndHiLayout.setVisibility(View.GONE);
				} else if (isConcern == 1) {
					followed = true;
					followButton
							.setImageResource(R.drawable.ic_home_search_followed);
					followAndHiLayout.setVisibility(View.VISIBLE);
				} else if (isConcern == 0) {
					followed = false;
					followButton
							.setImageResource(R.drawable.ic_home_search_follow);
					followAndHiLayout.setVisibility(View.VISIBLE);
				}
				// The hi icon returns to its active look whenever the row can show, matching
				// hiSent being cleared below.
				if (isConcern != 2) {
					sayHiButton.setImageResource(R.drawable.ic_home_search_hi);
				}

				container.setVisibility(View.VISIBLE);
				hiSent = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only clears and hides the views. The list itself is replaced on the next result that has
	 * photos.
	 */
	private void clearPhotos() {
		if (photos != null) {
			int size = photos.size();
			for (int i = 0; i < size; i++) {
				photos.get(i).setImageBitmap(null);
				photos.get(i).setVisibility(View.GONE);
			}
		}
	}

	private void sendHi() {
		// Greeting is recorded locally through addGreetedUser, with no network request, and only
		// once per search result. The card id must parse as an int; a non-numeric id throws
		// NumberFormatException.
		if (!hiSent) {
			LokApp.getInstance().addGreetedUser(Integer
					.parseInt(invisibleId.getText().toString()));

			hiSent = true;
			sayHiButton.setImageResource(R.drawable.ic_home_search_no_hi);
			UiUtils.showToast(HomeSearchActivity.this, "打招呼成功");
		} else {
			UiUtils.showToast(HomeSearchActivity.this, "已打过招呼");
		}
	}

	private void openUserDetails() {

		// Request code 36 links this launch to onActivityResult. HI_FLAG passes the current hiSent
		// value.
		Intent intent = new Intent(this, UserDetailsActivity.class);
		intent.putExtra("USER_ID", invisibleId.getText()
				.toString());
		intent.putExtra("HI_FLAG", hiSent);
		startActivityForResult(intent, 36);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The details page's FOLLOW and HI_FLAG extras overwrite local state. Absent extras count
		// as followed (1) and greeted (true).
		if (requestCode == 36) {
			int followCode = data.getIntExtra("FOLLOW", 1);
			if (followCode == 1) {
				followed = true;
				followButton
						.setImageResource(R.drawable.ic_home_search_followed);
			} else {
				followed = false;
				followButton.setImageResource(R.drawable.ic_home_search_follow);
			}
			boolean hiFlag = data.getBooleanExtra("HI_FLAG", true);
			// HI_FLAG can only set hiSent, never clear it, so a greeting made on either screen
			// sticks.
			if (hiFlag) {
				hiSent = true;
				sayHiButton.setImageResource(R.drawable.ic_home_search_no_hi);
			}
		}

	}

}

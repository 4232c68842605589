/*
 * Shows another user's profile and lets the viewer follow them, greet them, chat with them or open
 * their album. onCreate binds every view and then posts a user_info request, and its callback
 * fills the views from the response's "msg" object. The album, fans and contact rows only receive
 * click listeners after a successful load. The followState and hiSent flags start from the
 * response and the intent, are changed by the follow and greet actions, and are handed back to the
 * caller by finishWithResult when the user leaves the screen.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ColorfulTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailsActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView headerPhoto;
	private TextView userIdText;
	private TextView nickText;
	private TextView placeText;
	private TextView photoNumText;
	private TextView fansText;
	private LinearLayout albumLayout;
	private LinearLayout followedLayout;
	private LinearLayout qqLayout;

	private TextView onlineTimeText;
	private TextView purposeText;
	private TextView loveIdeaText;
	private TextView firstMeetText;
	private TextView sexPlaceText;

	private TextView infoNickText;
	private TextView sexText;
	private TextView ageText;
	private TextView bustText;
	private LinearLayout bustLayout;
	private TextView heightText;
	private TextView incomeText;
	private TextView livingPlaceText;
	private TextView marriedText;
	private TextView qqText;
	private TextView weixinText;
	private TextView phoneText;

	private TextView educationText;
	private TextView professionText;
	private TextView birthdayText;
	private TextView weightText;
	private TextView constellationText;

	private TextView requireAgeText;
	private TextView requirePlaceText;
	private TextView requireHeightText;
	private TextView requireEducationText;
	private TextView requireIncomeText;

	private LinearLayout buttonBar;
	private ImageButton sendMessageButton;
	private ImageButton sayHiButton;
	private ImageButton followButton;

	private ImageButton backButton;
	private TextView titleText;

	private ScrollView scrollView;
	private LinearLayout scrollItemContainer;
	private LinearLayout contactContainer;

	private ImageView vipImage;

	private ColorfulTextView colorHeightText;
	private ColorfulTextView colorCupText;
	private ColorfulTextView colorAgeText;

	/**
	 * Parsed from the USER_ID extra in loadUserInfo. It stays 0 if that extra is missing, and
	 * openChat and sayHi use it as the other user's id.
	 */
	private int userId;
	private String headImageUrl;

	/**
	 * concernAction and cancelAction are the two values toggleFollow sends as "action", picked by
	 * the current followState.
	 */
	private final String concernAction = "concern";
	private final String cancelAction = "cancel";
	private final String visitAction = "visit";

	/**
	 * Becomes 1 when the profile response reports is_concern 1, and afterwards flips only when a
	 * follow request returns result 1.
	 */
	private int followState = 0;// 关注状态(0no,1yes)
	/**
	 * Starts from the caller's HI_FLAG extra, is set by sayHi and is returned to the caller in
	 * finishWithResult.
	 */
	private boolean hiSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_details);
		pageName = "用户详情页";
		// initViews must run before loadUserInfo, because the request callback writes straight
		// into these view fields.
		initViews();
		loadUserInfo();
	}
	
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleText = (TextView) findViewById(R.id.header_tv_title);
		vipImage = (ImageView)findViewById(R.id.image_view_vip_user);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		scrollItemContainer = (LinearLayout) findViewById(R.id.ll_scroll_item);
		headerPhoto = (ImageView) findViewById(R.id.tv_header_photo);
		userIdText = (TextView) findViewById(R.id.tv_user_id);
		nickText = (TextView) findViewById(R.id.tv_user_nick);
		placeText = (TextView) findViewById(R.id.tv_user_place);
		photoNumText = (TextView) findViewById(R.id.tv_user_photo);
		fansText = (TextView) findViewById(R.id.tv_user_followed);

		this.albumLayout = (LinearLayout) findViewById(R.id.ll_user_album);
		this.followedLayout = (LinearLayout) findViewById(R.id.ll_user_followed);
		this.qqLayout = (LinearLayout) findViewById(R.id.ll_user_qq);
		onlineTimeText = (TextView) findViewById(R.id.tv_online_time);
		purposeText = (TextView) findViewById(R.id.tv_purpose);
		loveIdeaText = (TextView) findViewById(R.id.tv_love_idea);
		firstMeetText = (TextView) findViewById(R.id.tv_first_meet);
		sexPlaceText = (TextView) findViewById(R.id.tv_sex_place);

		infoNickText = (TextView) findViewById(R.id.tv_info_nick);
		sexText = (TextView) findViewById(R.id.tv_info_sex);
		ageText = (TextView) findViewById(R.id.tv_info_age);
		bustText = (TextView) findViewById(R.id.tv_info_bust);
		bustLayout = (LinearLayout) findViewById(R.id.ll_info_bust);
		heightText = (TextView) findViewById(R.id.tv_info_height);
		incomeText = (TextView) findViewById(R.id.tv_info_income);
		livingPlaceText = (TextView) findViewById(R.id.tv_info_living_place);
		marriedText = (TextView) findViewById(R.id.tv_info_married);
		qqText = (TextView) findViewById(R.id.tv_contact_qq);
		weixinText = (TextView) findViewById(R.id.tv_contact_weixin);
		phoneText = (TextView) findViewById(R.id.tv_contact_phone);
		educationText = (TextView) findViewById(R.id.tv_details_education);
		professionText = (TextView) findViewById(R.id.tv_details_profession);
		birthdayText = (TextView) findViewById(R.id.tv_details_birthday);
		weightText = (TextView) findViewById(R.id.tv_details_weight);
		constellationText = (TextView) findViewById(R.id.tv_details_constellation);
		requireAgeText = (TextView) findViewById(R.id.tv_require_age);
		requirePlaceText = (TextView) findViewById(R.id.tv_require_place);
		requireHeightText = (TextView) findViewById(R.id.tv_require_height);
		requireEducationText = (TextView) findViewById(R.id.tv_require_education);
		requireIncomeText = (TextView) findViewById(R.id.tv_require_income);

		buttonBar = (LinearLayout) findViewById(R.id.ll_parent_btn);
		sendMessageButton = (ImageButton) findViewById(R.id.btn_send_message);
		sayHiButton = (ImageButton) findViewById(R.id.btn_say_hi);
		followButton = (ImageButton) findViewById(R.id.btn_followed);

		contactContainer = (LinearLayout) findViewById(R.id.ll_contact_container);

		colorHeightText = (ColorfulTextView) findViewById(R.id.tv_col_height);
		colorAgeText = (ColorfulTextView) findViewById(R.id.tv_col_age);
		colorCupText = (ColorfulTextView) findViewById(R.id.tv_col_cup);

		colorHeightText.setTextColor(UiUtils.getColor(R.color.theme_color, this));
		colorAgeText.setTextColor(UiUtils.getColor(R.color.label_purple, this));
		colorCupText.setTextColor(UiUtils.getColor(R.color.label_pink, this));

		// Only the back button and the three action buttons are wired here. The album, fans and
		// contact rows are wired in bindUserInfo, so tapping them before the profile loads does
		// nothing.
		backButton.setOnClickListener(this);
		sendMessageButton.setOnClickListener(this);
		sayHiButton.setOnClickListener(this);
		followButton.setOnClickListener(this);

		titleText.setText("Ta的资料");

	}
	
	@Override
	public void onClick(View v) {
		// The fans row and the follow button both call toggleFollow. Each event is logged after
		// its action runs, even when that action only shows an error toast.
		switch (v.getId()) {
		case R.id.header_img_btn_back: 
			finishWithResult();
			break;
		case R.id.ll_contact_container:
			// This case fires only if bindUserInfo registered the contact container, which it does
			// when the session user's vip type is 0.
			Bundle contactBundle = new Bundle();
			contactBundle.putInt("orderFromType",14);
			UiUtils.startActivity(this, MembershipActivity.class,
					contactBundle);
			break;
		case R.id.btn_send_message:
			openChat();
			PayEventReporter.logEvent(LokApp.getInstance(), "UserDetailsActivity_send_message", "用户资料发信息");
			break;
		case R.id.btn_say_hi:
			sayHi();
			PayEventReporter.logEvent(LokApp.getInstance(), "UserDetailsActivity_say_hi", "用户资料打招呼");
			break;
		case R.id.btn_followed:
			toggleFollow();
			PayEventReporter.logEvent(LokApp.getInstance(), "UserDetailsActivity_follow", "用户资料关注");
			break;
		case R.id.ll_user_album:
			openAlbum();
			PayEventReporter.logEvent(LokApp.getInstance(), "UserDetailsActivity_album", "用户资料相册");
			break;
		case R.id.ll_user_followed:
			toggleFollow();
			PayEventReporter.logEvent(LokApp.getInstance(), "UserDetailsActivity_follow", "用户资料关注");
			break;
		case R.id.ll_user_qq:
			scrollToContact();
			PayEventReporter.logEvent(LokApp.getInstance(), "UserDetailsActivity_contact", "用户资料联系方式");
			break;
		}
	}

	/*
	 * 获取用户信息
	 */
	private void loadUserInfo() {

		Intent intent = getIntent();
		String id = intent.getStringExtra("USER_ID");// 用户ID

		// When USER_ID is absent, only a toast is shown, no request is sent and userId stays 0.
		if (id != null && id != "") {
			hiSent = intent.getBooleanExtra("HI_FLAG", false);

			// Integer.valueOf throws NumberFormatException for a non-numeric id, and it does so
			// before any request is sent.
			userId = Integer.valueOf(id);

			NetworkClient.RequestParams params = new NetworkClient.RequestParams();
			// uid is the session user's id, so a logged-in user must exist in UserSessionManager
			// before this screen opens.
			params.putString("uid", String.valueOf(UserSessionManager
					.getInstance().getUser().getId()));
			params.putString("user_id", id);

			AppHelper.postApi("/app/index/user_info.php", params,
					new NetworkClient.ResultCallback<JSONObject>() {
						@Override
						public void onResult(boolean success, JSONObject result) {
							bindUserInfo(success, result);
						}
					});
		} else {
			UiUtils.showToast(this, "系统发生未知错误");
		}
	}

	/*
	 * 绑定用户信息到页面
	 */
	private void bindUserInfo(boolean success, JSONObject result) {
		// A transport failure and a non-200 code show the same toast. In both cases the views stay
		// empty, no row listeners are set and the button bar keeps its layout state.
		if (!success) {
			UiUtils.showToast(this, "网络异常");
		} else {
			int code = result.optInt("code");
			if (code != 200) {
				UiUtils.showToast(this, "网络异常");
			} else {
				try {
					// Each getJSONObject or getString call throws JSONException for a missing key.
					// That skips every later step, including the row listeners and the button bar
					// setup at the end.
					JSONObject data = result.getJSONObject("data");
					JSONObject msg = data.getJSONObject("msg");
					headImageUrl = msg.getString("head_image");
					ImageUtil.displayImage(headImageUrl, headerPhoto,
							R.drawable.ic_photo_default);
					userIdText.setText(msg.getString("id"));
					nickText.setText(msg.getString("nickname"));
					placeText.setText(msg.getString("place"));
					photoNumText.setText(msg.getString("photo_num"));// 图片张数
					fansText.setText(msg.getString("fans"));
					// The online time shows today's device date, not a value from the response.
					onlineTimeText.setText(this.getCurrentDate());
					purposeText.setText(msg.getString("purpose"));
					loveIdeaText.setText(msg.getString("idea"));
					firstMeetText.setText(msg.getString("hope"));
					sexPlaceText.setText(msg.getString("hope_place"));
					infoNickText.setText(msg.getString("nickname"));
					sexText.setText(msg.getString("sex"));
					ageText.setText(msg.getString("age"));
					colorAgeText.setText(msg.getString("age"));
					colorAgeText.setVisibility(View.VISIBLE);
					livingPlaceText.setText(msg.getString("place"));
					heightText.setText(msg.getString("height"));
                    colorHeightText.setText(msg.getString("height"));
                    colorHeightText.setVisibility(View.VISIBLE);
					incomeText.setText(msg.getString("income"));
					marriedText.setText(msg.getString("marry"));

					/**
					 * 只有VIP的用户无法点击，非VIP点击之后提示开通VIP
					 * 
					 */
					if (UserSessionManager.getInstance().getUser().getVipType() == 0) {
						qqText.setText(msg.getString("qq"));
						weixinText.setText(msg.getString("weixin"));
						phoneText.setText(msg.getString("phone"));
						contactContainer.setOnClickListener(this);
					} else {
						qqText.setText(msg.getString("qq"));
						weixinText.setText(msg.getString("weixin"));
						phoneText.setText(msg.getString("phone"));
					}

					educationText.setText(msg.getString("education"));
					professionText.setText(msg.getString("job"));
					birthdayText.setText(msg.getString("birthday"));
					weightText.setText(msg.getString("weight"));
					constellationText.setText(msg.getString("constellation"));

					requireAgeText.setText(msg.getString("want_age"));
					requirePlaceText.setText(msg.getString("want_place"));
					requireHeightText.setText(msg.getString("want_height"));
					requireEducationText
							.setText(msg.getString("want_education"));
					requireIncomeText.setText(msg.getString("want_income"));

					// The bust row and cup label appear only when sex equals the literal 女. An
					// empty bust falls back to "A", so "" is shown as "A罩杯".
					if ("女".equals(msg.getString("sex"))) {
						String bust = msg.getString("bust");
						if (TextUtils.isEmpty(bust))
							bust = "A";
						bustText.setText(bust + "罩杯");
						bustLayout.setVisibility(View.VISIBLE);
                        colorCupText.setText(bust + "罩杯");
                        colorCupText.setVisibility(View.VISIBLE);
					}

					// A profile whose vip value is "1" shows the badge and is also pushed into the
					// main chat manager.
					if ("1".equals(msg.getString("vip"))) {
						vipImage.setVisibility(View.VISIBLE);
						addVipUserToChat(msg);
					}

					// The rows are enabled only at this point, because openAlbum reads the photo
					// count and user id from views filled above.
					albumLayout.setOnClickListener(this);
					followedLayout.setOnClickListener(this);
					qqLayout.setOnClickListener(this);

					// is_concern 2 hides the whole button bar. A value of 1 marks the user as
					// followed and switches the follow icon. Any other value keeps followState at
					// 0 and shows the bar.
					int isConcern = msg.getInt("is_concern");
					if (isConcern == 2) {
						buttonBar.setVisibility(View.GONE);
					} else {
						if (isConcern == 1) {
							followState = 1;
							followButton
									.setImageResource(R.drawable.btn_user_no_followed);// 取消关注状态
						}
						// A greeting already sent before this screen opened greys out the say-hi
						// button.
						if (hiSent)
							sayHiButton
									.setImageResource(R.drawable.btn_user_no_sayhi);
						buttonBar.setVisibility(View.VISIBLE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 将VIP用户加入聊天列表
	 * 
	 * @param msg
	 */
	private void addVipUserToChat(JSONObject msg) {
		try {
			// nextInt(10) yields 0 to 9. Values 0 to 3 give 1 and then 2 after the increment, and
			// values 4 to 9 give 0 and then 1, so mTotalStep is 2 in four of ten cases and
			// otherwise 1. mIsVip was just set true, so the branch always runs.
			Random random = new Random();
			ChatUser user = new ChatUser();
			user.mId = Integer.valueOf(msg.getString("id"));
			user.mNickname = msg.getString("nickname");
			user.mIsVip = true;
			user.mHeadImageUrl = msg.getString("head_image");
			if (user.mIsVip) {
				int rand = random.nextInt(10);
				user.mTotalStep = rand >= 4 ? 0 : 1;
				user.mTotalStep++;
			}

			// Without a live MainActivity the user is not added. When it exists, updateTarget runs
			// before addUser.
			MainActivity mainActivity = LokApp.getInstance().getMainActivity();
			if (mainActivity != null) {
				mainActivity.getChatManager().updateTarget(user);
				mainActivity.getChatManager().addUser(user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getCurrentDate() {
		// Formats the device's current time in its default time zone as a four-digit year, month
		// and day joined by dashes.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		return simpleDateFormat.format(date);
	}

	/*
	 * 关注
	 */
	private void toggleFollow() {
		// The id is re-read from the intent and compared as a string with the session id, which
		// blocks following oneself before any request is made.
		String id = getIntent().getStringExtra("USER_ID");// 用户ID

		if (id.equals(String.valueOf(UserSessionManager.getInstance().getUser()
				.getId()))) {
			UiUtils.showToast(this, "无法关注自己");
		} else {
			NetworkClient.RequestParams params = new NetworkClient.RequestParams();
			params.putString("uid", String.valueOf(UserSessionManager
					.getInstance().getUser().getId()));
			params.putString("user_id", id);
			// A followState of 1 sends the cancel action, and 0 sends concern.
			params.putString(
					"action",
					followState == 1 ? UserDetailsActivity.this.cancelAction
							: UserDetailsActivity.this.concernAction);

			// The loading dialog is dismissed in the callback whatever the outcome, so every
			// request ends with it closed.
			UiUtils.createLoadingDialog(this).show();
			AppHelper.postApi("/app/user/follow.php", params,
					new NetworkClient.ResultCallback<JSONObject>() {
						@Override
						public void onResult(boolean success, JSONObject result) {
							UiUtils.dismissLoadingDialog();
							UserDetailsActivity.this.onFollowResult(success,
									result);
						}
					});

			if (followState == 0) {
			}
		}
	}

	private void onFollowResult(boolean success, JSONObject result) {
		// Code 400 shows the server's desc text and 500 shows a generic error. Any other non-200
		// code returns silently. Only code 200 with result 1 changes any state.
		if (!success) {
			UiUtils.showToast(this, "网络异常");
		} else {
			int code = result.optInt("code");
			if (code == 400) {
				UiUtils.showToast(this, result.optString("desc", ""));
			} else if (code == 500) {
				UiUtils.showToast(this, "服务器错误,请重新请求!");
			} else {
				try {
					if (code != 200)
						return;
					JSONObject data = result.getJSONObject("data");
					int followResult = data.getInt("result");
					if (followResult == 1) {// 关注/取消关注成功
						// The fan count is adjusted from the number currently on screen rather
						// than fetched again. For example, "12" with followState 0 becomes 13 and
						// followState becomes 1, and following it with a cancel brings it back to
						// 12.
						int fans = Integer.parseInt(fansText.getText()
								.toString());
						if (followState == 1) {
							followState = 0;// 切换关注状态
							fans--;
							followButton
									.setImageResource(R.drawable.btn_user_followed);// 取消关注状态
							fansText.setText(fans + "");
						} else {
							followState = 1;
							fans++;
							followButton.setImageResource(R.drawable.btn_user_no_followed);// 关注状态
							fansText.setText(fans + "");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * 滑动到第一个子视图的下方
	 */
	private void scrollToContact() {
		// Scrolls by the height of the container's first child, so the section below it lands at
		// the top. A first child 800 px tall scrolls to y = 800.
		int off = scrollItemContainer.getChildAt(0).getHeight();
		scrollView.smoothScrollTo(0, off);
	}

	/** 查看相册 */
	private void openAlbum() {
		// The id comes from the displayed text, so it is empty if the profile never loaded. The
		// viewer's own id opens AlbumActivity without extras.
		String userId = userIdText.getText().toString();
		if (!TextUtils.isEmpty(userId) && userId.equals(String.valueOf(UserSessionManager.getInstance().getUser().getId()))) {
			UiUtils.startActivity(this, AlbumActivity.class,
					null);
		} else {
			// Other users' albums open only when the displayed photo count is at least 1. The id,
			// nickname and count are passed as strings.
			int photos = Integer.parseInt(photoNumText.getText().toString());
			if (photos < 1) {
				UiUtils.showToast(this, "该用户暂时还没上传图片到相册!");
			} else {
				Bundle bundle = new Bundle();
				bundle.putString("userId", userId);
				bundle.putString("userNick", nickText.getText().toString());
				bundle.putString("albumNum", photoNumText.getText().toString());
				UiUtils.startActivity(this, RobotAlbumActivity.class, bundle);
			}
		}
	}

	/**
	 * 发消息
	 */
	private void openChat() {
		// An existing chat target from the chat manager is preferred, which keeps fields set
		// earlier such as those from addVipUserToChat. Otherwise a target is built from the
		// displayed fields, with VIP status taken from the badge's visibility.
		ChatUser user = null;
		if (LokApp.getInstance().getMainActivity() != null) {
			user = LokApp.getInstance().getMainActivity().getChatManager()
					.getTarget(userId);
		}

		if (user == null) {
			user = new ChatUser();
			user.mHeadImageUrl = headImageUrl;
			user.mId = userId;
			user.mNickname = nickText.getText().toString();
			user.mIsVip = vipImage.getVisibility() == View.VISIBLE;
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable("chatTarget", user);
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtras(bundle);
		// The chat screen is opened with request code 1 so that it can report back through the
		// activity result.
		startActivityForResult(intent, 1);
	}

	/*
	 * 打招呼
	 */
	private void sayHi() {
		// Greeting is local only: it changes the icon, sets hiSent and records userId in the app's
		// greeted set. A repeat tap only shows a toast.
		if (hiSent == false) {
			sayHiButton
					.setImageResource(R.drawable.btn_user_no_sayhi);
			hiSent = true;

			LokApp.getInstance().addGreetedUser(userId);

			UiUtils.showToast(this, "打招呼成功");
		} else {
			UiUtils.showToast(this, "已经打过招呼了");
		}
	}

	/**
	 * 回到上页，同时更新跟该用户是否打招呼、关注标识
	 */
	private void finishWithResult() {
		// Returns result code 36 with FOLLOW, ID and HI_FLAG so the caller can update its list. ID
		// is the displayed id text and is empty if loading failed. The activity is closed through
		// LokApp.finishActivity rather than finish().
		Intent intent = new Intent();
		intent.putExtra("FOLLOW", followState);
		intent.putExtra("ID", userIdText.getText().toString());
		intent.putExtra("HI_FLAG", hiSent);
		setResult(36, intent);
		LokApp.getInstance().finishActivity(this);
	}

	@Override
	public void onBackPressed() {
		// The system back key returns the same result as the header back button.
		finishWithResult();
	}
}

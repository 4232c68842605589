/*
 * Builds the settings screen: four per-user toggles, cache size and clearing, links to other
 * screens, and logout. Toggle values live in the shared preferences under the current user's id,
 * as a JSON object whose "preference" entry holds the four flags. restoreToggleStates reads them
 * when the views are built, and saveToggle writes one back on each row click. The main activity's
 * notification helper is enabled in onCreate and disabled again in onDestroy. Cache clearing runs
 * on a background executor, and logout reports back through a network callback.
 */
package com.cydero.seeklove2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.FileUtils;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;
import com.cydero.seeklove2.widget.ConfirmDialog.OnConfirmListener;
import com.cydero.seeklove2.widget.SingleActionDialog;
import com.cydero.seeklove2.widget.SingleActionDialog.OnSingleActionListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private ImageButton backButton;
	private TextView titleView;
	private LinearLayout messageLayout;
	private LinearLayout clearCacheLayout;
	private ToggleButton messageToggle;
	private LinearLayout vibrationLayout;
	private ToggleButton vibrationToggle;
	private LinearLayout voiceLayout;
	private ToggleButton voiceToggle;
	private LinearLayout quitMessageLayout;
	private ToggleButton quitMessageToggle;
	private TextView modifyPwdView;
	private TextView feedbackView;
	private TextView updateView;
	private TextView activeView;
	private TextView aboutView;
	private TextView cacheSizeView;
	private TextView accountView;
	private Button logoutButton;

	/**
	 * Filled lazily by restoreToggleStates during initViews; saveToggle relies on that having run
	 * first.
	 */
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		pageName = "设置页";
		initViews();
		enableNotifications();
	}

	/**
	 * Does nothing when the app holds no main activity; disableNotifications follows the same
	 * rule.
	 */
	private void enableNotifications() {
		if (LokApp.getInstance().getMainActivity() != null) {
			LokApp.getInstance().getMainActivity().getNotificationHelper().setEnabled(true);
		}
	}

	private void disableNotifications() {
		if (LokApp.getInstance().getMainActivity() != null) {
			LokApp.getInstance().getMainActivity().getNotificationHelper().setEnabled(false);
		}
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleView = (TextView) findViewById(R.id.header_tv_title);
		accountView = (TextView) findViewById(R.id.setting_account);
		messageLayout = (LinearLayout) findViewById(R.id.setting_message);
		messageToggle = (ToggleButton) findViewById(R.id.setting_message_iv);
		vibrationLayout = (LinearLayout) findViewById(R.id.setting_vibration);
		vibrationToggle = (ToggleButton) findViewById(R.id.setting_vibration_iv);
		voiceLayout = (LinearLayout) findViewById(R.id.setting_voice);
		voiceToggle = (ToggleButton) findViewById(R.id.setting_voice_iv);
		quitMessageLayout = (LinearLayout) findViewById(R.id.setting_quit_message);
		quitMessageToggle = (ToggleButton) findViewById(R.id.setting_quit_message_iv);
		modifyPwdView = (TextView) findViewById(R.id.setting_modify_pwd);
		feedbackView = (TextView) findViewById(R.id.setting_feedback);
		updateView = (TextView) findViewById(R.id.setting_update);
		activeView = (TextView) findViewById(R.id.setting_active);
		aboutView = (TextView) findViewById(R.id.setting_about);
		logoutButton = (Button) findViewById(R.id.setting_logout);
		cacheSizeView = (TextView) findViewById(R.id.setting_clear_cache_tv);
		clearCacheLayout = (LinearLayout) findViewById(R.id.setting_clear_cache);

		backButton.setOnClickListener(this);
		messageLayout.setOnClickListener(this);
		vibrationLayout.setOnClickListener(this);
		voiceLayout.setOnClickListener(this);
		quitMessageLayout.setOnClickListener(this);
		modifyPwdView.setOnClickListener(this);
		feedbackView.setOnClickListener(this);
		updateView.setOnClickListener(this);
		activeView.setOnClickListener(this);
		aboutView.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		clearCacheLayout.setOnClickListener(this);

		titleView.setText("设置");
		// append keeps any label the layout gives this view and adds the user id after it.
		accountView.append(UserSessionManager.getInstance().getUser().getId()
				+ "");
		restoreToggleStates();
		updateCacheSize();
	}

	/**
	 * Sums three directories: the image loader's disk cache, the photos directory and the app's
	 * external movies directory. The last two count only if they exist.
	 */
	private void updateCacheSize() {
		// Any exception leaves the sizes not yet read at 0 and the total is still shown.
		long imageSize = 0l;
		long photosSize = 0l;
		long videoSize = 0l;
		try {
			imageSize = FileUtils.getFolderSize(ImageLoader.getInstance()
					.getDiskCache().getDirectory());
			File photosDir = new File(StoragePaths.photosDir);
			if (photosDir.exists()) {
				photosSize = FileUtils.getFolderSize(photosDir);
			}

			File videoFile = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
			if (videoFile.exists()) {
				videoSize = FileUtils.getFolderSize(videoFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		long totalSize = imageSize + photosSize + videoSize;
		cacheSizeView.setText(FileUtils.formatSize(totalSize));
	}

	private void restoreToggleStates() {
		if (preferences == null) {
			preferences = UserSessionManager.getInstance().getPrefs();
		}
		// With no stored entry for this user, the default "{}" parses to an empty object. The
		// branch below then writes defaults, and the toggles keep their layout state.
		String account = preferences.getString(String.valueOf(UserSessionManager.getInstance().getUser().getId()),
				"{}");

		try {
			JSONObject jsonObject = new JSONObject(account);
			// optString turns a nested object into its JSON text, which is parsed a second time
			// below.
			String preference = jsonObject.optString(
					"preference", null);
			if (preference == null) {
				UiUtils.saveDefaultPreference(jsonObject);
			} else {
				JSONObject jsonPreference = new JSONObject(preference);
				// All four reads happen before any toggle is set. So a single missing key throws
				// and leaves every toggle as the layout defines it.
				boolean isMessage = jsonPreference
						.getBoolean("new_message");
				boolean isVibrate = jsonPreference
						.getBoolean("vibration");
				boolean isVoice = jsonPreference
						.getBoolean("voice");
				boolean isQuitMessage = jsonPreference
						.getBoolean("quit_message");

				messageToggle.setChecked(isMessage);
				vibrationToggle.setChecked(isVibrate);
				voiceToggle.setChecked(isVoice);
				quitMessageToggle.setChecked(isQuitMessage);

				// A switched-off setting is shown both unchecked and hidden; saveToggle keeps the
				// same pairing when it flips a row.
				if (!isMessage) {
					messageToggle.setVisibility(View.INVISIBLE);
				}

				if (!isVibrate) {
					vibrationToggle.setVisibility(View.INVISIBLE);
				}

				if (!isVoice) {
					voiceToggle.setVisibility(View.INVISIBLE);
				}

				if (!isQuitMessage) {
					quitMessageToggle.setVisibility(View.INVISIBLE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks come from the row layouts, not from the toggle buttons, so a toggle changes only
		// through saveToggle.
		switch (v.getId()) {
		case R.id.header_img_btn_back:
			LokApp.getInstance().finishActivity(this);
			break;
		case R.id.setting_message:
			saveToggle("new_message", messageToggle);
			break;
		case R.id.setting_vibration:
			saveToggle("vibration", vibrationToggle);
			break;
		case R.id.setting_voice:
			saveToggle("voice", voiceToggle);
			break;
		case R.id.setting_quit_message:
			saveToggle("quit_message", quitMessageToggle);
			break;
		case R.id.setting_modify_pwd:
			UiUtils.startActivity(this, ModifyPwdActivity.class, null);
			break;
		case R.id.setting_feedback:
			UiUtils.startActivity(this, FeedBackActivity.class, null);
			break;
		case R.id.setting_update:
			checkUpdate();
			break;
		case R.id.setting_active:
			UiUtils.startActivity(this, ActivitiesActivity.class, null);
			break;
		case R.id.setting_about:
			UiUtils.startActivity(this, AboutUsActivity.class, null);
			break;
		case R.id.setting_clear_cache:
			showClearCacheDialog();
			break;
		case R.id.setting_logout:
			logout();
			break;
		default:
			break;
		}
	}

	private void showClearCacheDialog() {
		new ConfirmDialog(this)
				.setMsg("清理缓存后，缓存的图片也将被清除？")
				.setOptions(new String[] { "确认", "取消" })
				.setListener(new OnConfirmListener() {

					@Override
					public void onOptionSelected(int index) {
						// Index 0 is the first option in the array above, the confirm choice; any
						// other index closes the dialog with nothing done.
						if (index == 0) {
							UiUtils.executor.execute(new Runnable() {

								@Override
								public void run() {
									// Runs on the executor, so deleting the three directories and
									// dropping the cached video list do not block the main thread.
									FileUtils.clearDirectories(ImageLoader
											.getInstance().getDiskCache().getDirectory(), new File(
											StoragePaths.photosDir),
											getExternalFilesDir(Environment.DIRECTORY_MOVIES));
									// 这里要清除视频列表列表缓存
									SharedPreferences sharedPreferences = UserSessionManager
											.getInstance().getPrefs();
									String videoList = sharedPreferences
											.getString("video_list",
													null);
									// The video list entry is written back as null only when one
									// exists.
									if (videoList != null) {
										SharedPreferences.Editor editor = sharedPreferences
												.edit();
										editor.putString(
												"video_list",
												null);
										editor.apply();
									}
								}
							});
							// These run right after the task is queued, not when it finishes, so
							// the toast and the 0.0KB label appear before deletion completes.
							UiUtils.showToast(SettingActivity.this, "缓存清除成功");
							cacheSizeView.setText("0.0KB");
							PayEventReporter.logEvent(LokApp.getInstance(),
									"SettingActivity_cleancache", "清理缓存");
						}

					}
				}).show();
	}

	/**
	 * isClosed holds the toggle's state before the click, and the value stored and shown is its
	 * negation. For example, a checked vibration toggle gets hidden, vibration is stored as false
	 * and the toggle is set unchecked. commit writes synchronously. A JSON error after the
	 * visibility change leaves the stored value and the checked state untouched.
	 */
	private void saveToggle(String toggle, ToggleButton toggleButton) {
		boolean isClosed = toggleButton.isChecked();
		// 保存设置信息
		String account = preferences.getString(String.valueOf(UserSessionManager.getInstance().getUser().getId()),
				null);
		SharedPreferences.Editor editor = preferences.edit();
		if (isClosed) {
			toggleButton.setVisibility(View.INVISIBLE);
		} else {
			toggleButton.setVisibility(View.VISIBLE);
		}
		try {
			JSONObject jsonObject = new JSONObject(account);
			JSONObject jsonPreference = jsonObject
					.getJSONObject("preference");
			jsonPreference.put(toggle, !isClosed);
			jsonObject.put("preference", jsonPreference);

			editor.putString(String.valueOf(UserSessionManager.getInstance().getUser().getId()),
					jsonObject.toString());
			editor.commit();
			toggleButton.setChecked(!isClosed);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void logout() {
		RequestParams params = new RequestParams();
		params.putString("uid", UserSessionManager.getInstance().getUser().getId() + "");

		// The loading dialog is dismissed on every callback, but the app is reset to NavActivity
		// only when the response code is 200.
		UiUtils.createLoadingDialog(this).show();
		AppHelper.postApi("/app/user/logout.php", params,
				new ResultCallback<JSONObject>() {

					@Override
					public void onResult(boolean isSuccess, JSONObject result) {
						UiUtils.dismissLoadingDialog();
						if (result.optInt("code") == 200) {
							LokApp.getInstance().finishAllActivities();
							UiUtils.startActivity(SettingActivity.this,
									NavActivity.class, null);
						}
					}

				});
		// Runs right after the request is posted, without waiting for the logout result.
		LokApp.getInstance().refreshMailList();
	}

	private void checkUpdate() {
		// Shows a fixed up-to-date message without any network check; the listener does nothing on
		// click.
		SingleActionDialog sad = new SingleActionDialog(this);
		sad.setMsg("恭喜！您拥有的已是最新版本，非常感谢您的关注!");
		sad.setListener(new OnSingleActionListener() {

			@Override
			public void onViewClicked(View v) {
			}
		});
		sad.show();
	}

	@Override
	protected void onDestroy() {
		// Reverses enableNotifications from onCreate before the activity is torn down.
		disableNotifications();
		super.onDestroy();
	}

}

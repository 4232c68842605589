/*
 * Runs the shake-to-match screen. A shake plays a sound, an optional vibration and a searching
 * view, then after a random delay asks the server for nearby users on a random page. A random draw
 * decides whether one returned user is shown as a match with a match sound, or a toast reports no
 * match. The detector stops listening on each shake and on pause. It resumes once the response has
 * been handled or the screen resumes. The vibration choice is loaded from the per-user preference
 * JSON on create and written back on destroy.
 */
package com.cydero.seeklove2;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.google.gson.Gson;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ShakeDetector;
import com.cydero.seeklove2.widget.ShakeDetector.OnShakeListener;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShakeActivity extends BaseActivity implements View.OnClickListener {

	private ImageView bgImage;
	private ImageView backButton;
	private ImageView vibrateButton;
	private LinearLayout searchingLayout;
	private RelativeLayout matcherLayout;
	private ImageView headIcon;
	private TextView nickText;
	private TextView cupText;
	private TextView heightText;
	private TextView ageText;

	private ShakeDetector shakeDetector;

	/**
	 * Read from preferences in onCreate, flipped by the vibrate button and saved only in
	 * onDestroy.
	 */
	private boolean vibrateEnabled;
	private Vibrator vibrator;
	/**
	 * Set on a match and kept until the next one, so tapping the match card opens a chat with the
	 * latest matched user.
	 */
	private NearbyUser matchedUser = null;

	private SharedPreferences preferences;

	/** Each sound gets its own player, released once it has played. */
	private MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake);
		pageName = "摇一摇";
		initViews();
		loadVibrateSetting();
	}

	private void initViews() {
		bgImage = (ImageView) findViewById(R.id.img_shake_bg);
		backButton = (ImageView) findViewById(R.id.btn_back);
		vibrateButton = (ImageView) findViewById(R.id.btn_vibrate);
		searchingLayout = (LinearLayout) findViewById(R.id.shake_searching);
		matcherLayout = (RelativeLayout) findViewById(R.id.shake_matcher);
		headIcon = (ImageView) findViewById(R.id.img_shake_head_icon);
		nickText = (TextView) findViewById(R.id.tv_shake_nick);
		cupText = (TextView) findViewById(R.id.tv_shake_cup);
		heightText = (TextView) findViewById(R.id.tv_shake_height);
		ageText = (TextView) findViewById(R.id.tv_shake_age);

		backButton.setOnClickListener(this);
		vibrateButton.setOnClickListener(this);
		matcherLayout.setOnClickListener(this);
		ImageUtil.displayImage("http://image.app.example/source/client/picture/bg_radar.png", bgImage, 0);

		startShakeDetector();
	}

	private void startShakeDetector() {
		// The first call (from onCreate) only builds the detector. Later calls, starting with
		// onResume, resume listening.
		if (shakeDetector == null) {
			shakeDetector = new ShakeDetector(this);
			shakeDetector.setListener(new OnShakeListener() {

				@Override
				public void onShake() {
					// Listening stops at once, so further shakes are ignored until the response
					// handler or onResume starts it again.
					shakeDetector.stopListening();
					vibrateAndAnimate(true, true);
					// The isFinishing check skips the request if the screen is closing when the
					// delay ends.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!isFinishing()) {
								requestNearby();
							}
						}
					}, randomDelay());
				}
			});
		} else {
			shakeDetector.startListening();
		}
	}

	private void loadVibrateSetting() {
		if (preferences == null) {
			preferences = UserSessionManager.getInstance().getPrefs();
		}
		String account = preferences.getString(String.valueOf(UserSessionManager.getInstance().getUser().getId()),
				"{}");
		try {
			JSONObject jsonObject = new JSONObject(account);
			String preference = jsonObject.optString(
					"preference", null);
			// With no stored preference, defaults are written, vibration counts as on and the
			// button keeps its layout image.
			if (preference == null) {
				UiUtils.saveDefaultPreference(jsonObject);
				vibrateEnabled = true;
			} else {
				JSONObject jsonPreference = new JSONObject(preference);
				vibrateEnabled = jsonPreference
						.getBoolean("vibration");
				if (vibrateEnabled) {
					vibrateButton.setImageResource(R.drawable.shake_vibrate_open);
				} else {
					vibrateButton.setImageResource(R.drawable.shake_vibrate_close);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void requestNearby() {
		RequestParams params = new RequestParams();
		params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
		// The page number is random, so each shake asks for an arbitrary page of nearby users.
		params.putString("page", randomPage());
		AppHelper.postApi("/app/index/nearby.php", params,
				new ResultCallback<JSONObject>() {

					@Override
					public void onResult(boolean isSuccess, JSONObject result) {
						handleNearbyResponse(isSuccess, result);
					}

				});
	}

	/**
	 * Only a successful call with code 200 and a non-empty data.msg array can give a match. A
	 * missing data or msg entry throws and ends in the no-match toast, while a failed call or
	 * another code shows the network toast. On a match the method returns right after restarting
	 * listening, so showNoMatch does not run on that path.
	 */
	private void handleNearbyResponse(boolean isSuccess, JSONObject result) {
		if (isSuccess) {
			int code = result.optInt("code", -1);
			if (code == 200) {
				try {
					JSONObject jData = result
							.getJSONObject("data");
					JSONArray jMsg = jData.getJSONArray("msg");
					int length = jMsg.length();

					if (jMsg != null && length >= 1) {
						if (randomMatch()) {
							// Picks one entry uniformly from the returned array, whose length is
							// at least 1 here.
							JSONObject matcher = jMsg.getJSONObject(randomIndex(length));
							Gson gson = new Gson();
							matchedUser = gson.fromJson(matcher.toString(), NearbyUser.class);
							ImageUtil.displayImageWithDisplayer(matchedUser.getHead_image(), headIcon, R.drawable.img_head_loading);
							nickText.setText(matchedUser.getNickname());
							cupText.setText(matchedUser.getBust() + "罩");
							heightText.setText(matchedUser.getHeight());
							ageText.setText(matchedUser.getAge());

							playMatchSound();
							// Hides the searching view and shows the match card, reversing what
							// vibrateAndAnimate did on the shake.
							setSearchingVisibility(View.INVISIBLE);
							setMatcherVisibility(View.VISIBLE);
							shakeDetector.startListening();
							return;
						} else {
							showNoMatch("暂时没搜寻到同一时刻摇一摇的TA!");
						}

					} else {
						showNoMatch("暂时没搜寻到同一时刻摇一摇的TA!");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showNoMatch("暂时没搜寻到同一时刻摇一摇的TA!");
				}

			} else {
				showNoMatch("网络不太给力,请重新摇一摇!");
			}
		} else {
			showNoMatch("网络不太给力,请重新摇一摇!");
		}
	}

	/**
	 * Compares a uniform draw in [0, 1) to a fixed threshold, so only part of the non-empty
	 * responses show a match.
	 */
	private boolean randomMatch() {
		return Math.random() > 0.357892;
	}

	private int randomIndex(int length) {
		return (new Random().nextInt(length));
	}

	/**
	 * Draws 1000 to 5499 ms and raises anything under 2500 to 2500. For example, a draw of 0.2
	 * gives 900 + 1000 = 1900, which is raised to 2500; a draw of 0.8 gives 3600 + 1000 = 4600,
	 * which is kept.
	 */
	private long randomDelay() {
		int delay = (int) (4500 * Math.random()) + 1000;
		return delay < 2500 ? 2500 : delay;
	}

	/**
	 * Returns a page from 0 to 255 inclusive, as a string.
	 */
	private String randomPage() {
		return String.valueOf((new Random().nextInt(256)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			LokApp.getInstance().finishActivity(this);
			break;
		case R.id.btn_vibrate:
			toggleVibrate();
			break;
		case R.id.shake_matcher:
			// start conversation
			if (matchedUser != null) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("nearbyUser",
						matchedUser);
				UiUtils.startActivity(this, ChatActivity.class, bundle);
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startShakeDetector();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Vibration is cut and listening stops on pause; onResume resumes listening.
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (shakeDetector != null) {
			shakeDetector.stopListening();
		}
	}

	@Override
	protected void onDestroy() {
		// The vibration choice is written back here, before the detector stops; changes made with
		// the button are not saved earlier.
		saveVibrateSetting();
		if (shakeDetector != null) {
			shakeDetector.stopListening();
		}
		super.onDestroy();
	}

	/**
	 * The shake already hid the match card, so on this path both views end hidden until the next
	 * shake.
	 */
	private void showNoMatch(String msg) {
		UiUtils.showToast(this, msg);
		setSearchingVisibility(View.INVISIBLE);
		shakeDetector.startListening();
	}

	private void playMatchSound() {
		MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.shake_match);
		mediaPlayer.setLooping(false);
		mediaPlayer.setOnCompletionListener(releaseOnCompletion);
		mediaPlayer.start();
	}

	/**
	 * needVibrate only decides whether the start sound plays; the vibration itself follows
	 * vibrateEnabled. needAnim shows the searching view and hides the match card.
	 */
	private void vibrateAndAnimate(boolean needVibrate, boolean needAnim) {
		if (vibrator == null) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		}
		if (needVibrate) {
			MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.shake_start);
			mediaPlayer.setLooping(false);
			mediaPlayer.setOnCompletionListener(releaseOnCompletion);
			mediaPlayer.start();
		}
		if (vibrateEnabled) {
			// The pattern waits 500 ms, vibrates 200 ms, waits 500 ms and vibrates 200 ms; -1
			// means it does not repeat.
			vibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1);
		}

		if (needAnim) {
			setSearchingVisibility(View.VISIBLE);
			setMatcherVisibility(View.INVISIBLE);
		}
	}

	private void toggleVibrate() {
		if (vibrateEnabled) {
			vibrateEnabled = false;
			vibrateButton.setImageResource(R.drawable.shake_vibrate_close);

		} else {
			vibrateEnabled = true;
			vibrateButton.setImageResource(R.drawable.shake_vibrate_open);
			// Turning vibration on gives a sample vibration with no sound and no view change.
			vibrateAndAnimate(false, false);
		}
	}

	private void saveVibrateSetting() {
		SharedPreferences.Editor editor = preferences.edit();
		String account = preferences.getString(String.valueOf(UserSessionManager.getInstance().getUser().getId()),
				null);
		try {
			// Updates only the vibration flag inside the stored preference object; apply writes
			// the change in the background.
			JSONObject jsonObject = new JSONObject(account);
			JSONObject jsonPreference = jsonObject
					.getJSONObject("preference");
			jsonPreference.put("vibration", vibrateEnabled);
			jsonObject.put("preference", jsonPreference);

			editor.putString(String.valueOf(UserSessionManager.getInstance().getUser().getId()),
					jsonObject.toString());
			editor.apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes the layout only when the target differs from the current visibility; any value other
	 * than VISIBLE or INVISIBLE, such as GONE, is ignored.
	 */
	private void setSearchingVisibility(int visibility) {
		int preVisibility = searchingLayout.getVisibility();
		switch (visibility) {
		case View.VISIBLE:
			if (preVisibility != View.VISIBLE) {
				searchingLayout.setVisibility(visibility);
			}
			break;
		case View.INVISIBLE:
			if (preVisibility != View.INVISIBLE) {
				searchingLayout.setVisibility(visibility);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Follows the same rules as setSearchingVisibility, for the match card.
	 */
	private void setMatcherVisibility(int visibility) {
		int preVisibility = matcherLayout.getVisibility();
		switch (visibility) {
		case View.VISIBLE:
			if (preVisibility != View.VISIBLE) {
				matcherLayout.setVisibility(visibility);
			}
			break;
		case View.INVISIBLE:
			if (preVisibility != View.INVISIBLE) {
				matcherLayout.setVisibility(visibility);
			}
			break;
		default:
			break;
		}
	}

}

package com.cydero.seeklove2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.PopupWindowCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.lib.app.util.Logger;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.adapter.AccountHistoryAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sets up the login form, prefilled from the stored session user, and offers a dropdown of
	 * previously used accounts read from the account_history preference. attemptLogin checks the
	 * fields and posts them. handleLoginResponse sends result 1 to MainActivity and result 4 to
	 * the profile-completion screen, both through completeLogin. completeLogin updates and saves
	 * the session user on a background executor, then, back on the main thread, finishes the open
	 * activities and starts the target. passwordChanged is set by the prefill, the text watcher
	 * and result 4, and decides whether the typed password is written into the response before it
	 * is saved.
	 */
	private ImageButton backButton;
	private TextView titleText;
	private Button loginButton;
	private TextView registerText;
	private EditText accountInput;
	private EditText passwordInput;
	private View historyButton;
	private PopupWindow historyPopup;
	/**
	 * True when the typed password should be written into the server's response before saving. It
	 * starts true and is false only while a prefilled saved password is left untouched.
	 */
	private boolean passwordChanged;

	/**
	 * Created along with the activity, so its posts run on the main thread. completeLogin uses it
	 * to return from the executor thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		pageName = "登录页";

		initViews();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleText = (TextView) findViewById(R.id.header_tv_title);
		accountInput = (EditText) findViewById(R.id.et_login_account);
		passwordInput = (EditText) findViewById(R.id.et_login_password);
		historyButton = findViewById(R.id.btn_recent_login_history);
		titleText = (TextView) findViewById(R.id.header_tv_title);
		loginButton = (Button) findViewById(R.id.footer_btn_confirm);
		registerText = (TextView) findViewById(R.id.tv_free_register);

		titleText.setText(getResources().getText(R.string.title_user_login));
		loginButton.setText(getResources().getText(R.string.action_login));
		backButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerText.setOnClickListener(this);
		historyButton.setOnClickListener(this);

		// If a saved password is prefilled, passwordChanged starts false and the response is saved
		// without the typed password.
		passwordChanged = true;
		int currentId = UserSessionManager.getInstance().getUser().getId();
		final String savedPassword = UserSessionManager.getInstance()
				.getUser().getPassword();
		// An id of 0 or below counts as no saved account, so the field stays empty.
		if (currentId > 0) {
			accountInput.setText("" + currentId);
		}
		if (!TextUtils.isEmpty(savedPassword)) {
			passwordInput.setText(savedPassword);
			passwordChanged = false;
		}
		passwordInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only sets the flag, never clears it. Editing the text back to the saved password
				// therefore still counts as changed.
				if (!savedPassword.equals(s.toString())) {
					passwordChanged = true;
				}
			}
		});
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done on the keyboard logs in without the analytics event the button sends.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					attemptLogin();
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_img_btn_back:
			LokApp.getInstance().finishActivity(LoginActivity.this);
			break;
		case R.id.btn_recent_login_history:
			toggleHistoryPopup();
			PayEventReporter.logEvent(LokApp.getInstance(),
					"LoginActivity_login_history", "登录历史");
			break;
		case R.id.tv_free_register:
			goFreeRegister();
			PayEventReporter.logEvent(LokApp.getInstance(),
					"LoginActivity_register", "注册");
			break;
		case R.id.footer_btn_confirm:
			attemptLogin();
			PayEventReporter.logEvent(LokApp.getInstance(),
					"LoginActivity_login", "登录");
			break;
		}
	}

	private void toggleHistoryPopup() {
		// Built lazily, once. History is read only at that point, so accounts saved later while
		// this screen is open do not appear.
		if (historyPopup == null) {
			buildHistoryPopup();
		}
		if (historyPopup.isShowing()) {
			historyPopup.dismiss();
		} else {
			final View anchor = findViewById(R.id.ll_pop_win_anchor);
			// Drops the popup 1dp below the anchor, with gravity 0.
			int y = UiUtils.dpToPx(1.0F);
			PopupWindowCompat.showAsDropDown(historyPopup, anchor, 0, y, 0);
		}
	}

	/**
	 * Reads account_history, a JSON array of objects with uid and password, into a map, then wraps
	 * the uids in a list popup.
	 */
	private void buildHistoryPopup() {
		SharedPreferences prefs = UserSessionManager.getInstance().getPrefs();
		// LinkedHashMap keeps the stored order. A repeated uid keeps its first position but takes
		// the later password.
		final LinkedHashMap<Integer, String> history = new LinkedHashMap<>();
		try {
			String jsonString = prefs.getString("account_history", "[]");
			JSONArray jsonArray = new JSONArray(jsonString);
			int size = jsonArray.length();
			for (int i = 0; i < size; i++) {
				JSONObject entry = jsonArray.getJSONObject(i);
				int uid = entry.getInt("uid");
				String password = entry.getString("password");
				history.put(uid, password);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		View contentView = getLayoutInflater().inflate(
				R.layout.login_history_popwin, null, false);
		ListView listView = (ListView) contentView
				.findViewById(R.id.lv_login_history);
		// The adapter gets only the uids. Passwords stay in the map for the click handler.
		listView.setAdapter(new AccountHistoryAdapter(history.keySet()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row id serves as the uid, both for the account text and for the password
				// lookup.
				accountInput.setText("" + id);
				String password = history.get((int) id);
				// Setting the text fires the watcher, so picking an account whose password differs
				// from the prefilled one marks passwordChanged.
				passwordInput.setText(password);
				// The chosen password is also written into the session user.
				UserSessionManager.getInstance().getUser()
						.setPassword(password);
				historyPopup.dismiss();
			}
		});

		historyPopup = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		historyPopup.setBackgroundDrawable(new BitmapDrawable(getResources(),
				(Bitmap) null));
		historyPopup.setOutsideTouchable(true);
		historyPopup.setTouchable(true);
		// Focusable plus outside-touchable lets back or a touch outside close the popup.
		historyPopup.setFocusable(true);
		historyPopup.setAnimationStyle(R.style.popwin_anim_style);
	}

	/**
	 * 进入自由注册界面
	 */
	private void goFreeRegister() {

		UiUtils.startActivity(LoginActivity.this, RegisterActivity.class, null);
	}

	private void attemptLogin() {
		String account = "";
		if (accountInput.getText() != null) {
			account = accountInput.getText().toString();
		}
		String password = "";
		if (passwordInput.getText() != null) {
			password = passwordInput.getText().toString();
		}

		// The account is checked before the password, so with both empty only the account message
		// shows.
		if (TextUtils.isEmpty(account)) {
			UiUtils.showToast(LoginActivity.this, "账户不能为空");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			UiUtils.showToast(LoginActivity.this, "密码不能为空");
			return;
		}

		NetworkClient.RequestParams params = new NetworkClient.RequestParams();
		params.putString("uid", account);
		params.putString("password", password);
		// Only the account is logged, never the password.
		Logger.debug("doLogin.params", "uid=" + account);
		UiUtils.createLoadingDialog(this).show();
		AppHelper.postApi("/app/user/login.php", params,
				new NetworkClient.ResultCallback<JSONObject>() {

					@Override
					public void onResult(final boolean success,
							final JSONObject data) {
						Logger.info("****", "doLogin.onHttpListener: "
								+ data.toString());

						UiUtils.dismissLoadingDialog();
						handleLoginResponse(success, data);
					}
				});
	}

	/**
	 * 处理登录响应
	 */
	private void handleLoginResponse(boolean success, JSONObject data) {
		if (!success) {
			UiUtils.showToast(LoginActivity.this, "网络异常");
			return;
		}

		int code = data.optInt("code");
		int result = -1;
		// Any non-200 code shows the same network message as a failed request.
		if (code != 200) {
			UiUtils.showToast(LoginActivity.this, "网络异常");
			return;
		}
		try {
			JSONObject json = data.getJSONObject("data");
			result = json.optInt("result");
			if (result == 1) {
				completeLogin(json, MainActivity.class);
			} else if (result == 4) {
				passwordChanged = true;
				completeRegistration(json);

			} else {
				Logger.debug("****", "handleRegisterResponse.result: " + result);
				// getString throws if desc is missing. The catch then shows its fallback toast.
				UiUtils.showToast(LoginActivity.this, data.getString("desc"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			UiUtils.showToast(LoginActivity.this, data.optString("desc", "服务器君开小差啦"));
		}
	}

	/**
	 * 进入完善资料界面
	 */
	private void completeRegistration(JSONObject json) {

		// Follows the same path as a normal login, differing only in the target screen.
		completeLogin(json, RegisterPerfectInformationActivity.class);

	}

	/**
	 * 完成服务器的登录
	 * 
	 * @param json
	 *            服务器返回的json
	 * @param targetActivity
	 *            需要跳转的界面
	 */
	private void completeLogin(final JSONObject json,
			final Class<? extends Activity> targetActivity) {

		try {
			// Adds the typed password to msg before the session update reads the json. When
			// unchanged, the response is used as received.
			if (passwordChanged) {
				JSONObject msg = json.getJSONObject("msg");
				msg.put("password", passwordInput.getText().toString());
				json.put("msg", msg);
			}
			// The session update and save run off the main thread. setLoggedIn is called only
			// after saveUser.
			UiUtils.executor.execute(new Runnable() {

				@Override
				public void run() {
					UserSessionManager.getInstance().updateUserFromJson(json);

					UserSessionManager.getInstance().saveUser();
					UserSessionManager.getInstance().setLoggedIn(true);
					handler.post(new Runnable() {

						@Override
						public void run() {
							// Finishing all activities happens before the target starts, and both
							// run on the main thread through handler.
							LokApp.getInstance().finishAllActivities();
							UiUtils.startActivity(LoginActivity.this, targetActivity, null);
						}
					});
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
			UiUtils.showToast(LoginActivity.this, "服务器君开小差啦");
		}
	}

}

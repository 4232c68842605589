/*
 * Verifies the signed-in user's phone number in two server round trips. The send-code button posts
 * the number to the SMS endpoint, and a successful reply starts the button's countdown and unlocks
 * submission. The confirm button then posts the number and the typed code to the verification
 * endpoint. Each request shows a loading dialog that its result handler dismisses first, before it
 * reads the reply's code, desc and data fields. On a confirmed result the session user is
 * refreshed from the reply data on a background executor, and the success dialog's button closes
 * the screen with a true "mobile_verify" result.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.SingleActionDialog;
import com.cydero.seeklove2.widget.TimerButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerifyActivity extends BaseActivity implements
		OnClickListener {

	private ImageButton headerBackButton;
	private TextView titleView;
	private EditText phoneEdit;
	private EditText codeEdit;
	private TimerButton sendCodeButton;
	private Button submitButton;
	/**
	 * Cleared only in onCreate, so editing the phone field after a successful send does not lock
	 * submission again, and submission sends whatever number is in the field at that moment.
	 */
	private boolean codeSent;// 获取验证码成功后，验证码才可用

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_verify);
		pageName = "手机认证页";
		codeSent = false;
		// 获取控件
		headerBackButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleView = (TextView) findViewById(R.id.header_tv_title);
		phoneEdit = (EditText) findViewById(R.id.edt_mobile_verify_num);
		codeEdit = (EditText) findViewById(R.id.edt_mobile_verify_code);
		sendCodeButton = (TimerButton) findViewById(R.id.btn_mobile_verify_begin);
		submitButton = (Button) findViewById(R.id.btn_mobile_verify_ok);
		// 设置标题和事件监听
		titleView.setText("手机验证");
		headerBackButton.setOnClickListener(this);
		sendCodeButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	private void requestSmsCode() {
		// After trimming, the number must be exactly eleven digits with a leading 1. Otherwise no
		// request is made and only a toast is shown.
		if (isPhoneValid()) {
			// 手机号码正确
			NetworkClient.RequestParams params = new NetworkClient.RequestParams();
			// The uid is the session user's id, sent as a decimal string, the same way as in the
			// verify request.
			params.putString("uid", String.valueOf(UserSessionManager
					.getInstance().getUser().getId()));
			params.putString("phone", phoneEdit.getText().toString().trim());
			params.putString("type", "1");
			// 获取验证码
			UiUtils.createLoadingDialog(this).show();
			AppHelper.postApi("/app/user/send_sms.php", params,
					new NetworkClient.ResultCallback<JSONObject>() {

						@Override
						public void onResult(boolean success, JSONObject json) {
							onSendCodeResult(success, json);
						}
					});
		} else {
			UiUtils.showToast(this, "请输入正确的手机号码!");
		}
	}

	/**
	 * Only code 200 with data.result == 1 starts the countdown and sets codeSent. Any other
	 * outcome leaves the flag as it was.
	 */
	private void onSendCodeResult(boolean success, JSONObject json) {
		UiUtils.dismissLoadingDialog();
		if (!success) {
			UiUtils.showToast(this, "网络异常");
			return;
		}
		// A reply with no code reads as -1, so it takes the same toast path as any non-200 code.
		int code = json.optInt("code", -1);
		if (code != 200) {
			UiUtils.showToast(this, json.optString("desc", "服务器异常"));
			return;
		}
		// 返回200之后获取data
		try {
			// getJSONObject and getInt throw if data or result is missing; the catch only logs, so
			// the user sees no message and codeSent keeps its value.
			JSONObject data = json.getJSONObject("data");
			int result = data.getInt("result");
			if (result == 1) {
				// 验证码获取成功，收起键盘并开始计时
				UiUtils.hideKeyboard(this, sendCodeButton.getWindowToken());
				sendCodeButton.start();
				codeSent = true;
				return;
			} else {
				// 验证码获取失败
				UiUtils.showToast(this, json.optString("desc", "服务器异常"));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void submitVerifyCode() {
		// Without a successful send, the toast asks for the phone number rather than the code.
		if (codeSent) {
			String verifyCodeString = codeEdit.getText().toString().trim();
			// Codes shorter than six trimmed characters are rejected; longer ones pass unchanged,
			// e.g. "1234567" is sent as seven characters.
			if (TextUtils.isEmpty(verifyCodeString)
					|| verifyCodeString.length() < 6) {
				UiUtils.showToast(this, "请输入验证码!");
				return;
			}
			// 验证码不是空，去验证
			UiUtils.createLoadingDialog(this).show();
			NetworkClient.RequestParams params = new NetworkClient.RequestParams();
			params.putString("uid", String.valueOf(UserSessionManager
					.getInstance().getUser().getId()));
			params.putString("phone", phoneEdit.getText().toString().trim());
			params.putString("authcode", verifyCodeString);
			// 提交验证码
			AppHelper.postApi("/app/user/phone_verify.php", params,
					new NetworkClient.ResultCallback<JSONObject>() {

						@Override
						public void onResult(boolean success, JSONObject json) {
							onVerifyResult(success, json);
						}
					});

		} else {
			UiUtils.showToast(this, "请输入手机号码!");
		}
	}

	private void onVerifyResult(boolean success, JSONObject json) {
		UiUtils.dismissLoadingDialog();
		if (!success) {
			UiUtils.showToast(this, "网络异常");
			return;
		}
		int code = json.optInt("code", -1);
		if (code != 200) {
			UiUtils.showToast(this, json.optString("desc", "服务器异常"));
			return;
		}
		// 返回200之后获取data
		try {
			final JSONObject data = json.getJSONObject("data");
			// optInt makes a missing result -1, which shows the failure toast; in the send-code
			// handler, getInt would throw instead.
			int result = data.optInt("result", -1);
			if (result == 1) {
				// 验证成功了
				// 修改用户信息
				UiUtils.executor.execute(new Runnable() {
					@Override
					public void run() {
						UserSessionManager.getInstance().updateUserFromJson(
								data);
						UserSessionManager.getInstance().saveUser();
					}
				});
				showSuccessDialog();
			} else {
				// 验证失败了
				UiUtils.showToast(this, json.optString("desc", "验证失败"));
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showSuccessDialog() {
		SingleActionDialog mobileCodeSuccessDialog = new SingleActionDialog(
				this);
		mobileCodeSuccessDialog.setMsg("您的手机号码验证成功！");
		mobileCodeSuccessDialog
				.setListener(new SingleActionDialog.OnSingleActionListener() {
					@Override
					public void onViewClicked(View view) {
						finishWithResult();
					}
				});
		mobileCodeSuccessDialog.show();
	}

	/**
	 * 判断手机号码是否合法
	 */
	private boolean isPhoneValid() {
		// 获取手机号码
		String phoneString = phoneEdit.getText().toString().trim();
		// "1" followed by any ten digits matches; a leading "+" or a twelfth digit fails, because
		// the whole trimmed string must match.
		String phoneReg = "^1\\d{10}$";
		Pattern p = Pattern.compile(phoneReg);
		Matcher m = p.matcher(phoneString);
		return m.matches();
	}

	/**
	 * 设置验证标记作为返回结果，并关闭页面
	 */
	private void finishWithResult() {
		// Only the success dialog comes through here; the header back button and system back close
		// the screen without a result.
		Intent i = new Intent();
		// The caller reads this extra from the returned Intent together with RESULT_OK.
		i.putExtra("mobile_verify", true);
		setResult(RESULT_OK, i);
		LokApp.getInstance().finishActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_img_btn_back:// 返回
			LokApp.getInstance().finishActivity(this);
			break;

		case R.id.btn_mobile_verify_begin:// 获取验证码
			// The event is logged on every tap, even when the number is rejected and no request is
			// sent.
			requestSmsCode();
			PayEventReporter.logEvent(LokApp.getInstance(),
					"MobileVerifyActivity_verifycode", "手机验证码");
			break;

		case R.id.btn_mobile_verify_ok:// 确定验证
			submitVerifyCode();
			PayEventReporter.logEvent(LokApp.getInstance(),
					"MobileVerifyActivity_verify", "手机验证");
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back closes the screen through LokApp.finishActivity, the same
		// as the header button.
		LokApp.getInstance().finishActivity(this);
	}

}

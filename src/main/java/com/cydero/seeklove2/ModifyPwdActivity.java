/*
 * Lets the signed-in user change their password. Inputs are checked locally first; then the old,
 * new and repeated new passwords are posted with the user id to the password endpoint. The result
 * handler dismisses the loading dialog and reports network or non-200 errors as toasts. On success
 * it refreshes and saves the session user from the reply data on a background executor and marks
 * the session logged in. It then shows a dialog whose button closes the screen.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ClearEditText;
import com.cydero.seeklove2.widget.SingleActionDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPwdActivity extends BaseActivity implements OnClickListener {

	private ImageButton headerBackButton;
	private TextView titleView;
	private TextView userIdText;
	private ClearEditText oldPwdEdit;
	private ClearEditText newPwdEdit;
	private ClearEditText confirmPwdEdit;
	private Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		pageName = "密码修改页";
		initViews();
	}

	/**
	 * 初始化控件Id、控件数据以及事件监听器
	 */
	private void initViews() {
		// 获取控件id
		headerBackButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleView = (TextView) findViewById(R.id.header_tv_title);
		userIdText = (TextView) findViewById(R.id.tv_modify_id);
		oldPwdEdit = (ClearEditText) findViewById(R.id.edtTxt_modify_old_pwd);
		newPwdEdit = (ClearEditText) findViewById(R.id.edtTxt_modify_new_pwd_one);
		confirmPwdEdit = (ClearEditText) findViewById(R.id.edtTxt_modify_new_pwd_two);
		submitButton = (Button) findViewById(R.id.btn_modify_submit);
		// 设置数据
		titleView.setText("密码设置");
		// The numeric id is turned into text by concatenating it with an empty string.
		userIdText.setText("" + UserSessionManager.getInstance().getUser().getId());
		// 设置监听器
		headerBackButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_img_btn_back:
			LokApp.getInstance().finishActivity(this);
			break;

		case R.id.btn_modify_submit:
			// The event is logged even when validation fails and nothing is posted.
			submitPasswordChange();
			PayEventReporter.logEvent(LokApp.getInstance(),
					"ModifyPwdActivity_modifypwd", "修改密码");
			break;

		default:
			break;
		}
	}

	/**
	 * 提交修改密码
	 */
	private void submitPasswordChange() {
		// validateInputs has already shown the reason for any failure, so this returns without
		// another message.
		if (!validateInputs()) {
			return;
		}
		// 准备开始请求
		UiUtils.createLoadingDialog(this).show();// 显示等待框
		NetworkClient.RequestParams params = new NetworkClient.RequestParams();
		params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
		// Passwords are sent untrimmed, so spaces count toward length and toward the match check.
		params.putString("password", oldPwdEdit.getText().toString());
		params.putString("new_password", newPwdEdit.getText().toString());
		params.putString("repeat_password", confirmPwdEdit.getText().toString());
		// 准备请求
		AppHelper.postApi("/app/user/password.php", params,
				new NetworkClient.ResultCallback<JSONObject>() {

					@Override
					public void onResult(boolean success, JSONObject json) {
						onChangePwdResult(success, json);
					}
				});

	}

	/**
	 * 密码修改结果
	 */
	private void onChangePwdResult(boolean success, JSONObject json) {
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
			// No result field is checked: any 200 reply with a data object counts as success. A
			// missing data object throws and is only logged, leaving the screen as it is.
			final JSONObject data = json.getJSONObject("data");
			UiUtils.executor.execute(new Runnable() {
				public void run() {
					UserSessionManager.getInstance().updateUserFromJson(data);
					UserSessionManager.getInstance().saveUser();
					// Set after saving on the same executor thread, so the flag changes only once
					// the refreshed user has been stored.
					UserSessionManager.getInstance().setLoggedIn(true);
				}
			});
			showSuccessDialog();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示修改密码成功
	 */
	private void showSuccessDialog() {
		SingleActionDialog modifySuccessDialog = new SingleActionDialog(this);
		modifySuccessDialog.setMsg("您的新密码修改成功！");
		modifySuccessDialog
				.setListener(new SingleActionDialog.OnSingleActionListener() {
					@Override
					public void onViewClicked(View view) {
						// Closes without setting a result, unlike the phone-verify screen.
						LokApp.getInstance().finishActivity(
								ModifyPwdActivity.this);
					}
				});
		modifySuccessDialog.show();
	}

	/**
	 * 判断输入是否合法
	 */
	private boolean validateInputs() {
		// 获取输入框内容
		String oldPwd = oldPwdEdit.getText().toString();
		String newPwd = newPwdEdit.getText().toString();
		String confirmPwd = confirmPwdEdit.getText().toString();
		// 合法性判断
		if (TextUtils.isEmpty(oldPwd)) {
			UiUtils.showToast(this, "请输入您的旧密码");
			return false;
		}
		if (TextUtils.isEmpty(newPwd)) {
			UiUtils.showToast(this, "请输入您的新密码");
			return false;
		}
		if (TextUtils.isEmpty(confirmPwd)) {
			UiUtils.showToast(this, "请再次输入您的新密码");
			return false;
		}
		// The old password has no length rule. Example: new "12345" with confirm "123456" fails
		// here before the mismatch check is reached.
		if (newPwd.length() < 6 || confirmPwd.length() < 6) {
			UiUtils.showToast(this, "密码长度至少6位");
			return false;
		}
		// The comparison is exact and case-sensitive, with no trimming.
		if (!newPwd.equals(confirmPwd)) {
			UiUtils.showToast(this, "两次输入的密码不一致");
			return false;
		}
		return true;
	}
}

/*
 * Collects a feedback message and a contact, checks them, and shows a toast for the first check
 * that fails. When every check passes it shows a thanks dialog whose button closes the screen.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.SingleActionDialog;

public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton backButton;
	private TextView titleView;
	private EditText messageInput, contactInput;
	private Button confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		pageName = "反馈页";
		initViews();
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleView = (TextView) findViewById(R.id.header_tv_title);
		messageInput = (EditText) findViewById(R.id.edt_suggest_message);
		contactInput = (EditText) findViewById(R.id.edt_suggest_contact);
		confirmButton = (Button) findViewById(R.id.footer_btn_confirm);

		titleView.setText("意见反馈");

		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		confirmButton.setText("发送");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.header_img_btn_back:
				LokApp.getInstance().finishActivity(this);
				break;
			case R.id.footer_btn_confirm:
				submitFeedback();
				PayEventReporter.logEvent(LokApp.getInstance(), "FeedBackActivity_send", "发送反馈");
				break;
			default:
				break;
		}
	}

	private void submitFeedback() {
		String msg = messageInput.getText().toString();
		String contact = contactInput.getText().toString();
		// The checks run in order: message present, message length, contact present, network
		// available. Only the first failure shows a toast; for example a 5-character message with
		// no contact reports the length, not the missing contact.
		if (TextUtils.isEmpty(msg)) {
			UiUtils.showToast(this, "请先填写意见再提交");
		} else if (msg.length() < 10) {
			UiUtils.showToast(this, "反馈意见字数不少于10个");
		} else if (TextUtils.isEmpty(contact)) {
			UiUtils.showToast(this, "请留下您的联系方式");
		} else if (false == UiUtils.isNetworkAvailable(LokApp.getInstance())) {
			// This toast uses the application context, unlike the checks above.
			UiUtils.showToast(LokApp.getInstance(), "请检查网络!");
		} else {
			showThanksDialog();
		}
	}

	private void showThanksDialog() {
		SingleActionDialog dialog = new SingleActionDialog(this);
		dialog.setMsg("非常感谢您宝贵的意见！");
		dialog.setListener(new SingleActionDialog.OnSingleActionListener() {
			@Override
			public void onViewClicked(View v) {
				// The dialog button is the only path here that closes the screen after a valid
				// submission.
				LokApp.getInstance().finishActivity(FeedBackActivity.this);
			}
		});
		dialog.show();
	}
}

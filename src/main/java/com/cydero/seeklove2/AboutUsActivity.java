/*
 * A static About screen. It fills in the about text from LokApp and a version label of the form
 * "V<versionName>_<versionCode>", and its back button closes the screen through LokApp and logs an
 * event.
 */
package com.cydero.seeklove2;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.UiUtils;

public class AboutUsActivity extends BaseActivity {

	/* Header */
	private ImageButton backButton;
	private TextView titleText;

	/* Contents */
	private TextView versionText;
	private TextView aboutText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		pageName = "关于";
		backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
		titleText = (TextView) findViewById(R.id.header_tv_title);
		
		versionText = (TextView) findViewById(R.id.txt_about_ver);
		aboutText = (TextView) findViewById(R.id.textView1);
		aboutText.setText(LokApp.getInstance().getAboutText());

		// If the package lookup fails, the version label keeps its layout text and only the stack
		// trace is printed.
		try {
			String version = "V" + UiUtils.getVersionName(this) +"_"+ UiUtils.getVersionCode(this);
			versionText.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		titleText.setText("关于");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LokApp.getInstance().finishActivity(AboutUsActivity.this);
				PayEventReporter.logEvent(AboutUsActivity.this, "AboutUsActivity_back", "关于返回");
			}
		});
	}

}

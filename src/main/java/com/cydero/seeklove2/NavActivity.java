/*
 * Entry screen with two image buttons: one opens the register activity and the other opens login,
 * both through UiUtils.startActivity.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.cydero.seeklove2.util.UiUtils;

/**
 * 导航界面，有注册和登录
 */
public class NavActivity extends BaseActivity implements OnClickListener {

	private ImageView registerButton;
	private ImageView loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nav);
		pageName = "导航页";
		initViews();
	}

	/**
	 * 初始化Views
	 */
	private void initViews() {
		loginButton = (ImageView) findViewById(R.id.btn_login);
		registerButton = (ImageView) findViewById(R.id.btn_register);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
	}

	/**
	 * Dispatch is by view id; both cases pass null as the third argument.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			UiUtils.startActivity(this, RegisterActivity.class, null);
			break;

		case R.id.btn_login:
			UiUtils.startActivity(this, LoginActivity.class, null);
			break;

		default:
			break;
		}
	}
}

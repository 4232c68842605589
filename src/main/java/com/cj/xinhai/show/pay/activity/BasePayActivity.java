package com.cj.xinhai.show.pay.activity;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;

/**
 * 支付界面基类：按 pageName 统计页面
 */
public class BasePayActivity extends Activity {
    protected String pageName = "default";

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }
}

package com.cydero.seeklove2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cydero.seeklove2.application.LokApp;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the screen in LokApp's activity stack and reports it to the analytics SDKs under
 * pageName, the same way MainActivity does. Subclasses set pageName in onCreate.
 */
public class BaseActivity extends FragmentActivity {

    protected String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LokApp.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TalkingDataGA.onResume(this);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("factivity_onResume", pageName);
        TalkingDataGA.onEvent("pageName", params);
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TalkingDataGA.onPause(this);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("factivity_onPause", pageName);
        TalkingDataGA.onEvent("pageName", params);
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        LokApp.getInstance().finishActivity(this);
        super.onDestroy();
    }
}

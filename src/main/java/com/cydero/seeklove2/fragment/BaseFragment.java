/*
 * Reports page visibility to two analytics libraries. On each resume and pause it sends a
 * TalkingData event carrying pageName when tracked is set, and it always calls Umeng's page start
 * or end with the same name. A subclass must set pageName before the fragment resumes, or
 * "default" is reported.
 */
package com.cydero.seeklove2.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class BaseFragment extends Fragment {
    protected String pageName = "default";
    /**
     * 等于true，统计页面；等于false即不统计
     */
    protected boolean tracked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // tracked is forced to true on every creation, so a subclass that wants no TalkingData
        // events must clear it after this onCreate returns.
        tracked = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tracked) {
            Map map = new HashMap<>();
            map.put("frg_onPause", pageName);
            TalkingDataGA.onEvent("pageName", map);
        }

        MobclickAgent.onPageEnd(pageName);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tracked) {
            Map map = new HashMap<>();
            map.put("frg_onResume", pageName);
            TalkingDataGA.onEvent("pageName", map);
        }

        MobclickAgent.onPageStart(pageName);
    }
}

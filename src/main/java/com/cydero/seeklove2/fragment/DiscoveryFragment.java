/*
 * Discovery tab with four feature entries and a privilege icon in the shared header. onCreateView
 * hides the header logo and search icon, shows the title "发现", and makes this fragment the click
 * listener of all five views. onClick maps the clicked view's id to an activity. Each of the four
 * entries also logs a PayEventReporter event; the privilege icon opens the membership screen with
 * orderFromType 4 and logs nothing.
 */
package com.cydero.seeklove2.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.DatingActivity;
import com.cydero.seeklove2.EyesOnActivity;
import com.cydero.seeklove2.MembershipActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.RadarActivity;
import com.cydero.seeklove2.ShakeActivity;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.UiUtils;

/**
 * 发现页，四个入口
 */
public class DiscoveryFragment extends BaseFragment implements View.OnClickListener {

    private ImageView privilegeIcon;
    private ImageView logoIcon;
    private TextView titleView;
    private ImageView searchIcon;
    private RelativeLayout eyesOnLayout;
    private RelativeLayout matchLayout;
    private RelativeLayout shakeLayout;
    private RelativeLayout dateLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here, before BaseFragment's onResume runs, so the analytics events carry this page's
        // name.
        pageName = "发现页";
        View rootView = inflater.inflate(R.layout.fragment_discovery, container, false);
        privilegeIcon = (ImageView) rootView.findViewById(R.id.img_header_privilege);
        logoIcon = (ImageView) rootView.findViewById(R.id.img_header_logo);
        titleView = (TextView) rootView.findViewById(R.id.tv_header_title);
        searchIcon = (ImageView) rootView.findViewById(R.id.iv_header_search);

        eyesOnLayout = (RelativeLayout) rootView.findViewById(R.id.rl_eyes_on_content);
        matchLayout = (RelativeLayout) rootView.findViewById(R.id.rl_match_content);
        shakeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_shake_content);
        dateLayout = (RelativeLayout) rootView.findViewById(R.id.rl_date_content);

        // INVISIBLE, unlike GONE, keeps the space of the logo and search icons in the header
        // layout.
        logoIcon.setVisibility(View.INVISIBLE);
        searchIcon.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText("发现");

        privilegeIcon.setOnClickListener(this);
        eyesOnLayout.setOnClickListener(this);
        matchLayout.setOnClickListener(this);
        shakeLayout.setOnClickListener(this);
        dateLayout.setOnClickListener(this);

        initData();
        return rootView;
    }

    private void initData() {

    }

    @Override
    public void onClick(View v) {
        // Only the five ids registered in onCreateView reach this switch; any other id does
        // nothing. The four entry screens start with no extras.
        switch (v.getId()) {
            case R.id.rl_eyes_on_content:
                UiUtils.startActivity(getContext(), EyesOnActivity.class, null);
                PayEventReporter.logEvent(LokApp.getInstance(), "DiscoveryFragment_jump2eyeson", "发现跳秋波");
                break;
            case R.id.rl_match_content:
                UiUtils.startActivity(getContext(), RadarActivity.class, null);
                PayEventReporter.logEvent(LokApp.getInstance(), "DiscoveryFragment_jump2match", "发现跳附近的人");
                break;
            case R.id.rl_date_content:
                UiUtils.startActivity(getContext(), DatingActivity.class, null);
                PayEventReporter.logEvent(LokApp.getInstance(), "DiscoveryFragment_jump2date", "发现跳约会");
                break;
            case R.id.rl_shake_content:
                UiUtils.startActivity(getContext(), ShakeActivity.class, null);
                PayEventReporter.logEvent(LokApp.getInstance(), "DiscoveryFragment_jump2shake", "发现跳摇一摇");
                break;
            case R.id.img_header_privilege:
                Bundle args = new Bundle();
                args.putInt("orderFromType", 4);
                UiUtils.startActivity(getContext(), MembershipActivity.class, args);
                break;
        }
    }
}

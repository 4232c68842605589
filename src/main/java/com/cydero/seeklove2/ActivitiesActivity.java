package com.cydero.seeklove2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.util.AppConfig;
import com.cydero.seeklove2.widget.ProgressWebView;

/**
 * The app's events page (活动), opened from the settings screen: the server's activity page in a
 * ProgressWebView. Back steps through the page history before closing the screen.
 */
public class ActivitiesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activities);
        pageName = "活动页";
        ((TextView) findViewById(R.id.header_tv_title)).setText("活动");
        findViewById(R.id.header_img_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ProgressWebView webView = (ProgressWebView) findViewById(R.id.web_activities);
        webView.loadUrl(NetworkClient.httpUrl(AppConfig.apiHost, "/app/misc/activity.php"));
    }
}

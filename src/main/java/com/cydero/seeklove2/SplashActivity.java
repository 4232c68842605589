/*
 * Shows the splash image, waits two seconds, then asks the server for the session of the stored
 * user and routes to the next screen. onSessionResponse applies the "info_config" message-filter
 * settings, then picks the next activity from login.result. It finishes the splash after any
 * response it can parse. Result 1 hands the login object to saveUserAndEnter, which stores the
 * user and opens MainActivity on a background executor. onDestroy clears pending callbacks so a
 * closed splash starts nothing.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.os.Handler;

import com.cj.lib.app.net.NetworkClient;
import com.cj.lib.app.util.Logger;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;

import org.json.JSONObject;

/**
 * 闪屏页
 */
public class SplashActivity extends BaseActivity {

    /**
     * Created on the main thread, so the delayed check runs there; all posts go through this one
     * handler so onDestroy can cancel them together.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        pageName = "闪屏页";
        initBackground();
        scheduleSessionCheck();
    }

    @Override
    protected void onDestroy() {
        // A splash left within the delay neither requests the session nor opens the next screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void initBackground() {
        findViewById(R.id.img_splash).setBackgroundResource(LokApp.getInstance().getSplashResId());
    }

    /**
     * The session request is scheduled once, from onCreate, so failed requests are never retried.
     */
    private void scheduleSessionCheck() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestSession();
            }
        }, 2000);
    }

    private void requestSession() {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        // The uid comes from whatever user is stored locally, even before login is confirmed.
        params.putString("uid", "" + UserSessionManager.getInstance().getUser().getId());
        Logger.debug("****", "getUserInfo.params: " + params.toString());
        AppHelper.postApi("/app/user/session.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean isSuccess, final JSONObject response) {
                Logger.debug("****", "getUserInfo.onHttpListener: " + response.toString());
                onSessionResponse(isSuccess, response);
            }
        });
    }

    /**
     * A network failure or a non-200 "code" only shows a toast and leaves the splash on screen.
     */
    private void onSessionResponse(boolean isSuccess, final JSONObject response) {
        if (!isSuccess) {
            UiUtils.showToast(this, "网络连接不可用");
            return;
        }
        int code = response.optInt("code");
        if (code != 200) {
            // The server's "desc" text is shown when present; otherwise a fixed fallback message
            // is used.
            String desc = response.optString("desc", "服务器君开小差啦");
            UiUtils.showToast(this, desc);
            return;
        }
        try {
            JSONObject data = response.getJSONObject("data");
            JSONObject login = data.getJSONObject("login");
            JSONObject infoConfig = data.getJSONObject("info_config");
            // The filter config is applied before looking at the login result, so every recognised
            // or unrecognised result uses it. A missing "info_config" throws and skips navigation
            // entirely.
            LokApp.getInstance().getMessageFilter().parseConfig(infoConfig);
            int result = login.optInt("result");
            // Results 0 and 2 both open NavActivity, and 4 opens
            // RegisterPerfectInformationActivity.
            if (result == 0) {
                UiUtils.startActivity(this, NavActivity.class, null);
            } else if (result == 1) {
                saveUserAndEnter(login);
            } else if (result == 2) {
                UiUtils.startActivity(this, NavActivity.class, null);
            } else if (result == 4) {
                UiUtils.startActivity(this, RegisterPerfectInformationActivity.class, null);
            } else {
                // An unknown result opens nothing but still falls through to finishing the splash
                // below.
                Logger.w("****", "handleUserInfoResponse.result: " + result);
            }
            LokApp.getInstance().finishActivity(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The splash finish on the calling thread happens right after this task is handed off. It may
     * therefore run before MainActivity is started.
     */
    private void saveUserAndEnter(final JSONObject user) {
        UiUtils.executor.execute(new Runnable() {

            @Override
            public void run() {
                UserSessionManager.getInstance().updateUserFromJson(user);
                UserSessionManager.getInstance().saveUser();
                UserSessionManager.getInstance().setLoggedIn(true);
                UiUtils.startActivity(SplashActivity.this, MainActivity.class, null);
            }
        });
    }

}

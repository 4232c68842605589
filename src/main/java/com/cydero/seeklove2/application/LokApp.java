/*
 * Holds process-wide state for the app: a static instance, a list of open activities, the current
 * main and chat activities, a message filter and a per-target cache of int values. onCreate sets
 * up libraries, the static instance, config defaults, SDK and payment settings, then the brand's
 * images and name from the app's label. requestScreenMessage asks the server, after a random
 * delay, for a message for non-VIP users. The reply passes through messageHandler to
 * handleTargetUpdate, which filters it, stores the sender through ChatDatabase, reloads the mail
 * list and, while the screen is locked, opens ScreenMessageActivity.
 */
package com.cydero.seeklove2.application;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cj.lib.app.core.AppCore;
import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.lib.app.util.AppUtil;
import com.cj.lib.app.util.Logger;
import com.cj.lib.register.identity.RegisterHelper;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cydero.seeklove2.ChatActivity;
import com.cydero.seeklove2.LocationConfig;
import com.cydero.seeklove2.MainActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.ScreenMessageActivity;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.util.AppConfig;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ChatDatabase;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.startup.core.StartupInitializer;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class LokApp extends Application {

    /**
     * Set in onCreate only after StartupInitializer and the image loader are set up, so code
     * running inside those calls gets null from getInstance.
     */
    private static LokApp instance = null;

    /**
     * Activities registered through addActivity, so finishAllActivities can close them together.
     */
    private List<Activity> activityStack = null;

    private MainActivity mainActivity;

    private ChatActivity chatActivity;

    // 用于过滤收到的消息
    private LocationConfig messageFilter;

    /**
     * Maps a target id to a JSONObject of int values; putJsonValue writes it and getJsonInt reads
     * it.
     */
    private SparseArray<JSONObject> jsonCache;

    private String appName;
    private int logoResId;
    private int splashResId;

    /**
     * Only markInitialized sets this, and nothing here resets it.
     */
    private boolean initialized;

    public static LokApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StartupInitializer.init(this);
        ImageUtil.initImageLoader(this);
        instance = this;
        activityStack = new LinkedList<Activity>();
        // A mapHost set before onCreate is kept; otherwise the string resource is used.
        if (AppConfig.mapHost == null) {
            AppConfig.mapHost = getString(R.string.map_api_host);
        }
        messageFilter = new LocationConfig();
        jsonCache = new SparseArray<JSONObject>();
        initSdks(getApplicationContext());
        MobclickAgent.openActivityDurationTrack(false);
        RegisterHelper.startRegisterService(this);

        // AppConfig.deviceId is filled in by initSdks above, so this call depends on that order.
        AnalyticsConfig.setChannel(AppConfig.deviceId);
        Logger.info("***", "AnalyticsConfig.getAppkey(this):" + AnalyticsConfig.getAppkey(this));
        initBranding();
    }

    /**
     * Compares the app's label with two name resources to pick the logo, the splash image and the
     * value of AppConfig.pageSize, which PayConfig.nameType copies. The second name gives 2 and
     * its own images, while the first name or any other label gives 1 and the first brand's
     * images.
     */
    private void initBranding() {
        appName = UiUtils.getAppName(this);
        Logger.info("***", "initAppDesc mAppNameDesc: " + appName);
        if (getString(R.string.app_name_xunai).equals(appName)) {
            logoResId = R.drawable.btn_main_header_logo_xunai;
            splashResId = R.drawable.img_splash_xunai;
            AppConfig.pageSize = 1;
            PayConfig.nameType = AppConfig.pageSize;
        } else if (getString(R.string.app_name_jiayuan).equals(appName)) {
            logoResId = R.drawable.btn_main_header_logo_jiayuan;
            splashResId = R.drawable.img_splash_jiayuan;
            AppConfig.pageSize = 2;
            PayConfig.nameType = AppConfig.pageSize;
        } else {
            logoResId = R.drawable.btn_main_header_logo_xunai;
            splashResId = R.drawable.img_splash_xunai;
            AppConfig.pageSize = 1;
            PayConfig.nameType = AppConfig.pageSize;
        }
    }

    public int getLogoResId() {
        // Falls back to the first brand's logo when initBranding has not set a positive id.
        return logoResId > 0 ? logoResId : R.drawable.btn_main_header_logo_xunai;
    }

    public int getSplashResId() {
        return splashResId > 0 ? splashResId : R.drawable.img_splash_xunai;
    }

    public String getAppName() {
        // A null or empty appName falls back to the first brand's name resource.
        return !TextUtils.isEmpty(appName) ? appName : getString(R.string.app_name_xunai);
    }

    /** The about-us text, naming the brand the app runs as. */
    public String getAboutText() {
        return getString(R.string.about_text, getAppName());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        System.gc();
    }

    private void initSdks(final Context context) {
        AppCore.getInstance().init(context);
        AppConfig.deviceName = UiUtils.getDeviceName();
        AppConfig.loginType = UiUtils.getScreenWidth(context);
        AppConfig.versionCode = UiUtils.getVersionCode();
        AppConfig.apiHost = UiUtils.getApiHost(context);
        AppConfig.screenDensity = UiUtils.getScreenDensity(context);
        AppConfig.screenWidth = UiUtils.getScreenWidth(context);
        AppConfig.deviceId = AppUtil.getChannel(context);
        AppConfig.appKey = AppUtil.getAppKey(context);
        Logger.info("***", "channel: " + AppConfig.deviceId);
        // If the package lookup fails, the version string falls back to 0000, and
        // PayConfig.versionCode copies it below.
        try {
            AppConfig.channelName = "" + UiUtils.getVersionCode(context);
        } catch (PackageManager.NameNotFoundException e) {
            AppConfig.channelName = "0000";
            e.printStackTrace();
        }
        //设置支付参数
        PayConfig.versionCode = AppConfig.channelName;
        PayConfig.payChannelType = 1;
        PayConfig.payMode = 2;
        PayConfig.versionCode = AppConfig.channelName;
        // Any exception from the analytics init is swallowed, so app start continues.
        try {
            TalkingDataGA.init(getApplicationContext(), AppConfig.appKey, AppConfig.deviceId);
        } catch (Exception e) {
        }
        // The screen height is read on the shared executor, so AppConfig.screenHeight may still be
        // unset when onCreate returns.
        UiUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                AppConfig.screenHeight = UiUtils.getScreenHeight(context);
            }
        });
    }

    public void addActivity(Activity a) {
        if (activityStack == null) {
            activityStack = new LinkedList<Activity>();
        }
        activityStack.add(a);
    }

    /**
     * Removes the activity from the list before finishing it; an activity that was never added is
     * still finished.
     */
    public void finishActivity(Activity a) {
        activityStack.remove(a);
        a.finish();
    }

    public void finishAllActivities() {
        // Null entries are skipped, and the list is cleared only after the loop so the iteration
        // never changes its own list.
        for (Activity a : activityStack) {
            if (a != null) {
                a.finish();
            }
        }
        activityStack.clear();
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setChatActivity(ChatActivity chatPage) {
        this.chatActivity = chatPage;
    }

    public ChatActivity getChatActivity() {
        return chatActivity;
    }

    public void requestScreenMessage() {
        Logger.info("***", "LokApp requestScreenMessage");
        // The delay is a whole number of seconds from 0 to 9, in milliseconds; for example, a
        // nextInt(10) result of 7 gives 7000.
        int random = new Random().nextInt(10) * 1000;
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // VIP status is checked when the delay ends, not when the request is scheduled.
                if (!UserSessionManager.getInstance().getUser().isVip()) {
                    RequestParams params = new RequestParams();
                    params.putString("uid", UserSessionManager.getInstance().getUser().getId() + "");
                    params.putString("session_id", UserSessionManager.getInstance().getUser().getSessionId());
                    params.putString("type", "1");
                    params.putString("msg_type", "3");
                    params.putString("user_id", "-1");
                    params.putString("sid", "-1");
                    params.putString("sids", "");
                    String url = "/app/mailbox/send_message.php";

                    AppHelper.postApi(url, params, new ResultCallback<JSONObject>() {
                        @Override
                        public void onResult(boolean success, JSONObject obj) {
                            // Only a successful, non-null reply is posted to messageHandler as
                            // what 1, which moves handling onto the thread that messageHandler was
                            // built on.
                            if (success && null != obj) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(1, 0, 0, obj));
                            }
                        }
                    });
                }
            }

        }, random);
    }

    /**
     * Built with the no-argument constructor during field initialization, so it uses the looper of
     * the thread that constructs LokApp.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handleTargetUpdate(msg.arg1, msg.arg2, (JSONObject) msg.obj);
                    break;
            }
        }
    };

    /**
     * Expects data.result to be 1, plus data.msg with message, content_type, contact_type, gid and
     * a user_info object holding id, nickname and head_image. A missing key throws, and the catch
     * below drops the message. The message time is the local time of receipt.
     */
    private void handleTargetUpdate(int type, int source, JSONObject obj) {
        try {
            Logger.debug("***", "updateTarget.obj: " + obj.toString());
            JSONObject data = obj.getJSONObject("data");
            int result = data.getInt("result");
            if (result != 1) {
                Logger.debug("***", "updateTarget.result: " + result);
                return;
            }
            JSONObject msgJson = data.getJSONObject("msg");
            JSONObject userInfo = msgJson.getJSONObject("user_info");
            int targetId = userInfo.getInt("id");
            ChatMessage msg = new ChatMessage(targetId);
            msg.mContent = msgJson.getString("message");
            msg.mContentType = msgJson.getInt("content_type");
            msg.mContactType = msgJson.getInt("contact_type");
            msg.mGroupId = msgJson.getInt("gid");
            msg.mTime = System.currentTimeMillis();
            // Messages the filter flags, contact messages, group messages and exceptional contacts
            // are all dropped before anything is saved.
            if (messageFilter != null && messageFilter.containsPlaceholder(msg)) {
                return;
            }
            if (msg.isContact()) {
                return;
            }
            if (msg.isGroupMsg()) {
                return;
            }
            if (msg.isExceptionalContact()) {
                return;
            }
            ChatUser target = new ChatUser();
            target.mId = targetId;
            target.mNickname = userInfo.getString("nickname");
            target.mHeadImageUrl = userInfo.getString("head_image");
            target.mMsgList.add(msg);
            saveChatUser(target);
            // The lock-screen activity opens only while the keyguard restricts input; otherwise
            // the message is only stored and the list reloaded.
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                Intent intent = new Intent(this, ScreenMessageActivity.class);
                // NEW_TASK is required because the activity is started from the Application
                // context rather than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("chatTarget", target);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * 聊天-增加新联系人
     */
    private void saveChatUser(final ChatUser target) {
        // The uid is read on the calling thread, and the database write runs on the executor. The
        // reload is requested at once, so it can run before the write finishes.
        final int uid = UserSessionManager.getInstance().getUser().getId();
        UiUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase.getInstance().replaceTarget(uid, target);
            }
        });
        refreshMailList();
    }

    public void addGreetedUser(int userId) {
        // Greeted users are recorded only while a main activity is registered; otherwise the call
        // does nothing.
        if (mainActivity != null) {
            mainActivity.getChatManager().addGreetedUser(userId);
        }
    }

    public void addGreetedUsers(List<Integer> targetIds) {
        if (mainActivity != null) {
            mainActivity.getChatManager().addGreetedUsers(targetIds);
        }
    }

    public LocationConfig getMessageFilter() {
        return messageFilter;
    }

    public void refreshMailList() {
        if (mainActivity != null && mainActivity.getChatManager() != null) {
            mainActivity.getChatManager().reload();
        }
    }

    public void putJsonValue(int targetId, int value, String key) {
        // Merges into any object already cached for the target; for example, putJsonValue(5, 1,
        // "a") followed by putJsonValue(5, 2, "b") leaves {a:1, b:2} for target 5.
        JSONObject obj = jsonCache.get(targetId);
        if (null == obj) {
            obj = new JSONObject();
        }
        try {
            obj.put(key, value);
            jsonCache.put(targetId, obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the cache, the target or the key is absent, so a stored -1 cannot be told
     * apart from a missing value.
     */
    public int getJsonInt(int targetId, String key) {
        if (null != jsonCache) {
            JSONObject obj = jsonCache.get(targetId);
            if (null != obj) {
                return obj.optInt(key, -1);
            }
        }
        return -1;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void markInitialized() {
        initialized = true;
    }

	public void resetMessageFilter() {
		// Replaces the filter with a new LocationConfig, dropping whatever state the old one held.
		messageFilter = new LocationConfig();
	}
}

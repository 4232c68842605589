/*
 * Shows incoming-message alerts as a banner window drawn over other apps or, when that is not
 * allowed, as a system notification. One shared instance holds the application context, a
 * main-thread handler and the current banner view. show() does nothing until setEnabled(true),
 * then picks the path for each call. Each new banner replaces the previous one and is removed
 * after SHOW_TIME or on tap. cancelAll() clears the banner and every notification this instance
 * posted.
 */
package com.cydero.seeklove2.widget.headsup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydero.seeklove2.R;

import java.util.HashSet;
import java.util.Set;

/**
 * 横幅消息提醒：悬浮在状态栏下方，几秒后自动收起，点击打开对应页面。
 * 没有悬浮窗权限时改发系统通知。
 */
public class HeadsUpManager {

    private static final long SHOW_TIME = 4000;
    private static final String CHANNEL_ID = "chat_message";

    private static HeadsUpManager instance;

    private Context context;
    private int topOffset;
    private WindowManager windowManager;
    private NotificationManager notificationManager;
    private Handler handler = new Handler(Looper.getMainLooper());
    private View floatingView;
    private Set<Integer> notificationIds = new HashSet<Integer>();
    /** Switched on by SettingActivity while it is open (MainActivity.getNotificationHelper()). */
    private boolean enabled;

    private HeadsUpManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * @param topOffset 横幅距屏幕顶部的距离(px)，一般是状态栏高度
     */
    public static synchronized HeadsUpManager getInstance(Context context, int topOffset) {
        if (instance == null) {
            // The application context is kept, so the long-lived singleton holds no activity.
            // topOffset is overwritten on every call, so the latest caller's value positions the
            // next banner.
            instance = new HeadsUpManager(context.getApplicationContext());
        }
        instance.topOffset = topOffset;
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void show(int id, String title, String content, Intent intent) {
        if (!enabled) {
            return;
        }
        // Below Android M the overlay permission is granted at install, so only newer versions
        // need the runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) {
            showFloating(title, content, intent);
        } else {
            showNotification(id, title, content, intent);
        }
    }

    private void showFloating(String title, String content, final Intent intent) {
        // Only one banner is ever on screen: the old view and its pending auto-hide go first.
        removeFloating();
        View view = LayoutInflater.from(context).inflate(R.layout.headsup_notification, null);
        ((TextView) view.findViewById(R.id.tv_headsup_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_headsup_content)).setText(content);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeFloating();
                // The context is the application context, not an activity, so starting an activity
                // needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        // Android O and later accept only TYPE_APPLICATION_OVERLAY for app overlays. The flags
        // leave input focus with the app below and pass touches outside the banner through to it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        params.y = topOffset;
        windowManager.addView(view, params);
        floatingView = view;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeFloating();
            }
        }, SHOW_TIME);
    }

    private void removeFloating() {
        // A null token removes every pending callback, including the auto-hide timer, so a later
        // banner gets its full SHOW_TIME.
        handler.removeCallbacksAndMessages(null);
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView = null;
        }
    }

    private void showNotification(int id, String title, String content, Intent intent) {
        // The notification id doubles as the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT swaps in the latest intent extras when an id repeats.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, flags);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel. IMPORTANCE_HIGH lets it pop up, as
            // PRIORITY_HIGH with default sound and vibration does on older versions.
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "私信", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL);
        }
        builder.setSmallIcon(R.drawable.btn_mail_normal)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(id, builder.build());
        // Ids are remembered so cancelAll can cancel them; the set holds a repeated id only once.
        notificationIds.add(id);
    }

    public void cancelAll() {
        removeFloating();
        for (Integer id : notificationIds) {
            notificationManager.cancel(id);
        }
        notificationIds.clear();
    }
}

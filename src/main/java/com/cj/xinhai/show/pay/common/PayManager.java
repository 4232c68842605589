package com.cj.xinhai.show.pay.common;

import android.app.Activity;

import java.util.Stack;

/**
 * 支付界面栈，支付结束或取消时统一关闭
 */
public class PayManager {
    private static PayManager instance;
    private final Stack<Activity> activities = new Stack<Activity>();

    public static synchronized PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.remove(activity);
        activities.push(activity);
    }

    public void finishActivity(Activity activity) {
        activities.remove(activity);
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * 关闭所有支付界面（取消支付）
     */
    public void finishAll() {
        while (!activities.isEmpty()) {
            Activity activity = activities.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * 支付通道返回结果后关闭支付界面
     */
    public void finishPay() {
        finishAll();
    }
}

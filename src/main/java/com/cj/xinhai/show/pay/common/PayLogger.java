package com.cj.xinhai.show.pay.common;

import android.util.Log;

/**
 * 支付模块日志，PayConfig 关闭日志时不输出
 */
public class PayLogger {
    private static final String TAG = "PayLogger";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (PayConfig.isLogEnabled()) {
            Log.i(tag, msg);
        }
    }

    public static void debug(String msg) {
        if (PayConfig.isLogEnabled()) {
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (PayConfig.isLogEnabled()) {
            Log.e(TAG, msg);
        }
    }
}

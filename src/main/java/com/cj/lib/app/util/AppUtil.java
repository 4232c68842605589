package com.cj.lib.app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class AppUtil {

    public enum NetWorkEnum {
        NETWORK_NONE, NETWORK_WIFI, NETWORK_2G, NETWORK_3G, NETWORK_4G
    }

    /**
     * The distribution channel, from the manifest meta-data UMENG_CHANNEL.
     */
    public static String getChannel(Context context) {
        return getMetaString(context, "UMENG_CHANNEL");
    }

    /**
     * The analytics app key, from the manifest meta-data TD_APP_ID.
     */
    public static String getAppKey(Context context) {
        return getMetaString(context, "TD_APP_ID");
    }

    static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String getMetaString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        return metaData == null ? null : metaData.getString(key);
    }

    public static NetWorkEnum getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetWorkEnum.NETWORK_NONE;
        }
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NetWorkEnum.NETWORK_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetWorkEnum.NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetWorkEnum.NETWORK_4G;
            default:
                return NetWorkEnum.NETWORK_3G;
        }
    }

    /**
     * Turns a URL into a file name by replacing every character that is not a letter, digit,
     * dot, dash or underscore with an underscore.
     */
    public static String toFileName(String url) {
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}

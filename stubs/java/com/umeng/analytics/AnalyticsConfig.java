// Stand-in for the Umeng analytics SDK's AnalyticsConfig (not served by any registry):
// sends nothing; reads the app key from the manifest's UMENG_APPKEY meta-data.
package com.umeng.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AnalyticsConfig {

    public static void setChannel(String channel) {
    }

    public static String getAppkey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("UMENG_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

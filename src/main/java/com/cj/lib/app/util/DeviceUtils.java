package com.cj.lib.app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtils {

    /**
     * The SIM serial number, or null when there is no SIM or the app may not read it.
     */
    public static String getIccid(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getSimSerialNumber();
        } catch (SecurityException e) {
            return null;
        }
    }
}

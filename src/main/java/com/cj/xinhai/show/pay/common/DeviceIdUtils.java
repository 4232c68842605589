/*
 * Hashing and device-id helpers. md5 returns a lowercase hex digest. getDeviceId prefers the
 * telephony id, falls back to a Wi-Fi MAC-based id, and as a last resort uses a random id cached
 * for the process.
 */
package com.cj.xinhai.show.pay.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceIdUtils {
    public static ExecutorService executor = Executors.newFixedThreadPool(1);
    private static String cachedDeviceId = null;
    private static String cachedMacAddress = null;

    public static String md5(final String input) {
        MessageDigest digest;
        byte[] inputBytes;
        try {
            digest = MessageDigest.getInstance("MD5");
            inputBytes = input.getBytes("UTF-8");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        byte[] hash = digest.digest(inputBytes);
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads bytes below 0x10 so every byte gives two digits and the digest is always 32
            // characters. Byte 0x0a gives "0a", and byte -1 masks to 255 and gives "ff".
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(java.lang.Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    public static String getDeviceId(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the phone-state permission. Without it the platform
        // throws SecurityException, which is not caught here.
        String imei = manager.getDeviceId();
        // Null, "0" and fifteen zeros are all treated as having no id.
        if (imei == null || imei.equals("0") || imei.equals("000000000000000"))//imei
        {
            imei = getMacDeviceId(context);
            if (imei == null) {
                // Generated once and reused for the rest of the process, so repeated calls return
                // the same value.
                if (cachedDeviceId == null) cachedDeviceId = generateRandomId();
                return cachedDeviceId;
            } else
                return imei;
        } else
            return imei;
    }

    public static String getMacDeviceId(Context context) {//Mac地址
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (info != null) {
            String macAddress = info.getMacAddress();
            if (macAddress != null) {
                // Drops colons and lowercases, so AA:BB:CC:DD:EE:FF becomes macaabbccddeeff.
                return ("mac" + macAddress.replace(":", "")).toLowerCase();
            } else {
                return null;
            }
        } else
            return null;
    }

    private static String generateRandomId() {
        // The result is "aaaa" followed by 11 digits, 15 characters in all, from a Random seeded
        // with the current time.
        String randomId = "aaaa";
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 11; i++) {
            int value = random.nextInt(10);
            randomId += String.valueOf(value);
        }
        return randomId;
    }
}

/*
 * Process-wide payment settings kept in static fields and read by the request helpers. payHost is
 * the server each request goes to. imei, imsi, channel, sessionId, versionCode and nameType go out
 * as common parameters, and extraInfo feeds the offline check code. setImei recomputes the
 * blacklisted flag from the identifiers it is given, so it must be called again when they change.
 */
package com.cj.xinhai.show.pay.common;

import android.content.Context;

public class PayConfig {
    private static Context appContext;
    /**
     * Sent with every PayHttpHelper request and in analytics events until setChannel replaces it.
     */
    private static String channel = "test001";
    private static String extraInfo = "";
    private static boolean logEnabled = true;
    /**
     * Public and read by PayHttpHelper through getSessionId. Nothing in this class sets it, so it
     * stays null until a caller assigns it.
     */
    public static String sessionId;
    private static String imei = "";
    private static String imsi = "";
    public static String versionCode;
    public static int payChannelType;
    public static int payMode;
    public static int nameType;
    private static boolean trackingEnabled = false;
    private static boolean offlineMode = false;
    /**
     * 支付服务器地址
     */
    public static String payHost = "api.paygate.example";

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context context) {
        PayConfig.appContext = context;
    }

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String channel) {
        PayConfig.channel = channel;
    }

    public static String getExtraInfo() {
        return extraInfo;
    }

    public static void setExtraInfo(String extraInfo) {
        PayConfig.extraInfo = extraInfo;
    }

    public static String getImei() {
        return imei;
    }

    /**
     * The second argument is used only for the blacklist check and is not stored; setImsi stores
     * the IMSI separately.
     */
    public static void setImei(String mimei, String mimsi) {
        PayConfig.imei = mimei;
        blacklisted = isBlacklisted(PayConfig.imei, mimsi);
    }

    public static String getImsi() {
        return imsi;
    }

    public static void setImsi(String mimsi) {
        PayConfig.imsi = mimsi;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    public static String getSessionId() {
        return sessionId;
    }

    private static String sessionToken = null;

    private static boolean debugMode = true;
    private static boolean testMode = true;


    /**
     * Result of the last setImei call; false until setImei runs.
     */
    private static boolean blacklisted = false;

    /**
     * Both lists are comma-separated strings searched with contains, so a value matches when it
     * appears anywhere in the text, not only as a whole entry. Null or empty values never match.
     * The IMEI list is checked first, and the IMSI is then checked against the second list.
     */
    private static boolean isBlacklisted(String imei, String imsi) {
        String imeis = "354273053171901,356205057631165,357140051265893,357071052459740,864375027133025,357523054107123,357071052460953,358059040213815,860404001161291,359616046691176,356405050668707,356405050668681,355637051894426,868033015867387,868033015813019,860312027014909,860312027096088,356205057631165,869421012222707,355666052301149,357140051265455,357140051265401,357140051265893,357140051265801,357140051265463,357140051265401,357140051482803,357140051482801,357140051481920,357140051481901,357071052459740,357071052459701,358584058951188,358584058951101,864375027133025,865056028611958,357523054107123,357523054107101,864819021569627,864819021563695,864819021526908,352107060557565,352107060557501,864279023537058,357071052460953,357071052460901,357071052406279,357071052406201,357071052456738,357071052456701,354782061389289,354782061389201,358584051888304,357513059081613,352343051650388,863654029173358,863777027416097,865369025086680";
        String phones = "10000000001,10000000002,10000000003,10000000004,10000000005,10000000006,10000000007,10000000008,10000000009,10000000010,10000000011,10000000012,10000000013,10000000014,10000000015,10000000016,10000000017,10000000018,10000000019,10000000020,10000000021,10000000022,10000000023,10000000024,10000000025,10000000026,10000000027,10000000028,10000000029,10000000030,10000000031,10000000032,10000000033,10000000034,10000000035,10000000036,10000000037,10000000038,10000000039,10000000040,10000000041,10000000042,10000000043,10000000044,10000000045,10000000046,10000000047,10000000048,10000000049,10000000050,10000000051,10000000052,10000000053,10000000054,10000000055";
        if (imei != null && !imei.equals("") && imeis.contains(imei)) {
            PayLogger.log("imei spec...." + imei);
            return true;
        } else if (imsi != null && !imsi.equals("") && phones.contains(imsi)) {
            PayLogger.log("phone spec...." + imsi);
            return true;
        }
        return false;
    }
}

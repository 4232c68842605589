package com.cydero.seeklove2.util;

/**
 * Process-wide mutable settings. Every field is static, and all except deviceName start at 0 or
 * null.
 */
public class AppConfig {

	public static int screenWidth;
	public static int screenHeight;

	public static float screenDensity;

	public static String channelName;

	public static int versionCode;

	public static int loginType;

	public static int pageSize;

	public static String deviceName = "";

	public static String deviceId;

	public static String apiHost;

	public static String mapHost;

	public static String imageCachePath;

	public static String appKey;
}

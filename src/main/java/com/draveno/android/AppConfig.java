/*
 * Process-wide settings held in mutable static fields that other classes read directly, such as
 * the throttle limits for event and alert refreshes and the AES key and IV used by Crypto. The
 * network address fields are filled from NetUtil once, when the class is first loaded.
 */
package com.draveno.android;

public class AppConfig {
    public static boolean screenAnalyticsEnabled = true;
    public static boolean logEntriesEnabled = true;
    public static boolean adsEnabled = false;
    public static boolean mapAdEnabled = false;
    public static boolean fragmentAdsEnabled = false;
    public static boolean bingEventsEnabled = true;
    /**
     * Minutes, seconds and meters here are compared by BingEventManager and WxAlertManager after
     * converting seconds to milliseconds.
     */
    public static int userEventsLookBackMinutes = 60;
    public static int userEventsThrottleSeconds = 30;
    public static int userEventsMinDistanceMeters = 500;
    public static int alertsThrottleSeconds = 60;
    public static int alertsMinDistanceMeters = 3000;
    /**
     * These start null and are passed to Crypto.encrypt as they are.
     */
    public static byte[] aesKey;
    public static byte[] aesIv;
    public static int timestampUpdateSeconds = 0;
    public static String wifiMacAddress = NetUtil.macAddress("wlan0");
    public static String ethernetMacAddress = NetUtil.macAddress("eth0");
    public static String ipv4Address = NetUtil.ipAddress(true);
    public static String ipv6Address = NetUtil.ipAddress(false);
    public static String serverHost;
}

package com.draveno.android;

public class AppConfig {
    public static boolean locationEnabled = true;
    public static boolean alertsEnabled = true;
    public static boolean debugMode = false;
    public static boolean verbose = false;
    public static boolean testMode = false;
    public static boolean analyticsEnabled = true;
    public static int refreshSeconds = 60;
    public static int alertIntervalSeconds = 30;
    public static int alertRadiusMeters = 500;
    public static int eventTimeoutSeconds = 60;
    public static int eventRadiusMeters = 3000;
    public static byte[] aesKey;
    public static byte[] aesIv;
    public static int selectedIndex = 0;
    public static String wifiMacAddress = NetUtil.macAddress("wlan0");
    public static String ethernetMacAddress = NetUtil.macAddress("eth0");
    public static String ipAddress = NetUtil.ipAddress(true);
    public static String publicIpAddress = NetUtil.ipAddress(false);
    public static String cachedName;
}

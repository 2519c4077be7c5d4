package com.draveno.android;

import java.util.Vector;

/**
 * Shared alert cache. alerts stays null until filled, and the alert screens index into it
 * directly.
 */
public final class AlertStore {

    public static double north = 0.0;
    public static double south = 0.0;
    public static double east = 0.0;
    public static double west = 0.0;
    public static double zoom =  0.0;
    public static long  lastFetchMs = 0;
    public static Vector<WxAlert> alerts = null;
}

/*
 * Holds shared static state for the screens: the latest position fix and the weather alerts shown
 * by the alert screens. alerts starts as null.
 */
package com.draveno.android;

import java.util.Vector;

public final class AlertStore {

    public static double latitude = 0.0;
    public static double longitude = 0.0;
    public static double speed = 0.0;
    public static double altitude = 0.0;
    public static double bearing =  0.0;
    public static long  fixTimeMs = 0;
    public static Vector<WxAlert> alerts = null;
}

package com.draveno.android;

/**
 * Each flag is a distinct single bit, from accident = 1 up to wind = 0x800 (2048), so
 * flags combine with OR and are tested with AND.
 */
public class EventFlags {
    //Event flags
    public static long accident = 0x00001;
    public static long police = 0x00002;
    public static long traffic = 0x00004;
    public static long potHole = 0x00008;
    public static long roadWork = 0x00010;
    public static long hazard = 0x00020;
    public static long rain = 0x00040;
    public static long snow = 0x00080;
    public static long hail = 0x00100;
    public static long flooding = 0x00200;
    public static long fog = 0x00400;
    public static long wind = 0x00800;
}

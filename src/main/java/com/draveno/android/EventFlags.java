package com.draveno.android;

/**
 * Each flag is a distinct single bit, from eventFlag0 = 1 up to eventFlag11 = 0x800 (2048), so
 * flags combine with OR and are tested with AND.
 */
public class EventFlags {
    //Event flags
    public static long eventFlag0 = 0x00001;
    public static long eventFlag1 = 0x00002;
    public static long eventFlag2 = 0x00004;
    public static long eventFlag3 = 0x00008;
    public static long eventFlag4 = 0x00010;
    public static long eventFlag5 = 0x00020;
    public static long eventFlag6 = 0x00040;
    public static long eventFlag7 = 0x00080;
    public static long eventFlag8 = 0x00100;
    public static long eventFlag9 = 0x00200;
    public static long eventFlag10 = 0x00400;
    public static long eventFlag11 = 0x00800;
}

package com.draveno.android;

import android.app.Activity;

/**
 * Every method does nothing until init has set logger.
 */
public class AppLogger {
    public static b.b.a.b_2 logger;
    /**
     * Needs AppConfig.alertsEnabled, as does logEvent; log ignores that flag.
     */
    public static void logIfEnabled(String message)
    {
        if(logger != null && AppConfig.alertsEnabled == true)
        {
            logger.b(message);
        }
    }
    public static void log(String message)
    {
        if(logger != null)
        {
            logger.b(message);
        }
    }
    /**
     * Calling init again replaces the current logger.
     */
    public static void init(Activity activity)
    {
        logger = b.b.a.b_2.c(activity.getApplicationContext(),"YOUR_LOGGER_TOKEN",false);
    }
    public static void logEvent(String message)
    {
        if(logger != null && AppConfig.alertsEnabled == true)
        {
            logger.f(message);
        }
    }
}

/*
 * Wraps one shared static logger, created by init from the activity's application context. Every
 * writer checks it for null, so calls made before init are dropped without output. log and
 * logIfEnabled write at error level.
 */
package com.draveno.android;

import android.app.Activity;

import com.logentries.android.AndroidLogger;

public class AppLogger {
    public static AndroidLogger logger;
    /**
     * Needs AppConfig.logEntriesEnabled, as does logEvent; log ignores that flag.
     */
    public static void logIfEnabled(String message)
    {
        if(logger != null && AppConfig.logEntriesEnabled == true)
        {
            logger.error(message);
        }
    }
    public static void log(String message)
    {
        if(logger != null)
        {
            logger.error(message);
        }
    }
    public static void init(Activity activity)
    {
        logger = AndroidLogger.getLogger(activity.getApplicationContext(),"YOUR_LOGGER_TOKEN",false);
    }
    /**
     * Unlike the other two writers, this one writes at info level.
     */
    public static void logEvent(String message)
    {
        if(logger != null && AppConfig.logEntriesEnabled == true)
        {
            logger.info(message);
        }
    }
}

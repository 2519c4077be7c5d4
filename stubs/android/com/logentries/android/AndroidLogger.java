package com.logentries.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the remote log client: messages go to the device log and nothing leaves the device. */
public final class AndroidLogger {

    /** The token names the remote log; with nothing remote here it is not kept. */
    public static AndroidLogger getLogger(Context context, String token, boolean logIp) {
        return new AndroidLogger();
    }

    public void error(String message) {
        Log.e("AppLog", message);
    }

    public void info(String message) {
        Log.i("AppLog", message);
    }
}

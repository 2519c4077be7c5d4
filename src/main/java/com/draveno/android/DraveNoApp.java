/*
 * Application subclass with no overrides, so it behaves as the platform's default Application.
 */
package com.draveno.android;

import android.app.Application;

public class DraveNoApp extends Application {
}

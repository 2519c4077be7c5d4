package com.draveno.android;

/**
 * Called on the main thread with raw response bytes. HttpPostTask may pass null.
 */
public interface DataCallback {
    void onDataReceived(byte[] data);
}

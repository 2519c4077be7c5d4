package com.android.billingclient.api;

/** Stand-in for a billing call's outcome. */
public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * There is no debug message here, unlike the library's result.
     */
    public int getResponseCode() {
        return responseCode;
    }
}

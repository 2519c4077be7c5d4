package com.android.billingclient.api;

/** Stand-in for the billing connection's listener. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}

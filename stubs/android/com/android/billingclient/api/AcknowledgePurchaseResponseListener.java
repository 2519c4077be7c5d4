package com.android.billingclient.api;

/** Stand-in for the listener of a purchase acknowledgement. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

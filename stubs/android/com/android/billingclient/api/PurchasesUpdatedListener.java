package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the listener that hears how a purchase flow ended. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}

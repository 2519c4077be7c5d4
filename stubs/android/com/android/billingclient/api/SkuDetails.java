package com.android.billingclient.api;

/** Stand-in for a product's details: b() is its product id. */
public final class SkuDetails {

    private final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String b() {
        return sku;
    }
}

package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a store purchase: e() lists the product ids it covers. The stand-in store makes none. */
public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public static final class PurchasesResult {

        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final ArrayList<String> skus;
    private final int state;
    private final String token;

    Purchase(ArrayList<String> skus, int state, String token) {
        this.skus = skus;
        this.state = state;
        this.token = token;
    }

    public ArrayList<String> e() {
        return skus;
    }

    public int getPurchaseState() {
        return state;
    }

    public String getPurchaseToken() {
        return token;
    }

    public boolean isAcknowledged() {
        // This is always false, while the library reports the purchase's real acknowledged state.
        return false;
    }
}

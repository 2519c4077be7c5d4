/*
 * Wraps the Play Billing client for a single ad-free monthly subscription. init builds the one
 * static client, registers a purchase-update listener and connects. Once setup succeeds, it loads
 * and acknowledges stored subscription purchases, queries SKU details, and tells every registered
 * listener that it is connected. Listeners are kept in a map keyed by a sender string, so
 * registering twice under the same key replaces the earlier listener, and each callback fans out
 * to all of them. When a client exists, a disconnect triggers a new connection attempt.
 */
package com.draveno.android;

import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class BillingManager {

    /**
     * Null until init runs and again after endConnection. Most methods return early while it is
     * null, but launchPurchaseFlow uses it directly, so it must follow a successful init.
     */
    public static BillingClient billingClient;
    /**
     * Starts as an empty ArrayList. loadSubscriptionPurchases replaces it wholesale, and
     * handlePurchase appends to it.
     */
    public final static AtomicReference<List<Purchase>> purchases = new AtomicReference<>();
    public final static AtomicReference<HashMap<String, BillingManager.BillingListener>> listeners = new AtomicReference<>();

    static {
        purchases.set(new ArrayList<Purchase>());
        listeners.set(new HashMap<String, BillingManager.BillingListener>());
    }

    /**
     * Callbacks arrive from the client's asynchronous responses. onPurchasesUpdated can receive a
     * null list when billing returns an error.
     */
    public interface BillingListener {
        void onConnected();
        void onSkuDetails(List<SkuDetails> skus);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    /**
     * Called on disconnect to reconnect with the existing client; it does nothing once
     * endConnection has cleared the client.
     */
    static void onBillingReady() {
        startConnection();
    }

    private static void acknowledge(Purchase purch) {
        if(billingClient == null) {return;}

        // Only unacknowledged purchases get a request. The result is ignored, so a failed
        // acknowledgement is only attempted again when purchases are next loaded after a
        // successful setup.
        if(!purch.isAcknowledged()) {
            AcknowledgePurchaseParams.Builder ack_builder = AcknowledgePurchaseParams.newBuilder();
            ack_builder.setPurchaseToken(purch.getPurchaseToken());
            AcknowledgePurchaseParams acknowledgePurchaseParams = ack_builder.build();
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // The acknowledgement result is not used.
                }
            };

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        }
    }

    public static void addListener(String sender, BillingListener l){
        // The map is keyed by sender, so each sender has at most one listener; removeListener with
        // the same key drops it.
        listeners.get().put(sender, l);
    }

    private static void handlePurchase(Purchase p){
        // Appends to whichever list purchases holds at the moment.
        purchases.get().add(p);

        // Purchase state 1 is PURCHASED in the Billing library, so pending purchases are recorded
        // but not acknowledged.
        if(p.getPurchaseState() == 1){
            acknowledge(p);
        }
    }

    public static void querySkuDetails() {
        if(billingClient == null) {return;}

        List<String> skuList = new ArrayList<>();
        // Only the single monthly ad-free subscription SKU is requested.
        skuList.add("ts_ad_free_monthly");

        SkuDetailsParams.Builder p = SkuDetailsParams.newBuilder();
        p.setSkusList(skuList);
        p.setType(BillingClient.SkuType.SUBS);
        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                // On a response other than OK, no listener is called, so listeners must not wait
                // on onSkuDetails.
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (BillingManager.BillingListener listener : listeners.get().values()) {
                        listener.onSkuDetails(list);
                    }
                }
            }
        };

        billingClient.querySkuDetailsAsync(p.build(), listener);
    }

    public static void loadSubscriptionPurchases() {
        try {
            if (billingClient == null) {
                AppLogger.logEvent("error: billing client was null.");
                return;
            }

            // queryPurchases returns its result directly instead of through a callback.
            Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
            List<Purchase> list = result.getPurchasesList();

            // A null list keeps the previous purchases. Otherwise the new list replaces them,
            // which drops any purchase that handlePurchase had appended.
            if(list == null){return;}

            purchases.set(list);

            for(Purchase p : list) {
                if(!p.isAcknowledged()) {
                    acknowledge(p);
                }
            }
        }
        catch(Exception e){
            AppLogger.logIfEnabled("error loadSubscriptionPurchases: " + e.getMessage());
        }

    }

    public static void launchPurchaseFlow(final SkuDetails details){
        BillingFlowParams.Builder p = BillingFlowParams.newBuilder();
        p.setSkuDetails(details);
        BillingFlowParams fp = p.build();
        // billingClient must already be built by init. Response code 0 means OK; any other code is
        // only reported in a short toast. The outcome of a started flow arrives later at init's
        // purchase listener.
        BillingResult r = billingClient.launchBillingFlow(MainActivity.appContext, fp);

        if(r.getResponseCode() != 0){
            Toast.makeText(MainActivity.appContext, "error response code: " + r.getResponseCode(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void removeListener(String sender){
        listeners.get().remove(sender);
    }

    public static void init() {
        try {
            // Guards against building a second client; a repeated call does nothing while a client
            // exists.
            if(billingClient == null) {
                BillingClient.Builder p = BillingClient.newBuilder(MainActivity.appContext);
                // The Billing builder requires pending purchases to be enabled; without it, build
                // throws and the flow lands in the catch below.
                p.enablePendingPurchases();
                PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // OK with a null list returns before the listeners are called. Every other
                        // path, including a cancel and the error toasts, ends by passing the list,
                        // possibly null, to each listener.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (list == null) {
                                return;
                            }

                            for (Purchase p : list) {
                                handlePurchase(p);
                            }
                        }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                        }else{
                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                                Toast.makeText(MainActivity.appContext, "You already own this item.", Toast.LENGTH_SHORT).show();
                            }
                            else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                                Toast.makeText(MainActivity.appContext, "This item is currently not available.", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(MainActivity.appContext, "Please retry. Billing error code: " + billingResult.getResponseCode(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        for(BillingListener l : listeners.get().values()) {
                            l.onPurchasesUpdated(list);
                        }
                    }
                };

                p.setListener(purchaseListener);

                billingClient = p.build();
                startConnection();
            }
        }
        catch (Exception e){
            Toast.makeText(MainActivity.appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
            AppLogger.logIfEnabled(e.getMessage());
            // A failure during setup clears any client, so the next init starts over.
            endConnection();
        }
    }

    private static void startConnection() {
        if(billingClient == null) {return;}

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup loads purchases, queries SKUs and notifies listeners;
                // other setup results are dropped without a retry.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    loadSubscriptionPurchases();
                    querySkuDetails();
                    for(BillingListener l : listeners.get().values()) {
                        l.onConnected();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects straight from the disconnect callback, so repeated disconnects cause
                // repeated attempts with no delay.
                BillingManager.onBillingReady();
            }

        });
    }

    public static void endConnection() {
        if(billingClient != null) {
            billingClient.endConnection();
            // Nulling the field lets init build a new client and turns later calls into no-ops.
            billingClient = null;
        }
    }
}

/*
 * Wraps a Play Billing BillingClient for one Activity and relays its events to a BillingListener.
 * Construction starts the connection, and once setup reports response 0 the listener gets
 * onBillingReady and the current subscription purchases are queried. Purchase launches and
 * purchase queries go through executeWhenReady. It runs them at once while the connected flag is
 * set, and otherwise reconnects first and runs them only if that setup succeeds. Results from the
 * billing UI arrive in onPurchasesUpdated, which may re-query before forwarding them, and each
 * step is logged as a JSON event.
 */
package com.obnofen.android.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.obnofen.android.JsonEventBuilder;
import com.obnofen.android.PreferenceStore;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BillingManager implements PurchasesUpdatedListener {
    private final Logger logger;
    private final Activity activity;
    private BillingClient billingClient;
    private final BillingListener listener;
    /**
     * Set true only when setup finishes with response 0, and cleared when the service disconnects;
     * executeWhenReady reads it to choose between running now and reconnecting.
     */
    private boolean connected;

    public BillingManager(Activity activity, BillingListener listener) {
        Log.d("BillingManager", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(this.activity).setListener(this).build();

        logger = LoggerFactory.getLogger("BillingManager");
        Log.d("BillingManager", "Starting setup.");
        // This callback runs only after a successful setup, so the queryPurchases call inside it
        // finds connected already true and queries at once instead of connecting again.
        connect(new Runnable() {
            @Override
            public void run() {
                // result unused; the id is read again for the log entry below
                FirebaseInstanceId.getInstance().getToken();
                listener.onBillingReady();
                logger.info(new JsonEventBuilder("billingClientReady")
                                        .add("fcmId", FirebaseInstanceId.getInstance().getToken())
                                        .toJson());
                Log.d("BillingManager", "Setup successful. Querying inventory.");
                queryPurchases();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        logger.info(new JsonEventBuilder("onPurchasesUpdated")
                                .add("fcmId", FirebaseInstanceId.getInstance().getToken())
                                .addInt("resultCode", resultCode)
                                .addPurchases(purchases)
                                .toJson());
        // Codes 0 and 7 both trigger a fresh query so the listener receives the current purchase
        // list; 1 only logs, and any other code logs a warning.
        if (resultCode == 0) {
            Log.i("BillingManager", "onPurchasesUpdated() - purchase successful");
            queryPurchases();
        } else if (resultCode == 1) {
            Log.i("BillingManager", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (resultCode == 7) {
            queryPurchases();
        } else {
            Log.w("BillingManager", "onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
        // Forwarded for every result code. While connected, the query above runs synchronously, so
        // onPurchasesQueried can reach the listener before this call does.
        listener.onPurchasesUpdatedResult(resultCode, purchases);
    }

    public void initiatePurchaseFlow(String sku, String userId, String postUrl) {
        launchPurchaseFlow(sku, null, userId, postUrl);
    }

    /**
     * allowedOldSkus may be null, as initiatePurchaseFlow passes it, which gives a purchase with no old
     * SKUs to replace.
     */
    public void launchPurchaseFlow(final String sku, final ArrayList<String> allowedOldSkus, final String userId, final String postUrl) {
        // If the client is not connected, this whole block waits for a reconnect and is skipped
        // when that setup does not return 0, so nothing is logged, stored or launched then.
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseFlowParams = BillingFlowParams.newBuilder()
                        .a(sku)
                        .b(userId)
                        .setOldSkus(allowedOldSkus)
                        .build();

                logger.info(new JsonEventBuilder("initiatePurchaseFlow")
                                    .add("fcmId", FirebaseInstanceId.getInstance().getToken())
                                    .add("skuId", sku)
                                    .add("url", postUrl)
                                    .add("billingType", userId)
                                    .toJson());

                // The listener is told and the post URL is stored under "purchase_post_url" before
                // the billing UI is launched.
                listener.onPurchaseStarted(postUrl);
                PreferenceStore.putString(activity, "purchase_post_url", postUrl);
                billingClient.launchBillingFlow(activity, purchaseFlowParams);
            }
        });
    }

    /**
     * The listener hears nothing when the client is null or the response code is not 0. The
     * literal 0 is passed on because no other code gets this far.
     */
    private void handleQueryResult(Purchase.PurchasesResult result) {
        if (billingClient == null || result.getResponseCode() != 0) {
            Log.w("BillingManager", "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        }
        Log.d("BillingManager", "Query inventory was successful.");
        logger.info(new JsonEventBuilder("onQueryPurchasesFinished")
                            .addPurchases(result.getPurchasesList())
                            .toJson());
        listener.onPurchasesQueried(0, result.getPurchasesList());
    }

    public void queryPurchases() {
        logger.info(new JsonEventBuilder("queryPurchases").toJson());
        executeWhenReady(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases("subs");
                Log.i("BillingManager", "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                handleQueryResult(subscriptionResult);
            }
        });
    }

    /**
     * onReady may be null; it runs from the setup callback and only for response 0. Each call
     * starts a new connection attempt on the same client.
     */
    public void connect(final Runnable onReady) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                Log.d("BillingManager", "Setup finished. Response code: " + billingResponseCode);
                logger.info(new JsonEventBuilder("onBillingSetupFinished")
                        .addInt("billingResponse", billingResponseCode)
                        .toJson());
                if (billingResponseCode == 0) {
                    BillingManager.this.connected = true;
                    if (onReady != null) {
                        onReady.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                BillingManager.this.connected = false;
            }
        });
    }

    /**
     * With connected false, the action is handed to connect and runs later on the setup callback,
     * not during this call.
     */
    private void executeWhenReady(Runnable onReady) {
        if (connected) {
            onReady.run();
        } else {
            connect(onReady);
        }
    }

    public interface BillingListener {
        void onBillingReady();
        void onPurchasesQueried(int resultCode, List<Purchase> purchases);
        void onPurchaseStarted(String postUrl);
        void onPurchasesUpdatedResult(int resultCode, List<Purchase> purchases);

        void onPurchaseCompleted(String postUrl);
    }
}

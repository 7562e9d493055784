// Stand-in for Play billing's BillingClient. Setup answers OK on the main thread; purchases owned
// are kept per install in preferences, none at first. A billing flow answers unpaid
// (USER_CANCELED) unless a test's own call to setPaysForTests makes it pay.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public static class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private final SharedPreferences store;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.store = store(context);
        this.listener = listener;
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("billing_stand_in", 0);
    }

    /** For tests only: makes the billing flows of this install pay, or no longer pay. */
    public static void setPaysForTests(Context context, boolean pays) {
        store(context).edit().putBoolean("pays", pays).commit();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike Play billing, a null listener passes here rather than throwing in build().
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> owned = new ArrayList<>();
        for (String json : store.getStringSet(skuType, Collections.<String>emptySet())) {
            owned.add(new Purchase(json));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int responseCode;
        final List<Purchase> bought;
        if (store.getBoolean("pays", false)) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("orderId", "order-" + UUID.randomUUID());
            fields.put("productId", params.sku);
            fields.put("purchaseToken", UUID.randomUUID().toString());
            String json = new JSONObject(fields).toString();
            Set<String> owned = new HashSet<>(store.getStringSet(params.skuType, Collections.<String>emptySet()));
            owned.add(json);
            store.edit().putStringSet(params.skuType, owned).commit();
            bought = Collections.singletonList(new Purchase(json));
            responseCode = BillingResponse.OK;
        } else {
            bought = null;
            responseCode = BillingResponse.USER_CANCELED;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(responseCode, bought);
            }
        });
        // Play billing returns OK once the flow opens, and the user's answer comes only through
        // the listener.
        return responseCode;
    }
}

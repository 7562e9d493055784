/*
 * Bridges billing callbacks to a WebView. Its inner PurchaseListener records the purchase launch
 * URL, posts queried purchases to the server through PurchasePostRequest, and tells the page about
 * results by loading JavaScript or a redirect URL on the UI thread. launchUrl and
 * purchaseInProgress are shared between the callbacks; the flag is set when a post starts and
 * cleared in onPurchaseCompleted, so only one post runs at a time.
 */
package com.obnofen.android;

import android.app.Activity;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.obnofen.android.billing.BillingManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionPurchaseController {
    private final WebView webView;
    private final Activity activity;
    private String launchUrl;
    private boolean purchaseInProgress;
    private final String tag = "SubscriptionPurchase";
    private final Logger logger;
    /**
     * One client is shared by every PurchasePostRequest this controller creates.
     */
    private OkHttpClient client = new OkHttpClient();
    private final PurchaseListener listener = new PurchaseListener();

    public SubscriptionPurchaseController(Activity activity, WebView webView) {
        this.webView = webView;
        this.activity = activity;
        this.logger = LoggerFactory.getLogger("SubscriptionPurchaseController");
    }

    public PurchaseListener getListener() {
        return listener;
    }

    /**
     * The private constructor means only this controller creates it, and callers reach the single
     * instance through getListener.
     */
    class PurchaseListener implements BillingManager.BillingListener {
        private PurchaseListener() {}

        @Override
        public void onBillingReady() {
            logger.info(new JsonEventBuilder("onBillingClientSetupFinished").toJson());
        }

        @Override
        public void onPurchaseStarted(String url) {
            // Stored so later purchase queries know which path to post to.
            launchUrl = url;
            logger.info(
                new JsonEventBuilder("onLaunchPurchaseFlow")
                    .add("url", url)
                    .toJson()
            );
        }

        @Override
        public synchronized void onPurchasesQueried(int responseCode, List<Purchase> purchases) {
            String purchaseIds = describePurchases(purchases);
            if (launchUrl == null) {
                // Without a launch in this session, it falls back to the URL saved under
                // purchase_post_url; if neither exists, nothing is posted.
                launchUrl = PreferenceStore.getString(activity, "purchase_post_url", null);
            }
            if (launchUrl != null) {
                // Skips when a post is already running or the list is empty; purchases is
                // dereferenced here, so it has to be non-null.
                if (!purchaseInProgress && purchases.size() > 0) {
                    PurchasePostRequest request = new PurchasePostRequest(client, launchUrl, purchaseIds, this);
                    // Set before execute so a query arriving while the request is queued sees it;
                    // this method and onPurchaseCompleted share the listener's monitor.
                    purchaseInProgress = true;
                    request.execute();
                }
            }
        }

        @Override
        public void onPurchasesUpdatedResult(int responseCode, List<Purchase> purchases) {
            // Any other code reaches the page as a number, for example
            // javascript:onPurchaseError(1).
            if (responseCode == BillingClient.BillingResponse.OK) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:onPurchased()");
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:onPurchaseError(" + responseCode + ")");
                    }
                });
            }
        }

        @Override
        public synchronized void onPurchaseCompleted(final String url) {
            purchaseInProgress = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null URL, from a failed or unparsed post, leaves the page as it is.
                    if (url != null) webView.loadUrl(url);
                }
            });
        }
    }

    /**
     * Joins each purchase's c() value with a comma and space inside brackets, so two purchases
     * give [x, y]; a null list gives the empty string and an empty list gives [].
     */
    private String describePurchases(List<Purchase> unprocessedPurchases) {
        if (unprocessedPurchases == null) return "";
        String ids = "";
        List<String> purchasedSkuUrls = new ArrayList<>();
        for (Purchase purchase: unprocessedPurchases) {
            if (ids.length() > 0) {
                ids = ids + ", ";
            }
            ids = ids + purchase.c();
        }
        return "[" + ids + "]";
    }
}

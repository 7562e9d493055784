/*
 * Exposes device and app functions to page JavaScript through @JavascriptInterface methods:
 * advertising id, install referrer, first Google account name, phone number, photo choosing,
 * analytics logging, and subscription purchase and query. The constructor wires a
 * SubscriptionPurchaseController's listener into a BillingManager, so billing callbacks reach the
 * WebView through that controller. Methods that need runtime permissions request them with code
 * 101, and onRequestPermissionsResult opens the photo chooser or looks up the phone number again
 * once permission is granted. Methods called from JavaScript run on the WebView's bridge thread,
 * not the UI thread.
 */
package com.obnofen.android;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.obnofen.android.billing.BillingManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewJSInterface implements ActivityCompat.OnRequestPermissionsResultCallback {
    private final static TagLogger LOG = new TagLogger(WebViewJSInterface.class);
    private final WebView webView;
    private SubscriptionPurchaseController subscriptionController;
    private MainActivity activity;
    private String installReferrer;
    private String photoUrl;
    private BillingManager billingManager;
    private final Logger logger;

    WebViewJSInterface(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // The controller has to exist first, because the BillingManager is given its listener.
        subscriptionController = new SubscriptionPurchaseController(activity, webView);
        billingManager = new BillingManager(activity, subscriptionController.getListener());
        logger = LoggerFactory.getLogger("WebViewJSInterface");
        // Created once here, while the Firebase instance is fetched on each logFirebaseEvent call.
        facebookAnalytics = AppEventsLogger.newLogger(activity);
    }

    @JavascriptInterface
    public void choosePhoto(String url) {
        LOG.info("choosePhoto in webwrapper; url: " + url);
        // Kept so that the chooser opens once the permission is granted.
        photoUrl = url;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions returns before the user answers, so the check that follows
            // usually fails and the chooser opens from onRequestPermissionsResult instead.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                activity.showPhotoChooser(url);
            }
        } else {
            activity.showPhotoChooser(url);
        }
    }


    @JavascriptInterface
    public String getAdId() {
        return activity.getAdvertisingId();
    }

    @JavascriptInterface
    public String getInstallReferrer() {
        // Empty until setInstallReferrer is called, so JavaScript never receives null here.
        return installReferrer != null ? installReferrer : "";
    }

    @JavascriptInterface
    public String getUserEmail() {
        LOG.info("getUserEmail in webwrapper");
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        // JavaScript receives null when the device has no account of the com.google type.
        return accounts.length > 0 ? accounts[0].name : null;
    }

    @JavascriptInterface
    public String getNumber() {
        LOG.info("getNumber in webwrapper");
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
            // Returns null after asking for the permission with request code 101.
            return null;
        } else {
            TelephonyManager tMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            return tMgr.getLine1Number();
        }
    }

    private FirebaseAnalytics analytics;

    @JavascriptInterface
    public void logFirebaseEvent(String action, String data) {
        // The instance is stored in analytics on each call; data travels under the DATA key, so
        // every page event carries one string parameter.
        analytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        bundle.putString("DATA", data);
        analytics.logEvent(action, bundle);
    }

    AppEventsLogger facebookAnalytics;
    @JavascriptInterface
    public void logFacebookEvent(String action, String data) {
        // Uses the same single DATA bundle shape as logFirebaseEvent.
        Bundle bundle = new Bundle();
        bundle.putString("DATA", data);
        facebookAnalytics.logEvent(action, bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {
            // If request is cancelled, the result arrays are empty.
            // The storage and phone requests share this code, so the permission tells them apart.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The storage permission identifies a choosePhoto request, and any other
                // permission under code 101 is taken as the phone request.
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                    activity.showPhotoChooser(photoUrl);
                } else {
                    getNumber();
                }
            }
        }
    }

    @JavascriptInterface
    public void purchaseSubscription(String productId, String url) {
        // The token can be null before registration, so it is logged as an empty string.
        String fcmId = FirebaseInstanceId.getInstance().getToken();
        logger.info(new JsonEventBuilder("purchaseSubscription")
            .add("productId", productId)
            .add("fcmId", fcmId == null ? "" : fcmId)
            .add("url", url).toJson()
        );
        // The url is handed to BillingManager along with the product id and the subscription sku
        // type.
        getBillingManager().initiatePurchaseFlow(productId, BillingClient.SkuType.SUBS, url);
    }

    @JavascriptInterface
    public void queryPurchases() {
        String fcmId = FirebaseInstanceId.getInstance().getToken();
        logger.info(new JsonEventBuilder("queryPurchases")
            .add("fcmId", fcmId == null ? "" : fcmId)
            .toJson()
        );
        // Delegates to BillingManager; this method returns nothing to the page.
        getBillingManager().queryPurchases();
    }

    @JavascriptInterface
    public void logInfo(String message) {
        // Page messages go to the slf4j logger unchanged, without TagLogger's location formatting.
        logger.info(message);
    }

    @JavascriptInterface
    public void logDebug(String message) {
        logger.debug(message);
    }

    @JavascriptInterface
    public void logWarn(String message) {
        logger.warn(message);
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    /**
     * Sets the value that getInstallReferrer returns to the page.
     */
    public void setInstallReferrer(String installReferrer) {
        this.installReferrer = installReferrer;
    }
}

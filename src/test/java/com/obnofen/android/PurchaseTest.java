package com.obnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.obnofen.android.billing.BillingManager;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * As a rule, the server starts before each test and shuts down after it.
     */
    @Rule
    public final MockWebServer wrapperApp = new MockWebServer();

    /** A client whose requests to https://wrapperapp.example reach the local server instead. */
    private OkHttpClient clientToLocalServer() {
        // No retries inside OkHttp, so each disconnect counts as one request in the retry test;
        // only the path is kept, and any query string is dropped.
        return new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(wrapperApp.url(chain.request().url().encodedPath())).build()))
                .build();
    }

    private MainActivity launchPostingToLocalServer() {
        MainActivity activity = AppHarness.launch();
        // Replaced by reflection, so these field names must match the page interface and its
        // controller.
        Object controller = ReflectionHelpers.getField(AppHarness.page(activity), "subscriptionController");
        ReflectionHelpers.setField(controller, "client", clientToLocalServer());
        return activity;
    }

    private static String postedPurchases(RecordedRequest post) throws Exception {
        // The body is form-encoded; decoding brings back the JSON quotes and brackets.
        return URLDecoder.decode(post.getBody().readUtf8(), "UTF-8");
    }

    @Test
    public void unpaidPurchaseTellsPageErrorAndPostsNothing() {
        MainActivity activity = launchPostingToLocalServer();
        AppHarness.page(activity).purchaseSubscription("gold", "/purchases");
        // idle() delivers the billing answer posted to the main thread; unpaid answers
        // USER_CANCELED, which is 1.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("javascript:onPurchaseError(1)", AppHarness.shownPage(activity).getLastLoadedUrl());
        assertEquals(0, wrapperApp.getRequestCount());
    }

    @Test
    public void paidPurchaseIsPostedAndRedirectLoaded() throws Exception {
        // A relative redirectUrl is loaded against the wrapper app host, not the local server.
        wrapperApp.enqueue(new MockResponse().setBody("{\"redirectUrl\":\"/welcome\"}"));
        MainActivity activity = launchPostingToLocalServer();
        BillingClient.setPaysForTests(activity, true);
        AppHarness.page(activity).purchaseSubscription("gold", "/purchases");

        List<String> loads = AppHarness.loadsUntil(activity, "https://wrapperapp.example/welcome");
        assertTrue(loads.toString(), loads.contains("javascript:onPurchased()"));
        // The post URL is kept for later queryPurchases calls.
        assertEquals("/purchases", PreferenceStore.getString(activity, "purchase_post_url", null));
        RecordedRequest post = wrapperApp.takeRequest();
        assertEquals("/purchases", post.getPath());
        String purchases = postedPurchases(post);
        // A single-element JSON array whose purchase has productId gold.
        assertTrue(purchases, purchases.matches("purchases=\\[\\{.*\"productId\":\"gold\".*\\}\\]"));
    }

    @Test
    public void queryPurchasesPostsOwnedSubscription() throws Exception {
        wrapperApp.enqueue(new MockResponse().setBody("{}"));
        MainActivity activity = launchPostingToLocalServer();
        BillingClient.setPaysForTests(activity, true);
        // This separate client shares the per-install store, so both purchases become owned.
        BillingClient billing = BillingClient.newBuilder(activity).setListener((code, purchases) -> { }).build();
        billing.launchBillingFlow(activity, BillingFlowParams.newBuilder().a("gold").b(BillingClient.SkuType.SUBS).build());
        billing.launchBillingFlow(activity, BillingFlowParams.newBuilder().a("silver").b(BillingClient.SkuType.SUBS).build());
        // queryPurchases posts to this stored URL, since the page passes none.
        PreferenceStore.putString(activity, "purchase_post_url", "/renewals");

        AppHarness.page(activity).queryPurchases();
        RecordedRequest post = wrapperApp.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/renewals", post.getPath());
        assertTrue(postedPurchases(post).contains("\"productId\":\"gold\""));
        String queried = ShadowLog.getLogsForTag("BillingManager").toString();
        // Both owned subscriptions are logged; the post is checked only for gold.
        assertTrue(queried, queried.contains(", gold\"") && queried.contains(", silver\""));
    }

    @Test
    public void postRequestAnswersNullWithoutRedirectAndRetriesThreeTimes() throws Exception {
        final BlockingQueue<String> completed = new LinkedBlockingQueue<>();
        BillingManager.BillingListener listener = new BillingManager.BillingListener() {
            public void onBillingReady() { }
            public void onPurchasesQueried(int resultCode, List<Purchase> purchases) { }
            public void onPurchaseStarted(String postUrl) { }
            public void onPurchasesUpdatedResult(int resultCode, List<Purchase> purchases) { }
            public void onPurchaseCompleted(String postUrl) {
                completed.add(String.valueOf(postUrl));
            }
        };
        // A body without redirectUrl completes with null, recorded as the string "null".
        wrapperApp.enqueue(new MockResponse().setBody("{\"status\":\"ok\"}"));
        new PurchasePostRequest(clientToLocalServer(), "/purchases", "[]", listener).execute();
        assertEquals("null", completed.poll(10, TimeUnit.SECONDS));

        // Four disconnects: the first try plus three retries.
        for (int i = 0; i < 4; i++) {
            wrapperApp.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        }
        new PurchasePostRequest(clientToLocalServer(), "/purchases", "[]", listener).execute();
        assertEquals("null", completed.poll(20, TimeUnit.SECONDS));
        // 1 request from the first post plus 4 failed tries = 5.
        assertEquals(1 + 4, wrapperApp.getRequestCount());
        // Nothing more within 3 seconds: after giving up it completes exactly once.
        assertEquals(null, completed.poll(3, TimeUnit.SECONDS));
    }
}

package com.obnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.obnofen.android.fcm.FcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void deepLinksOpenTheirPageAndOthersTheRoot() {
        // A first launch keeps the link while the loading page waits for the token.
        ActivityController<MainActivity> controller = AppHarness.launch(new Intent().putExtra("url", "account/settings"));
        ShadowWebView page = AppHarness.shownPage(controller.get());
        // A relative url extra is resolved against the app root.
        assertEquals("https://app.example/account/settings", page.getLastLoadedUrl());

        // With the custom scheme, the host part becomes the path under the app root.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("eqs://offers")));
        assertEquals("https://app.example/offers", page.getLastLoadedUrl());

        // A link to any other host loads the root, not its path.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/offers")));
        assertEquals("https://app.example", page.getLastLoadedUrl());
    }

    @Test
    public void allowedHostsStayInWebViewWithHeadersOthersOpenBrowser() {
        MainActivity activity = AppHarness.launch();
        WebView webView = AppHarness.webView(activity);
        ShadowWebView page = shadowOf(webView);
        WebViewClient client = page.getWebViewClient();

        // True even for allowed hosts: the client loads them itself, adding the app headers.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.example/news"));
        assertEquals("https://app.example/news", page.getLastLoadedUrl());
        assertEquals("android", page.getLastAdditionalHttpHeaders().get("app-type"));
        // This payment host is kept in the WebView too.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.paypal.com/pay"));
        assertEquals("https://www.paypal.com/pay", page.getLastLoadedUrl());
        // Allowed hosts start no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other hosts are still overridden, but go to a VIEW intent while the WebView keeps its
        // page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        assertEquals("https://www.paypal.com/pay", page.getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/", browser.getDataString());

        // A link that no installed app opens leaves the app as it was.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent nothing resolves throws; returning normally
        // shows the client handles that.
        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-scheme://open"));
        assertEquals("https://www.paypal.com/pay", page.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsRefreshWhichLoadsAgainAndBackGoesBack() {
        MainActivity activity = AppHarness.launch();
        WebView webView = AppHarness.webView(activity);
        ShadowWebView page = shadowOf(webView);
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://app.example/news");

        View refresh = activity.findViewById(R.id.btn_refresh);
        assertEquals(View.GONE, refresh.getVisibility());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        page.getWebViewClient().onReceivedError(webView, -2, "offline", "https://app.example/news");
        assertEquals(View.VISIBLE, refresh.getVisibility());
        refresh.performClick();
        // Refresh loads the root, not the URL that failed.
        assertEquals("https://app.example", page.getLastLoadedUrl());

        // Two entries are needed so back has an earlier page to return to.
        page.pushEntryToHistory("https://app.example");
        page.pushEntryToHistory("https://app.example/news");
        // True means the key was consumed by going back in the WebView rather than leaving the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("https://app.example", webView.getUrl());
    }

    @Test
    public void cookiesAreStoredRestoredAfterOsUpdateAndClearedByTest() {
        MainActivity activity = AppHarness.launch();
        WebView webView = AppHarness.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        CookieManager cookies = CookieManager.getInstance();

        // Finishing a page saves the current cookies and the OS release.
        client.onPageFinished(webView, "https://app.example");
        assertEquals(cookies.getCookie("https://app.example"), PreferenceStore.getString(activity, "wrapper_cookies", null));
        assertEquals(Build.VERSION.RELEASE, PreferenceStore.getString(activity, "release_version", null));

        // The saved string holds '=' inside a value and a name with no value, so restoring must
        // split on ';' and keep each value whole.
        PreferenceStore.putString(activity, "wrapper_cookies", "sid=YWJj==; consent; theme=dark");
        // A stored release differing from Build.VERSION.RELEASE is what makes the next page start
        // restore the saved cookies.
        PreferenceStore.putString(activity, "release_version", "1");
        cookies.removeAllCookie();
        client.onPageStarted(webView, "https://app.example", null);
        String restored = cookies.getCookie("https://app.example");
        assertTrue(restored, restored.contains("sid=YWJj==") && restored.contains("theme=dark"));

        // Null lets the WebView handle the request itself; this scheme clears cookies, sets the
        // stored release to "0" and finishes the activity.
        assertNull(client.shouldInterceptRequest(webView, "eqs://oscookietest"));
        assertNull(cookies.getCookie("https://app.example"));
        assertEquals("0", PreferenceStore.getString(activity, "release_version", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installReferrerIsKeptAndReachesRunningActivity() {
        MainActivity activity = AppHarness.launch();
        // idle() below delivers the broadcast to the receiver registered for this action.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=ads", PreferenceStore.getString(activity, "referrer", null));
        // Both the stored value and the live page interface see the referrer.
        assertEquals("utm_source=ads", AppHarness.page(activity).getInstallReferrer());
        AppHarness.shownPage(activity).getWebViewClient().shouldOverrideUrlLoading(AppHarness.webView(activity), "https://app.example/next");
        // Later loads carry it as a header.
        assertEquals("utm_source=ads", AppHarness.shownPage(activity).getLastAdditionalHttpHeaders().get("install-referrer"));
    }

    @Test
    public void advertisingIdReachesCookiesAtNextLoadAndThePage() throws Exception {
        final MainActivity activity = AppHarness.launch();
        // The advertising id arrives from a background thread, so the test polls until it is
        // non-empty.
        AppHarness.waitFor(() -> !AppHarness.page(activity).getAdId().isEmpty());
        String adId = AppHarness.page(activity).getAdId();

        // Refresh reloads, which is when the id is written into cookies.
        activity.findViewById(R.id.btn_refresh).performClick();
        assertTrue(CookieManager.getInstance().getCookie("https://app.example").contains("advertisingId=\"" + adId + "\""));
    }

    @Test
    public void newPushTokenIsKeptAndLeavesLoadingPage() {
        // The looper is not run, so the token has not arrived and the loading page stays.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("https://app.example/loading", AppHarness.shownPage(activity).getLastLoadedUrl());
        // Back from the background, one receiver still waits for the token.
        controller.pause().stop().restart().start().resume();
        // Exactly one: coming back from the background must not register a second receiver.
        assertEquals(1, tokenReceivers());

        Robolectric.buildService(FcmListenerService.class, new Intent().putExtra("token", "push-token")).create().startCommand(0, 1);
        // idle() lets the activity act on the new token before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("push-token", PreferenceStore.getString(activity, "FCM_TOKEN", null));
        assertEquals("https://app.example", AppHarness.shownPage(activity).getLastLoadedUrl());
        assertEquals("push-token", AppHarness.shownPage(activity).getLastAdditionalHttpHeaders().get("firebase"));
        controller.pause().stop().destroy();
        // Destroying the activity unregisters the receiver.
        assertEquals(0, tokenReceivers());

        // A later launch gets a changed token from Firebase, which replaces the stored one.
        AppHarness.launch();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PreferenceStore.getString(activity, "FCM_TOKEN", null));
        assertTrue(CookieManager.getInstance().getCookie("https://app.example").contains("firebase=\"" + token + "\""));
    }

    private long tokenReceivers() {
        // Counts receivers registered anywhere in the application for the token action.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction(AppConstants.FCM_TOKEN_UPDATED_ACTION)).count();
    }

    @Test
    public void pushMessageIsLogged() {
        // The extra beyond from and body is expected in the log as a map.
        Intent message = new Intent().putExtra("from", "sender-1").putExtra("body", "Hello").putExtra("offer", "42");
        Robolectric.buildService(FcmListenerService.class, message).create().startCommand(0, 1);

        String log = ShadowLog.getLogsForTag("FcmListenerService").toString();
        assertTrue(log, log.contains("From: sender-1") && log.contains("{offer=42}") && log.contains("Body: Hello"));
    }

    @Test
    public void deniedPermissionWantingRationaleShowsDialog() {
        MainActivity activity = AppHarness.launch();
        // With a rationale wanted, a denial should explain by dialog instead of asking again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void recreationWithoutNewUrlRestoresWebView() {
        ActivityController<MainActivity> controller = AppHarness.launch(new Intent(Intent.ACTION_MAIN));
        shadowOf(AppHarness.webView(controller.get())).pushEntryToHistory("https://app.example/news");

        // recreate() hands over saved state; with no new URL the history is restored instead of a
        // page being loaded.
        controller.recreate();
        WebView restored = AppHarness.webView(controller.get());
        assertEquals("https://app.example/news", restored.getUrl());
        // Null headers show that no loadUrl call happened after recreation.
        assertNull(shadowOf(restored).getLastAdditionalHttpHeaders());
    }
}

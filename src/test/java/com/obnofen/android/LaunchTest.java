package com.obnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchShowsLoadingPageThenAppRootWithHeaders() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before launch must be gone once startup is done.
        notifications.notify(1, new Notification());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = AppHarness.shownPage(activity);
        assertEquals("https://app.example/loading", page.getLastLoadedUrl());
        assertEquals(0, shadowOf(notifications).size());

        // Running the looper delivers the token, which moves the page from loading to the root.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        // Read only after the looper ran, since the token is stored then.
        String token = PreferenceStore.getString(activity, "FCM_TOKEN", null);
        assertEquals("https://app.example", page.getLastLoadedUrl());
        Map<String, String> headers = page.getLastAdditionalHttpHeaders();
        assertEquals("android", headers.get("app-type"));
        assertEquals("1", headers.get("app-version"));
        assertEquals(token, headers.get("firebase"));
        String cookies = CookieManager.getInstance().getCookie("https://app.example");
        // Cookies mirror the headers: the app type in quotes, plus the token.
        assertTrue(cookies, cookies.contains("appType=\"android\"") && cookies.contains(token));
    }
}

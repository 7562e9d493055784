package com.obnofen.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as a device would, with Robolectric as its host: mvn test -Dtest=AppLauncher
 * [-Durl=...]. Prints what the WebView shows right after start and after the main looper has run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * Asserts nothing; it passes whenever the launch does not throw and only prints what it sees.
     */
    @Test
    public void launch() {
        // Sends Robolectric's Log output to the console next to the prints.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("url");
        // An empty -Durl counts as none, so the intent carries no data Uri.
        if (url != null && !url.isEmpty()) {
            intent.setData(Uri.parse(url));
        }
        // Unlike AppHarness.launch, the looper is not run yet, so the first print shows the state
        // before posted tasks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));
        print("after start", webView);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        print("after the main looper ran", webView);
    }

    private static void print(String when, ShadowWebView webView) {
        System.out.println("== " + when);
        System.out.println("url: " + webView.getLastLoadedUrl());
        System.out.println("headers: " + webView.getLastAdditionalHttpHeaders());
        System.out.println("cookies: " + CookieManager.getInstance().getCookie("https://app.example"));
    }
}

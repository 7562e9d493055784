package com.obnofen.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app the way the launcher does and reads what its WebView shows. */
final class AppHarness {
    /**
     * Static helpers only, so there is nothing to construct.
     */
    private AppHarness() {
    }

    /** MainActivity set up from the intent, after the Firebase token has arrived. */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // setup() leaves posted main-thread work queued; without this the activity still shows
        // what it shows before those tasks run.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        return controller;
    }

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.webView);
    }

    static ShadowWebView shownPage(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /** The "Android" object that the page calls. */
    static WebViewJSInterface page(MainActivity activity) {
        return (WebViewJSInterface) shownPage(activity).getJavascriptInterface("Android");
    }

    /**
     * Runs the main looper a task at a time until the condition holds, while background threads
     * do their part.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Capped at 20 seconds, so a condition that never holds fails the assert below instead of
        // hanging.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // The sleep gives background threads time to post their results between main-looper
            // tasks.
            Thread.sleep(20);
        }
        // Checked once more so that a condition met on the last pass still counts.
        assertTrue("condition not met in time", condition.call());
    }

    /** Each URL the WebView is given, in turn, until it is given the one named. */
    static List<String> loadsUntil(final MainActivity activity, final String url) throws Exception {
        final List<String> loads = new ArrayList<>();
        waitFor(() -> {
            String last = shownPage(activity).getLastLoadedUrl();
            // Records only changes of URL, so repeated polls of one page add it once; the same URL
            // loaded twice in a row also shows once.
            if (loads.isEmpty() || !loads.get(loads.size() - 1).equals(last)) {
                loads.add(last);
            }
            return url.equals(last);
        });
        return loads;
    }
}

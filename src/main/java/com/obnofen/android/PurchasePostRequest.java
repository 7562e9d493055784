/*
 * Sends a purchases string as a form POST to a path on a fixed https host and reports the outcome
 * through a BillingListener. On a network failure it logs, waits two seconds and sends again, up
 * to three retries, after which it reports null. On any HTTP response it tries to read a
 * redirectUrl field and reports it as an absolute URL, or null if it cannot be read. The listener
 * hears the result through onPurchaseCompleted, on OkHttp's callback thread.
 */
package com.obnofen.android;

import android.util.Log;

import com.obnofen.android.billing.BillingManager;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PurchasePostRequest {

    private final BillingManager.BillingListener listener;
    private final String tag = "PurchasePostUrlRequest";
    private final String url;
    private final String purchases;
    private final Logger logger;
    private final int maxRetries = 3;
    /**
     * Kept across the re-sends that execute makes, so the retry cap covers the whole object; it is
     * never reset.
     */
    private int retryCount = 0;
    /**
     * Guards retryCount, since failures are delivered on OkHttp's dispatcher thread.
     */
    private final Object lock;
    private OkHttpClient client;

    public PurchasePostRequest(OkHttpClient client, String url, String purchases, BillingManager.BillingListener listener) {
        this.url = url;
        this.purchases = purchases;
        this.client = client;
        this.listener = listener;
        this.logger = LoggerFactory.getLogger(tag);
        this.lock = new Object();
    }

    public void execute() {
        FormBody postBody = new FormBody.Builder()
                .add("purchases", purchases)
                .build();

        Request request = new Request.Builder()
                .url("https://wrapperapp.example" + url)
                .post(postBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                synchronized (lock) {
                    // Trace: failures one to three raise retryCount to 1, 2 and 3 and re-send; the
                    // fourth failure finds 3 and reports null, so at most four attempts are made.
                    if (retryCount < maxRetries) {
                        retryCount++;
                        logger.error(new JsonEventBuilder("queryPurchasesFailed_Retry")
                                .add("url", url)
                                .addInt("retryCount", retryCount)
                                .add("purchases", purchases)
                                .add("exception", e.getMessage())
                                .toJson()
                        );
                        try {
                            // The sleep holds lock on the callback thread, delaying the re-send by
                            // two seconds.
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            Log.e(tag, ex.getMessage());
                        }
                        execute();
                    } else {
                        // on failure, retry 3 times before finally displaying error
                        logger.error(new JsonEventBuilder("queryPurchasesFailed")
                                .add("url", url)
                                .add("purchases", purchases)
                                .add("exception", e.getMessage())
                                .toJson()
                        );
                        listener.onPurchaseCompleted(null);
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                logger.info(
                        new JsonEventBuilder("queryPurchasesResponse")
                                .add("url", url)
                                .add("purchases", purchases)
                                .toJson()
                );
                String redirectUrl = null;
                try {
                    // string() reads the whole body; if it throws, the finally block still reports
                    // the null redirectUrl.
                    String body = response.body().string();
                    JSONObject json = null;
                    try {
                        json = new JSONObject(body);
                        // A missing field or a non-JSON body throws JSONException, leaving
                        // redirectUrl null.
                        redirectUrl = json.getString("redirectUrl");
                        // Example: a value of /done becomes the fixed https host followed by
                        // /done.
                        redirectUrl = redirectUrl == null ? redirectUrl : "https://wrapperapp.example" + redirectUrl;
                    } catch (JSONException e) {
                        Log.e(tag, "cannot find json body");
                    }
                } finally {
                    // Reporting in finally lets the listener clear its in-progress flag even when
                    // parsing fails.
                    listener.onPurchaseCompleted(redirectUrl);
                }
            }
        });
    }
}

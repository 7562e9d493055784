package com.obnofen.android;

import cz.msebera.android.httpclient.Header;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {
    private static TagLogger log = new TagLogger(MainActivity.class);
    private WebView webView;
    private ProgressBar progressBar;
    private String uploadPath;
    private Button refreshButton;
    private WebViewJSInterface jsInterface;
    private boolean loadingPage;
    private String cookies;

    private final int takePhotoOption = 1;
    private final int libraryOption = 2;

    private ArrayList<String> whitelist = new ArrayList<String>();
    private Map<String,String> extraHeaders = new HashMap<String,String>();

    private BroadcastReceiver referrerReceiver;
    private BroadcastReceiver tokenReceiver;
    private Boolean trackingUpdated;

    // advertisingIDinfo
    private volatile int advertisingIdRetries = 0;
    private volatile Info advertisingIdInfo;

    private volatile boolean refreshPending = false;

    /**
     * Fills the headers sent with every in-app page load and writes the same values as cookies. It
     * runs again whenever refreshPending is set, so values that arrive late (referrer, advertising
     * id) reach the next load.
     */
    protected void prepareCookies() {
        extraHeaders.put("app-type", "android");
        extraHeaders.put("app-version", String.valueOf(AppUtils.getVersionCode(this)));
        extraHeaders.put("firebase", PreferenceStore.getString(MainActivity.this, "FCM_TOKEN",null));

        String referrer = PreferenceStore.getString(MainActivity.this, "referrer", null);
        if(referrer != null) {
            extraHeaders.put("install-referrer", referrer);
            // jsInterface must already exist here, so onCreate builds it before the first call to
            // this method.
            jsInterface.setInstallReferrer(referrer);
        }

        // set cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie("https://app.example", new HttpCookie("userAgent", System.getProperty("http.agent")).toString());
        cookieManager.setCookie("https://app.example", new HttpCookie("appType", "android").toString());
        cookieManager.setCookie("https://app.example", new HttpCookie("appVersion", String.valueOf(AppUtils.getVersionCode(this))).toString());
        // Until the token or referrer is stored, its cookie is empty.
        cookieManager.setCookie("https://app.example", new HttpCookie("firebase", PreferenceStore.getString(MainActivity.this, "FCM_TOKEN", "")).toString());
        cookieManager.setCookie("https://app.example", new HttpCookie("installReferrer", PreferenceStore.getString(MainActivity.this, "referrer", "")).toString());

        if (advertisingIdInfo != null) {
            cookieManager.setCookie("https://app.example", new HttpCookie("advertisingId", advertisingIdInfo.getId()).toString());
            if (advertisingIdInfo.isLimitAdTrackingEnabled()) {
                cookieManager.setCookie("https://app.example", new HttpCookie("limitAdTracking", "true").toString());
            }
        } else if (advertisingIdRetries < 10) {
            new AdvertisingIdTask().execute();
        }
        CookieSyncManager.getInstance().sync();
        // Cleared only after the cookies above are written. A background fetch that sets it again
        // later forces one more refresh on the next load.
        refreshPending = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // With no Firebase token yet, the loading page is shown first. The token-updated receiver
        // in onStart then clears this flag and loads the real target.
        loadingPage = PreferenceStore.getString(this, "FCM_TOKEN", null) == null;
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        jsInterface = new WebViewJSInterface(this, webView);

        AppEventsLogger.activateApp(getApplication());
        NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifMgr.cancelAll();

        // Runs before the settings and clients below are set up. prepareCookies needs jsInterface
        // from the line above.
        CookieSyncManager.createInstance(this);
        prepareCookies();

        trackingUpdated = PreferenceStore.getBoolean(this, "tracking_updated", false);
        refreshButton = findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTargetUrl();
            }
        });

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    log.error("FirebaseInstanceId", "getInstanceId failed:" + task.getException().getMessage());
                    return;
                }
                String firebaseToken = task.getResult().getToken();
                String preFirebaseToken = PreferenceStore.getString(MainActivity.this, "FCM_TOKEN", null);
                // Saved when it is new or differs from the stored one.
                if (firebaseToken != null && !firebaseToken.isEmpty() && !firebaseToken.equals(preFirebaseToken)) {
                    PreferenceStore.putString(MainActivity.this, "FCM_TOKEN",firebaseToken);
                    // Caught by the receiver registered in onStart, which rebuilds the headers and
                    // leaves the loading page.
                    getApplicationContext().sendBroadcast(new Intent(AppConstants.FCM_TOKEN_UPDATED_ACTION));
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = findViewById(R.id.progressBar);
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        restoreCookies();
        new AdvertisingIdTask().execute();

        // The app host is added after the constant domains. Any URL whose host is missing from
        // this list opens in the external browser.
        whitelist = new ArrayList<String>(Arrays.asList(AppConstants.ALLOWED_DOMAINS));
        whitelist.add(AppUtils.getHost("https://app.example"));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                refreshButton.setVisibility(View.GONE);
                log.info("WebWrapper", "onPageStarted : " + url);
                super.onPageStarted(webView, url, favicon);
                restoreCookies();
                showProgress();
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onPageFinished(WebView view, String url) {
                log.info("WebWrapper", "onPageFinished : " + url);
                hideProgress();
                // Remembered for TrackingTask, which sends it as the cookie header on its request.
                MainActivity.this.cookies = CookieManager.getInstance().getCookie("https://app.example");
                log.info("onPageFinished", "COOKIES: " + (MainActivity.this.cookies != null ? "present" : "none"));
                CookieSyncManager.getInstance().sync();
                MainActivity.this.storeCookies();
                // Tracking is retried after every page load until it succeeds once. Success is
                // kept in preferences as tracking_updated.
                if (!MainActivity.this.trackingUpdated) {
                    new TrackingTask().execute();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                refreshButton.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean whitelistResult = AppUtils.isHostAllowed(whitelist, url);
                log.info("WebWrapper", "whitelist ["+url+"]:" + whitelistResult);
                if(!whitelistResult) {
                    log.info("WebWrapper", "Opening external browser for "+url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        log.error("WebWrapper", "No app opens " + url);
                    }
                    // don't load the url in webview
                    return true;
                } else {
                    // Navigations that stay in the WebView are reloaded by hand so that
                    // extraHeaders go along. Returning false instead would load them without the
                    // headers.
                    if (refreshPending) {
                        prepareCookies();
                    }
                    view.loadUrl(url, extraHeaders);
                    return true;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest (final WebView view, String url) {
                // Clears all cookies and sets release_version to "0". The next restoreCookies then
                // sees a changed OS release and an empty cookie jar, so it runs the restore path.
                if(url.startsWith("eqs://oscookietest")) {
                    log.info("os update cookie test");

                    // remove all cookies and close the activity
                    cookieManager.removeAllCookie();
                    PreferenceStore.putString(MainActivity.this, "release_version", "0");
                    finish();
                }
                return null;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });

        webView.addJavascriptInterface(jsInterface, "Android");
        webView.clearCache(true);

        referrerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Bundle bundle = intent.getExtras();
                String referrer = null;
                if (bundle != null) {
                    referrer = bundle.getString(Intent.EXTRA_TEXT);
                }
                log.info("mReferrerReceiver", "Got referrer :" + referrer);
                // The referrer is not written to preferences here, because the platform receiver
                // has already stored it.
                if (referrer != null) {
                    extraHeaders.put("install-referrer", referrer);
                    jsInterface.setInstallReferrer(referrer);
                    if (!MainActivity.this.trackingUpdated) {
                        new TrackingTask().execute();
                    }

                }
            }
        };

        log.info("onCreate", "targetUrl :" + getTargetUrl(false));

        // After a recreation with no new URL, the WebView state restored in onRestoreInstanceState
        // is kept instead of reloading.
        if(savedInstanceState == null || this.getTargetUrl(false) != null) {
            // loads webview only if we have no saved state. or if the intent has some data
            loadTargetUrl();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // restores webview only if we dont have any saved data in the intent
        if(getTargetUrl(false) == null) {
            webView.restoreState(savedInstanceState);
        }
    }

    protected String getTargetUrl(boolean clearIntent) {
        String intentUrl = getIntent().getStringExtra("url");
        if (intentUrl != null) {
            intentUrl = "eqs://" + intentUrl;
        }

        Uri data = getIntent().getData();
        if (data != null) {
            intentUrl = data.toString();
        }

        if (clearIntent && intentUrl != null) {
            getIntent().setData(null);
            getIntent().putExtra("url", (String)null);
        }

        return intentUrl;
    }

    String getAdvertisingId() {
        return advertisingIdInfo != null ? advertisingIdInfo.getId() : "";
    }

    private void loadTargetUrl() {
        String targetUrl = getTargetUrl(!loadingPage);
        if (targetUrl != null && targetUrl.startsWith("eqs://")) {
            targetUrl = "https://app.example/" + targetUrl.substring("eqs://".length());
        }
        log.info("loadWebView", "loading targetUrl " + targetUrl);
        // While loadingPage is set, the target stays in the intent, so leaving the loading page
        // later loads it.
        loadUrl(loadingPage ? "https://app.example/loading" : targetUrl);
    }

    private void loadUrl(String url) {
        if (refreshPending) {
            prepareCookies();
        }
        // Null, empty or disallowed URLs fall back to the app root rather than being dropped.
        if (url == null || url.isEmpty() || !AppUtils.isHostAllowed(whitelist, url)) {
            log.info("loadUrl loading default instead of [" + url + "]");
            webView.loadUrl("https://app.example", extraHeaders);
        } else {
            log.info("loadUrl loading [" + url + "]");
            webView.loadUrl(url, extraHeaders);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.info("onStart", "targetUrl: " + getTargetUrl(false));
        try {
            // Registered on each start and unregistered in onStop. The catch covers a second
            // registration of the same receiver.
            registerReceiver(referrerReceiver, new IntentFilter(AppConstants.INSTALL_REFERRER_ACTION, "text/plain"));
        } catch(Exception e) { }
        try {
            // Each start replaces the receiver of the start before. The last one stays registered
            // while the app is in the background, until onDestroy unregisters it.
            if (tokenReceiver != null) {
                unregisterReceiver(tokenReceiver);
            }
            registerReceiver(tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    log.info("EVENTS", "TOKEN UPDATED");
                    prepareCookies();

                    // We now have the Firebase token; if the loading page was shown,
                    // load the app
                    if (loadingPage) {
                        loadingPage = false;
                        loadTargetUrl();
                    }
                }
            }, new IntentFilter(AppConstants.FCM_TOKEN_UPDATED_ACTION));
        } catch(Exception e) { }

        // onResume checks the same thing, but the first call takes the URL out of the intent, so
        // the second finds nothing.
        if(getTargetUrl(false) != null) {
            loadTargetUrl();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        log.info("onStop", "unregistering receivier");
        unregisterReceiver(referrerReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.info("onResume");

        if(getTargetUrl(false) != null) {
            loadTargetUrl();
        }

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.info("onPause");
        CookieSyncManager.getInstance().stopSync();

    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        if(intent.getExtras() != null) {
            log.info(intent.getExtras().toString());
        }
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        setIntent(intent);
        if(this.getTargetUrl(false) != null) {
            loadTargetUrl();
        }
    }

    private void showProgress() {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(tokenReceiver);
        hideProgress();
        storeCookies();
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    // Workaround for android update cookie loss bug
    protected void restoreCookies() {
        log.info("restoreCookies");
        String previousReleaseVersion = PreferenceStore.getString(MainActivity.this, "release_version", "");
        if (!previousReleaseVersion.isEmpty() && !previousReleaseVersion.equals(Build.VERSION.RELEASE)) {
            log.info("OS update detected.");
            String url = "https://app.example";
            CookieManager cookieManager = CookieManager.getInstance();
            String previousCookies = cookieManager.getCookie(url);
            if(previousCookies == null || previousCookies.isEmpty()) {
                log.info("os update trashed cookies. restoring.");

                String wrapperCookies = PreferenceStore.getString(MainActivity.this, "wrapper_cookies","");
                if (!wrapperCookies.isEmpty()) {
                    log.info("setting cookies");
                    String[] cookieList = wrapperCookies.split(";");

                    for(String cookie : cookieList) {
                        // A cookie with no "=" is set back as it is. A value that itself contains
                        // "=" is kept whole.
                        String cookieParts[] = cookie.split("=", 2);

                        // this little trick removes stray whitespaces from the key.
                        // a typical pitfall because most cookies are formatted as "key=value;key=value"
                        String cookieString = cookieParts.length > 1 ? cookieParts[0].trim() + "=" + cookieParts[1].trim() : cookie.trim();
                        log.info("setting cookie: " + cookieParts[0].trim());
                        cookieManager.setCookie(url, cookieString);
                    }
                    CookieSyncManager.getInstance().sync();
                }
            }
        }
    }

    protected void storeCookies() {
        String cookies = CookieManager.getInstance().getCookie("https://app.example");
        // This compares references, so it is nearly always true. Cookies and the OS release are
        // therefore saved on every page finish.
        if(cookies != PreferenceStore.getString(MainActivity.this, "wrapper_cookies",null)) {
            log.info("storeCookies");
            PreferenceStore.putString(MainActivity.this, "wrapper_cookies", cookies );
            PreferenceStore.putString(MainActivity.this, "release_version", Build.VERSION.RELEASE );
            getApplicationContext().sendBroadcast(new Intent(AppConstants.COOKIES_UPDATED_ACTION));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void showPhotoChooser(String path){
        log.info("launching chooser");
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Photo");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals("Take Photo")) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to a fixed file name, so every new photo replaces the last
                    // one. onActivityResult finds the file by this same name.
                    File output = new File(Environment.getExternalStorageDirectory(), "eqs_image.jpg");
                    Uri photoURI = FileProvider.getUriForFile(MainActivity.this,
                            "com.obnofen.android.provider",
                            output);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, takePhotoOption);
                } else if (items[which].equals("Choose from Library")) {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(
                            Intent.createChooser(intent, "Select File"),
                            libraryOption);
                } else if (items[which].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        uploadPath = path;
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        log.info("got photo chooser result");
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            File output = null;
            switch (requestCode) {
                case takePhotoOption:
                    String storageState = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                        File sdCard = Environment.getExternalStorageDirectory();

                        // listFiles returns null when the directory cannot be read; then no photo
                        // is found.
                        File[] files = sdCard.listFiles();
                        if (files == null) {
                            break;
                        }
                        for (File file : files) {
                            if (file.getName().equals("eqs_image.jpg")) {
                                output = file;
                                break;
                            }
                        }
                    }
                    break;
                case libraryOption:
                    final int requestPermissionID = 101;
                    // Without the permission this only asks for it. The picked image is dropped,
                    // and the user must pick again after granting it.
                    int permissionCheck = android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        android.support.v4.app.ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestPermissionID);
                    } else {
                        Uri photoUri = data.getData();
                        String path = AppUtils.getFilePath(this,photoUri);
                        if (path != null) {
                            output = new File(path);
                        }
                    }
                    break;
            }
            if (output != null) {
                try {
                    RequestParams params = new RequestParams();
                    params.put("image", output);
                    String cookies = CookieManager.getInstance().getCookie("https://app.example");
                    AsyncHttpClient client = new AsyncHttpClient();
                    // 70000 ms, both to connect and for the response.
                    client.setTimeout(70000);
                    client.addHeader("Cookie", cookies);
                    // uploadPath is set by showPhotoChooser and is joined onto the app host
                    // without a separator. It should therefore start with "/".
                    client.post("https://app.example" + uploadPath, params, new AsyncHttpResponseHandler(){
                        @Override
                        public void onStart() {
                            webView.loadUrl("javascript:onImageBeginUpload()");
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                            webView.loadUrl("javascript:onImageFinishUpload()");
                            log.info("success");
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            webView.loadUrl("javascript:onImageFinishUpload()");
                            log.error("failure");
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            super.onProgress(bytesWritten, totalSize);
                            // Percent from 0 to 100, for example 512 of 2048 bytes gives 25. If
                            // totalSize is 0, the quotient is not finite.
                            long progress = Math.round(((double) bytesWritten / totalSize) * 100.0);
                            webView.loadUrl("javascript:onProgress("+progress+")");
                        }
                    });
                } catch (IOException e) {
                    log.error(e.toString());
                }
            } else {
                log.error("did not get a bitmap");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        jsInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            // 101 matches requestPermissionID in onActivityResult.
            case 101:
                for (int i = 0; i<grantResults.length; i++) {
                    if (grantResults[i]!=PackageManager.PERMISSION_GRANTED) {
                        if (shouldShowRequestPermissionRationale(permissions[i])) {
                            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).setMessage("Application needs permissions to work properly").setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).create();
                            alertDialog.show();
                        }
                    }
                }
                break;
        }
    }

    private class TrackingTask extends AsyncTask<String, Integer, String> {

        protected String updateTracking(String... params) {
            InputStream is = null;
            // Runs only once both the page cookies and the install referrer are known. Otherwise
            // nothing happens and the task is tried again on a later trigger.
            if (MainActivity.this.cookies != null && MainActivity.this.extraHeaders.containsKey("install-referrer")) {
                log.info("updateTracking", "UPDATING TRACKING");
                try {
                    URL url = new URL("https://app.example");
                    URLConnection urlConnection = url.openConnection();
                    for(Map.Entry<String, String> pair : MainActivity.this.extraHeaders.entrySet()) {
                        urlConnection.addRequestProperty(pair.getKey(), pair.getValue());
                    }
                    urlConnection.addRequestProperty("cookie", MainActivity.this.cookies);

                    is = urlConnection.getInputStream();
                    // Reading one byte is enough to send the request. The response body is not
                    // used.
                    is.read();
                    MainActivity.this.trackingUpdated = true;
                    PreferenceStore.putBoolean(MainActivity.this, "tracking_updated",true);
                } catch (IOException e) {
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) { }
                    }
                }
            }
            return null;
        }

        @Override
        protected String doInBackground(String... params) {
            return updateTracking(params);
        }
    }

    /**
     * Fetches the advertising id in the background.
     */
    private class AdvertisingIdTask extends AsyncTask<String, Integer, String> {
        /**
         * get the advertisingdId asynchronously
         * @return always null
         */
        protected String fetchAdvertisingId(String... params) {
            if (MainActivity.this.advertisingIdInfo == null && MainActivity.this.advertisingIdRetries < 10) {
                MainActivity.this.advertisingIdRetries ++;
                try {
                    Info info = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this);
                    // The != "" check compares references, so any id returned here is accepted.
                    if( info.getId() != "" ) {
                        MainActivity.this.advertisingIdInfo = info;
                        // The id only takes effect at the next prepareCookies call, which happens
                        // on the next load that checks refreshPending.
                        MainActivity.this.refreshPending = true;
                    }
                } catch(Exception e) {}
            }
            return null;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchAdvertisingId(params);
        }
    }
}

package com.obnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PageInterfaceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void userEmailIsFirstGoogleAccount() {
        WebViewJSInterface page = AppHarness.page(AppHarness.launch());
        // No Google account gives null.
        assertNull(page.getUserEmail());

        shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.example"));
        // The account added first is skipped; only the com.google account type counts.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        assertEquals("me@gmail.com", page.getUserEmail());
    }

    @Test
    public void numberNeedsPhoneStatePermission() {
        MainActivity activity = AppHarness.launch();
        WebViewJSInterface page = AppHarness.page(activity);
        // Without the permission the number is null and the permission is requested.
        assertNull(page.getNumber());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
        // Once granted, the number is read straight from the telephony service.
        assertEquals("+15550100", page.getNumber());

        // The grant is handed on to the page's interface, which reads the number again.
        activity.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // 3 = the call before the grant, the call after it, and the reread that the permission
        // result triggers.
        assertEquals(3, ShadowLog.getLogsForTag("WebViewJSInterface").stream()
                .filter(item -> item.msg.equals("getNumber in webwrapper")).count());
    }

    @Test
    public void takenPhotoIsUploadedAndPageHearsBeginAndFinish() throws Exception {
        MainActivity activity = AppHarness.launch();
        AppHarness.page(activity).choosePhoto("/profile/photo");
        // No chooser is shown while storage is not granted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The chooser opens once storage is granted, and nothing else is asked for.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The last request is still storage, so the grant led to no request for another
        // permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Item 0 takes a photo with the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File storage = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage that can't be listed holds no photo to upload.
        assertTrue(!storage.exists() || storage.delete());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // With nothing in storage, no bitmap is read and nothing is uploaded.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").toString().contains("did not get a bitmap"));
        storage.mkdirs();
        // A file of this name in external storage is what the activity reads once the camera
        // returns.
        try (FileOutputStream photo = new FileOutputStream(new File(storage, "eqs_image.jpg"))) {
            photo.write(new byte[]{1, 2, 3});
        }

        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The upload runs off the main thread, so page calls are collected until the finish call;
        // the begin call must be among them.
        List<String> pageCalls = AppHarness.loadsUntil(activity, "javascript:onImageFinishUpload()");
        assertTrue(pageCalls.toString(), pageCalls.contains("javascript:onImageBeginUpload()"));
    }

    @Test
    public void eventsAndLogsReachTheirLoggers() {
        WebViewJSInterface page = AppHarness.page(AppHarness.launch());
        page.logFirebaseEvent("signup", "plan=gold");
        page.logFacebookEvent("view", "item=7");
        page.logInfo("page says hi");

        // Each event's data string is put under the key DATA in a Bundle.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").toString().contains("signup Bundle[{DATA=plan=gold}]"));
        assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").toString().contains("view Bundle[{DATA=item=7}]"));
        assertTrue(ShadowLog.getLogsForTag("WebViewJSInterface").toString().contains("page says hi"));
    }
}

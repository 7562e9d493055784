/*
 * Static, stateless helpers for parsing a URL's host, checking it against allowed domains, reading
 * the app's version code, and resolving a content Uri to a file path through the content resolver.
 */
package com.obnofen.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class AppUtils {
    /**
     * Gives null, not the empty string, when the URL parses but has no host, such as a relative
     * path; the empty string comes only from a parse failure or a null URL.
     */
    public static String getHost(String url) {
        try {
            return new URI(url).getHost();
        } catch (Exception e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        String packageName = context.getPackageName();
        int versionCode = -1;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is treated as fatal, so the -1 default is never actually
            // returned.
            throw new RuntimeException("Could not get package name: " + e);
        }
        return versionCode;
    }


    /**
     * Matches on a dot boundary and is case-sensitive: with domain example.com, host a.example.com
     * passes but badexample.com does not; a URL without a host or one that fails to parse gives
     * false.
     */
    public static boolean isHostAllowed(ArrayList<String> allowedDomains, String url) {
        try {
            String host = new URI(url).getHost();
            if (host == null) return false;
            for (String domain : allowedDomains) {
                // the domain itself or one of its subdomains
                if (host.equals(domain) || host.endsWith("." + domain)) {
                    return true;
                }
            }
        } catch (URISyntaxException e) {
        }
        return false;
    }

    /**
     * Reads the _data column of the first row for the given content Uri.
     *
     * @param context The context.
     * @param uri The Uri to query.
     */
    public static String getFilePath(Context context, Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String filePath = null;
        try {
            // An empty result leaves filePath null, so callers get null when the Uri has no rows.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                filePath = cursor.getString(columnIndex);
            }
        } finally {
            cursor.close();
        }
        return filePath;
    }
}

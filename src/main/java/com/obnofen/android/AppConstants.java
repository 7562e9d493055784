/*
 * Holds shared broadcast action names, each built from the package name plus a suffix, and the
 * list of domain suffixes used for host allow-list checks.
 */
package com.obnofen.android;

public class AppConstants {
    public static final String INSTALL_REFERRER_ACTION = AppConstants.class.getPackage().getName() + "/INSTALL_REFERRER";
    public static final String FCM_TOKEN_UPDATED_ACTION = AppConstants.class.getPackage().getName() + "/FCM_TOKEN_UPDATED";
    public static final String COOKIES_UPDATED_ACTION = AppConstants.class.getPackage().getName() + "/COOKIES_UPDATED";

    public static final String[] ALLOWED_DOMAINS = {"facebook.com", "paypal.com", "spreedly.com", "wrapperapp.example"};
}

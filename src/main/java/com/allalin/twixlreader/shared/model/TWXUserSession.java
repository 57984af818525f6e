/*
 * Holds the signed-in user as static state shared by every caller in the process. The password is
 * stored separately through TWXKeychain.
 */
package com.allalin.twixlreader.shared.model;

import android.content.Context;

import com.allalin.twixlreader.shared.keychain.TWXKeychain;

public final class TWXUserSession {

    static String kTwixlUserSessionService = "kTwixlUserSessionService";

    public static int userType;
    public static TWXUser user;
    public static String fullName;
    public static String adminApiKey;

    public static boolean canAccessCustomerApps() {
        // True for user type 1, or for any user whose lower-cased username ends in a fixed email
        // domain.
        return userType == 1 || (user != null && user.username.toLowerCase().endsWith("@vendor.example"));
    }

    public static boolean isLoggedIn() {
        return user != null;
    }

    public static String passwordForUsername(final String username, final Context context) {
        return TWXKeychain.passwordForUsername(username, context);
    }

    /**
     * Requires user to be set; stores its password under its username.
     */
    public static void saveSession(Context context) {
        TWXKeychain.setPassword(user.getPassword(), user.getUsername(), context);
    }

    /**
     * Clears only the in-memory fields and leaves the stored password in place.
     */
    public static void reset(Context context) {
        user = null;
        fullName = null;
        adminApiKey = null;
        userType = 0;
    }
}

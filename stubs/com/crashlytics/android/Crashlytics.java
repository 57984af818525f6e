// Stand-in for com.crashlytics.android.Crashlytics: a small working replacement of the members this app
// calls, written from the app's calls; not the vendor's code. There is no crash-report service here, so
// keys and log lines go nowhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public Crashlytics() {
    }

    public static void setString(String key, String value) {
    }

    public static void log(String msg) {
    }
}

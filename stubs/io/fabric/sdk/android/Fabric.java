// Stand-in for Fabric's io.fabric.sdk.android.Fabric: a small working replacement of the members this app
// calls, written from the app's calls; not the vendor's code. It reports nothing anywhere; it only
// remembers that it was initialised.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}

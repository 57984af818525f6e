package com.allalin.twixlreader.views.detail.article.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class TWXDeviceUtil {

    /** True if the device has a GPS receiver. */
    public static boolean hasGPSSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }
}

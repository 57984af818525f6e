package com.squareup.picasso;

import android.content.Context;

/**
 * In Picasso's package to reach its package-private memory cache.
 */
public final class TWXPicassoTools {

    private TWXPicassoTools() {
    }

    /** Empties Picasso's memory cache. */
    public static void clearCache(Context context) {
        Picasso.with(context).cache.clear();
    }
}

/*
 * Applies a color filter to a drawable: MULTIPLY multiplies the existing pixels by the tint and
 * keeps their shading, while SRC_IN paints the tint only where the drawable is opaque; the
 * progress variant uses the same SRC_IN filter.
 */
package com.allalin.twixlreader.shared.kits;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class TWXDrawableKit {
    private TWXDrawableKit () { }

    public static void setTintColor (Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
    }

    public static void setTintColorSrcIn (Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    public static void setProgressTintColor (Drawable drawable, int color) {
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }
}

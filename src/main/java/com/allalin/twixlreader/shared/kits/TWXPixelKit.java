package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public final class TWXPixelKit {

    /**
     * Screen density, read once per process. 0 means not read yet.
     */
    private static float density = 0;

    private TWXPixelKit() { }

    /**
     * dp to pixels, rounded, e.g. 10 dp at density 1.5 gives 15 px.
     */
    public static int scaledPixel(int dp, Context context) {
        float scale = getDensity(context);
        return Math.round(dp * scale);
    }

    public static int scaledPixel(float dp, Context context) {
        float scale = getDensity(context);
        return Math.round(dp * scale);
    }

    public static void setScaledMargins(ViewGroup.MarginLayoutParams layoutParams, float left, float top, float right, float bottom, Context context) {
        layoutParams.setMargins(scaledPixel(left, context), scaledPixel(top, context), scaledPixel(right, context), scaledPixel(bottom, context));
    }

    public static void setScaledPadding(View itemView, float left, float top, float right, float bottom, Context context) {
        itemView.setPadding(scaledPixel(left, context), scaledPixel(top, context), scaledPixel(right, context), scaledPixel(bottom, context));
    }

    /**
     * Pixels to dp, the inverse of scaledPixel, e.g. 15 px at density 1.5 gives 10.
     */
    public static int deviceToScaledPixel(float px, Context context) {
        float scale = getDensity(context);
        return Math.round(px / scale);
    }

    public static RelativeLayout.LayoutParams layoutWithScaledSize(float width, float height, Context context) {
        return new RelativeLayout.LayoutParams(scaledPixel(width, context), scaledPixel(height, context));
    }

    /**
     * @return A float value to represent the logic density of the display.
     * This is the scaling factor for the Density Independent Pixel (dp) unit,
     * where one DIP is one pixel on an approximately 160 dpi screen
     * (for example a 240x320, 1.5"x2" screen), providing the baseline of the system's display.
     * Thus on a 160dpi screen this density value will be 1; on a 120 dpi screen it
     * would be .75; etc.
     */
    public static float getDensity(Context context) {

        // Once cached, a later density change is not picked up.
        if (density == 0) {
            density = context.getResources().getDisplayMetrics().density;
        }

        return density;
    }

    /**
     * The configuration holds whole dp. The value is returned as a float.
     */
    public static float getSmallestWidthDp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp;
    }
}

/*
 * Turns CSS-like colour strings into Android colour ints, judges lightness by luminance, makes
 * random opaque colours, and applies a colour plus opacity to a view's background or text.
 */
package com.allalin.twixlreader.shared.kits;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Random;

public final class TWXColorKit {

    private TWXColorKit() {
    }

    /**
     * Null or empty input returns 0, which is transparent black, and so does any string
     * Color.parseColor rejects. For example "ffffff" becomes "#ffffff".
     */
    public static int parseColor(String color) {
        int result = 0;
        if (!TextUtils.isEmpty(color)) {
            //allow for passing strings like 'ffffff' or '000'
            if (!color.startsWith("#")) color = "#" + color;

            // A bare "0" or "#0" is treated as white.
            if (color.equals("#0")) color = "#FFFFFF";

            try {
                result = Color.parseColor(color);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static String parseCleanColor(String color) {
        String res;

        // Removes every '#', not only a leading one. A null argument throws.
        res = color.replace("#", "");

        return res;
    }

    public static boolean colorIsLight(int color) {
        // Uses luma weights. Pure red (255,0,0) gives darkness 1 - 0.299 = 0.701, so it is not
        // light; white gives 0, so it is light.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return true;
        } else {
            return false;
        }
    }

    public static int randomColor() {
        int color;
        Random rnd = new Random();
        color = Color.argb(0xff, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        return color;
    }

    public static void setBackgroundColor(View view, String cssColor, double opacity) {
        int color = parseColor(cssColor);
        view.setBackgroundColor(color);

        if (!TextUtils.isEmpty(cssColor)) {
            // The cast truncates, so opacity 0.5 gives alpha 127.
            int alpha = (int) (255 * opacity);//alpha between 0 and 255
            // The alpha goes on the background drawable that setBackgroundColor just installed, so
            // the view's children keep full opacity.
            view.getBackground().setAlpha(alpha);
        } else {
            // With no colour given, the colour is 0 but the alpha is forced to fully opaque.
            view.getBackground().setAlpha(255);
        }
    }

    public static void setTextColor(TextView view, String cssColor, double opacity) {
        int color = parseColor(cssColor);
        view.setTextColor(color);

        if (!TextUtils.isEmpty(cssColor)) {
            float alpha = (float) opacity;
            // This is view-level alpha, so it fades the whole TextView, not only the text colour.
            view.setAlpha(alpha);//alpha float [0-1]
        } else {
            view.setAlpha((float) 1);
        }
    }
}

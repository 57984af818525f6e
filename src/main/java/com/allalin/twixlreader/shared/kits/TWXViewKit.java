package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.allalin.twixlreader.shared.core.TWXLogger;

public final class TWXViewKit {

    private TWXViewKit() {
    }

    /**
     * Builds a one-line description of the form "<label: w=…: h=…: topMargin=…: rightMargin=…:
     * bottomMargin=…: leftMargin=…>". Every value is first passed through
     * TWXPixelKit.deviceToScaledPixel.
     */
    public static String getLayoutParamsAsString(ViewGroup.MarginLayoutParams marginLayoutParams, String label, Context context) {
        String output = ("<" + label
                        + ": w=" + TWXPixelKit.deviceToScaledPixel(marginLayoutParams.width, context)
                        + ": h=" + TWXPixelKit.deviceToScaledPixel(marginLayoutParams.height, context)
                        + ": topMargin=" + TWXPixelKit.deviceToScaledPixel(marginLayoutParams.topMargin, context)
                        + ": rightMargin=" + TWXPixelKit.deviceToScaledPixel(marginLayoutParams.rightMargin, context)
                        + ": bottomMargin=" + TWXPixelKit.deviceToScaledPixel(marginLayoutParams.bottomMargin, context)
                        + ": leftMargin=" + TWXPixelKit.deviceToScaledPixel(marginLayoutParams.leftMargin, context) + ">"
        );
        return output;
    }

    /**
     * Logs the layout description at debug level. A null or empty prefix is omitted; otherwise the
     * line starts with "prefix = ".
     */
    public static void logLayoutParams(ViewGroup.MarginLayoutParams marginLayoutParams, String label, String prefix, Context context) {
        String output = "";
        if (!TextUtils.isEmpty(prefix)) {
            output += prefix + " = ";
        }
        TWXLogger.debug(output + TWXViewKit.getLayoutParamsAsString(marginLayoutParams, label, context));
    }

    /**
     * Applies the tint color to the button for both checked and unchecked states.
     * The setButtonTintList(ColorStateList) method was added in API level 21, so nothing is done on older API levels.
     *
     * @param checkBox  CheckBox object where you want to set the tint color.
     * @param mainColor Color to be used.
     */
    public static void setButtonTintColor(CompoundButton checkBox, int mainColor) {
        // "> 20" means API 21 (Lollipop) and later, the level at which setButtonTintList exists.
        if (Build.VERSION.SDK_INT > 20) {
            // A negated attribute matches any state that is not checked. Between the two entries,
            // every state is covered.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},  // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };
            // Both states get the same color, so the tint stays the same when the button is
            // toggled. Colors pair with states by index.
            int[] colors = new int[]{
                    mainColor,
                    mainColor
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            checkBox.setButtonTintList(colorStateList);
        }
    }
}

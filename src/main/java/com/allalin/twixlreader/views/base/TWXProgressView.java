/*
 * A ProgressBar whose three constructors all run the same setup: a range of 0 to 100, a fixed
 * background color, and the app tint color on the bar. setBarTintColor can be called later to
 * recolor it; it uses a tint list on newer API levels and tints the layered drawable directly on
 * older ones.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDrawableKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

public final class TWXProgressView extends ProgressBar {

    public TWXProgressView(Context context) {
        super(context);
        init(context);
    }

    public TWXProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TWXProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        // Progress values become percentages; for example setProgress(45) fills 45 of 100.
        setMax(100);
        setBackgroundColor(TWXColorKit.parseColor("EEEEEE"));
        int tintColor = TWXReaderSettings.appTintColor(context);
        setBarTintColor(tintColor);
    }

    public void setBarTintColor(int tintColor) {
        // SDK_INT above 20 means API 21 or later, where setProgressTintList exists; older versions
        // need the drawable tinted by hand.
        if (Build.VERSION.SDK_INT > 20) {
            setProgressTintList(ColorStateList.valueOf(tintColor));
        } else {
            // The cast throws ClassCastException if the style's progress drawable is not a
            // LayerDrawable; a null drawable skips tinting.
            LayerDrawable drawable = (LayerDrawable) getProgressDrawable();
            if (drawable != null) {
                TWXDrawableKit.setProgressTintColor(drawable, tintColor);
            }
        }
    }

}

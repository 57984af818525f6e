/*
 * Turns TWXLabel into a red badge of upper-case white text with 4-unit scaled padding on every
 * side. It is visible only when the debug kit reports debug mode at construction.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.allalin.twixlreader.shared.kits.TWXDebugKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;

public class TWXDebugLabel extends TWXLabel {

    public TWXDebugLabel(Context context, String text) {
        super(context, text);
        // Overrides the text the parent constructor set; toUpperCase uses the default locale, and
        // a null text throws a NullPointerException here.
        setText(text.toUpperCase());
        setBackgroundColor(Color.RED);
        setTextSize(TWXFontKit.kDefaultFontSize);
        setTextColor(Color.WHITE);
        TWXPixelKit.setScaledPadding(this, 4f, 4f, 4f, 4f, context);
        if (TWXDebugKit.isDebugMode()) {
            setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the hidden label still takes up its space in the
            // layout.
            setVisibility(View.INVISIBLE);
        }
    }

}

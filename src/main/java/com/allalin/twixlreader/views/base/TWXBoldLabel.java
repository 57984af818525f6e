/*
 * Builds a TextView showing the given text in black, at the shared default font size and with the
 * bold base style from the font kit.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.allalin.twixlreader.shared.kits.TWXFontKit;

public class TWXBoldLabel extends TextView {

    public TWXBoldLabel(Context context, String text) {
        super(context);
        setText(text);
        setTextSize(TWXFontKit.kDefaultFontSize);
        setTextColor(Color.BLACK);
        // A null typeface combined with a style makes the platform use its default family in that
        // style.
        setTypeface(null, TWXFontKit.boldBaseFontTypeFace());
    }

}

/*
 * Builds a TextView with the base typeface and default font size; the debug label extends it and
 * overrides its styling.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.allalin.twixlreader.shared.kits.TWXFontKit;

public class TWXLabel extends TextView {

    public TWXLabel(Context context, String text) {
        super(context);
        setText(text);
        setTextSize(TWXFontKit.kDefaultFontSize);
        setTypeface(null, TWXFontKit.baseFontTypeFace());
        // Overlong text is shortened with an ellipsis in the middle, so both its start and its end
        // stay visible.
        setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

}

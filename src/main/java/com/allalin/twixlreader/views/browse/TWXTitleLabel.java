/*
 * A TextView preset with the kit's default font size and base typeface style, used for titles.
 */
package com.allalin.twixlreader.views.browse;

import android.content.Context;
import android.widget.TextView;

import com.allalin.twixlreader.shared.kits.TWXFontKit;

public final class TWXTitleLabel extends TextView {

    public TWXTitleLabel(Context context) {

        super(context);

        this.setTextSize(TWXFontKit.kDefaultFontSize);
        this.setTypeface(null, TWXFontKit.baseFontTypeFace());
    }
}

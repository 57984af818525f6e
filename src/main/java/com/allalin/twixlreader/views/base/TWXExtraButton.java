/*
 * Creates a fixed-size button whose text color and rounded background follow a launch-screen text
 * style. The light style gets white text on the light rounded drawable, and any other value gets
 * black text on the dark variant. A resource-id constructor translates the label and delegates to
 * the string constructor.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.widget.Button;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;

public class TWXExtraButton extends Button {

    public TWXExtraButton(Context context, @StringRes int labelId, String launchScreenTextStyle) {
        this(context, TWXTranslationKit.translate(context, labelId), launchScreenTextStyle);
    }

    public TWXExtraButton(Context context, String label, String launchScreenTextStyle) {
        super(context);
        setText(label);
        // equals is called on the style itself, so a null style throws; only an exact match with
        // the light constant selects white, and every other value falls through to black.
        if (launchScreenTextStyle.equals(TWXAppConstants.kTextStyleLight)) {
            setTextColor(Color.WHITE);
            setBackgroundResource(R.drawable.rounded_corners);
        } else {
            setTextColor(Color.BLACK);
            setBackgroundResource(R.drawable.rounded_corners_dark);
        }
        // Uses the title font size constant instead of the default size that the other buttons in
        // this package use.
        setTextSize(TWXFontKit.kDefaultTitleFontSize);
        setWidth(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonWidth, context));
        setHeight(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonHeight, context));
    }

}

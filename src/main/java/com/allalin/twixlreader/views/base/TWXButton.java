/*
 * Creates bold text buttons tinted with the app color, sized from the app's button constants and
 * drawn with no background. The resource-id constructor translates the label and delegates to the
 * string constructor, so both paths share one setup.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Button;

import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

public class TWXButton extends Button {

    public TWXButton(Context context, @StringRes int labelId) {
        this(context, TWXTranslationKit.translate(context, labelId));
    }

    public TWXButton(Context context, String label) {
        super(context);
        setText(label);
        // The tint is read from reader settings once at construction; a later change in settings
        // does not recolor an existing button.
        setTextColor(TWXReaderSettings.appTintColor(context));
        setTextSize(TWXFontKit.kDefaultFontSize);
        setTypeface(null, TWXFontKit.boldBaseFontTypeFace());
        // Width and height constants are converted to device pixels by the pixel kit, so the
        // button keeps the same physical size across screen densities.
        setWidth(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonWidth, context));
        setHeight(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonHeight, context));
        // Resource id 0 removes the background drawable, so only the tinted text is visible.
        setBackgroundResource(0);
    }

}

/*
 * A bold, app-tinted purchase button of the standard scaled button height with no background
 * drawable, labelled from either a string resource or a plain string.
 */
package com.allalin.twixlreader.views.paywall;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Button;

import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

public class TWXPurchaseButton extends Button {

    /**
     * Translates the resource id first and then delegates, so both constructors style the button
     * identically.
     */
    public TWXPurchaseButton(Context context, @StringRes int label__id){
        this(context, TWXTranslationKit.translate(context, label__id));
    }

    public TWXPurchaseButton(Context context, String label) {
        super(context);
        setText(label);
        setTextColor(TWXReaderSettings.appTintColor(context));
        setTextSize(TWXFontKit.kDefaultFontSize);
        setTypeface(null, TWXFontKit.boldBaseFontTypeFace());
        setHeight(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonHeight, context));
        // Resource id 0 clears the default button background.
        setBackgroundResource(0);
    }

}

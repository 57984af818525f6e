/*
 * Gray helper text shown under a form field. It builds on TWXFormLabel, then overrides that
 * class's black text, white background and padding with gray text, a transparent background, a 0.9
 * scaled font size and a smaller top padding of 5 instead of 15.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;

import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;

public final class TWXFormDescriptionLabel extends TWXFormLabel {

    public TWXFormDescriptionLabel(Context context, @StringRes int titleResourceId) {
        this(context, TWXTranslationKit.translate(context, titleResourceId));
    }

    public TWXFormDescriptionLabel(Context context, String titleText) {
        super(context, titleText);

        setTextColor(Color.GRAY);
        setBackgroundColor(Color.TRANSPARENT);
        setTextSize(TWXFontKit.scaledFontSize(0.9F));
        TWXPixelKit.setScaledPadding(this, 15, 5, 15, 15, context);
    }
}

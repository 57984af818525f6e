/*
 * A form action button: TWXButton restyled to black text on a white background with equal scaled
 * padding of 15 on every side. The resource-id constructor translates the id and delegates to the
 * string constructor.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;

import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.views.base.TWXButton;

public final class TWXFormButton extends TWXButton {

    public TWXFormButton(Context context, @StringRes int titleResourceId) {
        this(context, TWXTranslationKit.translate(context, titleResourceId));
    }

    public TWXFormButton(Context context, String titleText) {
        super(context, titleText);

        setTextColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
        TWXPixelKit.setScaledPadding(this, 15, 15, 15, 15, context);
    }
}

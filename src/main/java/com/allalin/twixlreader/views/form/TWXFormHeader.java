/*
 * A gray, bold, left-aligned section heading for forms. It spans the parent's width and has an
 * extra top padding of 30, against 15 for ordinary form labels, to set sections apart.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.ViewGroup;

import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.views.base.TWXLabel;

public final class TWXFormHeader extends TWXLabel {

    public TWXFormHeader(Context context, @StringRes int titleResourceId) {
        this(context, TWXTranslationKit.translate(context, titleResourceId));
    }

    public TWXFormHeader(Context context, String titleText) {
        // The title is upper-cased with the default locale before it is shown, and a null title
        // throws here.
        super(context, titleText.toUpperCase());

        setTextColor(Color.GRAY);
        setGravity(Gravity.LEFT);
        setTypeface(null, TWXFontKit.boldBaseFontTypeFace());
        // FILL_PARENT is the older name for MATCH_PARENT, so the header takes the full width.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        TWXPixelKit.setScaledPadding(this, 15, 30, 15, 15, context);
    }
}

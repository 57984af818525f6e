/*
 * A form row label: black, left-aligned text on white that spans the parent's width, with scaled
 * padding of 15 on every side. TWXFormDescriptionLabel extends it and overrides its colors, size
 * and padding after this constructor runs.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.ViewGroup;

import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.views.base.TWXLabel;

public class TWXFormLabel extends TWXLabel {

    public TWXFormLabel(Context context, @StringRes int titleResourceId) {
        this(context, TWXTranslationKit.translate(context, titleResourceId));
    }

    public TWXFormLabel(Context context, String titleText) {
        super(context, titleText);

        setTextColor(Color.BLACK);
        setGravity(Gravity.LEFT);
        TWXPixelKit.setScaledPadding(this, 15, 15, 15, 15, context);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setBackgroundColor(Color.WHITE);
    }
}

/*
 * Makes a span measure and draw with the given typeface, faking bold or italic through paint
 * settings when the paint's current style asks for one the typeface lacks.
 */
package com.allalin.twixlreader.views.base;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/*!
 * @discussion A span that draws its text with the given typeface (the project's title font).
 */
public class TWXCustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    public TWXCustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring with the same typeface keeps the laid-out width equal to the drawn text.
        applyCustomTypeFace(paint, newType);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Style bits the old paint had that the new typeface lacks: BOLD_ITALIC (3) over an ITALIC
        // typeface (2) gives 3 & ~2 = 1, so only bold is faked.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}

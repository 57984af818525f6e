/*
 * A white single-field text input for forms. It shows its placeholder as a light gray hint, and
 * its text is black, left-aligned and at the default font size, with scaled padding of 15 on every
 * side. The resource-id constructor translates the id before delegating.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.widget.EditText;

import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;

public class TWXFormEditText extends EditText {

    public TWXFormEditText(Context context, @StringRes int hintId) {
        this(context, TWXTranslationKit.translate(context, hintId));
    }

    public TWXFormEditText(Context context, String placeholderText) {
        super(context);

        setHint(placeholderText);
        setBackgroundColor(Color.WHITE);
        setHintTextColor(TWXColorKit.parseColor("CCCCCC"));
        setTextColor(Color.BLACK);
        setGravity(Gravity.LEFT);
        setTextSize(TWXFontKit.kDefaultFontSize);
        TWXPixelKit.setScaledPadding(this, 15, 15, 15, 15, context);

        setBackgroundColor(Color.WHITE);
    }

    /**
     * In touch mode requestFocus succeeds only on a view that is focusable in touch mode, so that
     * flag is set before focus is requested.
     */
    public void focus() {
        setFocusableInTouchMode(true);
        requestFocus();
    }
}

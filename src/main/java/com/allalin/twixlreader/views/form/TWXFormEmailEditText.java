/*
 * A form text field that keeps all of TWXFormEditText's styling and only switches the input type
 * to text with the email-address variation, so the keyboard can offer an email layout.
 */
package com.allalin.twixlreader.views.form;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.InputType;

import com.allalin.twixlreader.shared.kits.TWXTranslationKit;

public final class TWXFormEmailEditText extends TWXFormEditText {

    public TWXFormEmailEditText(Context context, @StringRes int hintId) {
        this(context, TWXTranslationKit.translate(context, hintId));
    }

    public TWXFormEmailEditText(Context context, String placeholderText) {
        super(context, placeholderText);

        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }
}

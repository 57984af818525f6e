/*
 * An EditText styled for the login form. The given text becomes the hint, on light fixed
 * background and hint colors, with black left-aligned text. It has scaled padding of 10 on every
 * side, a width scaled from the shared button width constant, and the default font size. focus()
 * lets the field take focus even in touch mode.
 */
package com.allalin.twixlreader.views.login;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.EditText;

import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;

public final class TWXLoginTextField extends EditText {

    public TWXLoginTextField(Context context, String text) {
        super(context);
        setHint(text);
        setBackgroundColor(TWXColorKit.parseColor("EEEEEE"));
        setHintTextColor(TWXColorKit.parseColor("CCCCCC"));
        setTextColor(Color.BLACK);
        setGravity(Gravity.LEFT);
        setPadding(TWXPixelKit.scaledPixel(10, context), TWXPixelKit.scaledPixel(10, context), TWXPixelKit.scaledPixel(10, context), TWXPixelKit.scaledPixel(10, context));
        setWidth(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonWidth, context));
        setTextSize(TWXFontKit.kDefaultFontSize);
    }

    public void focus() {
        // While the device is in touch mode, requestFocus does nothing for a view that is not
        // focusable in touch mode, so this flag is set first.
        this.setFocusableInTouchMode(true);
        this.requestFocus();
    }
}

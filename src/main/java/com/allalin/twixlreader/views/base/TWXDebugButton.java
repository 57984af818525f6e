/*
 * Creates a red button with white text, default font size and the shared scaled button dimensions,
 * all set in the constructor.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;

public class TWXDebugButton extends Button {

    public TWXDebugButton(Context context, String text) {
        super(context);
        setText(text);
        // setBackgroundColor replaces the platform button drawable with a flat color, so the
        // default pressed-state look is lost.
        setBackgroundColor(Color.RED);
        setTextColor(Color.WHITE);
        setTextSize(TWXFontKit.kDefaultFontSize);
        setWidth(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonWidth, context));
        setHeight(TWXPixelKit.scaledPixel(TWXAppConstants.kButtonHeight, context));
    }

}

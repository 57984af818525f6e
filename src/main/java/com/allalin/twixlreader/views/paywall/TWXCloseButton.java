/*
 * A plain button labelled with the given closing message on a transparent background, so only its
 * text shows.
 */
package com.allalin.twixlreader.views.paywall;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

public class TWXCloseButton extends Button {

    public TWXCloseButton(Context context, String closingMessage) {
        super(context);
        setText(closingMessage);
        setBackgroundColor(Color.TRANSPARENT);
    }

}

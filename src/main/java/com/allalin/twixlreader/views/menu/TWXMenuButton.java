/*
 * Provides an untinted-background image button that shows a given drawable tinted with the app
 * tint colour, used for the menu's bottom-bar actions.
 */
package com.allalin.twixlreader.views.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;

import com.allalin.twixlreader.shared.kits.TWXDrawableKit;

public class TWXMenuButton extends AppCompatImageButton{

    public TWXMenuButton(Context context, Drawable drawable, int appTintColor) {
        super(context);
        this.setImageDrawable(drawable);
        TWXDrawableKit.setTintColor(this.getDrawable(), appTintColor);
        this.setBackgroundResource(0);
    }
}

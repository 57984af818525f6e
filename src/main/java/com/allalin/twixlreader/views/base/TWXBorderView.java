/*
 * An empty View subclass with only a Context constructor and no drawing or state of its own.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.view.View;

public final class TWXBorderView extends View {

    public TWXBorderView(Context context) {
        super(context);
    }

}

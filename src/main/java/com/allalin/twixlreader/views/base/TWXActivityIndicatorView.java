/*
 * A plain ProgressBar subclass that only adds a single-Context constructor and no behavior of its
 * own.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.widget.ProgressBar;

public final class TWXActivityIndicatorView extends ProgressBar {

    public TWXActivityIndicatorView(Context context) {
        super(context);
    }

}

/*
 * An empty RelativeLayout subtype that the horizontal scrollable view uses as the background layer
 * receiving its image or tile views.
 */
package com.allalin.twixlreader.views.detail.article.uibase.scrollable;

import android.content.Context;
import android.widget.RelativeLayout;

public class TWXScrollableBackgroundContainer extends RelativeLayout {
    public TWXScrollableBackgroundContainer(Context context) {
        super(context);
    }
}

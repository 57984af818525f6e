/*
 * A RelativeLayout that adds no behaviour and is built only from a Context.
 */
package com.allalin.twixlreader.views.detail.article.uibase.longpage;

import android.content.Context;
import android.widget.RelativeLayout;

public class TWXLongpageBackgroundContainer extends RelativeLayout {

	public TWXLongpageBackgroundContainer(Context context){
        super(context);
        
    }

}

/*
 * A red badge with white uppercase status text and a scaled padding of 4 on each side. It is
 * visible only for unpublished items.
 */
package com.allalin.twixlreader.views.browse;

import android.content.Context;
import android.graphics.Color;

import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.views.base.TWXLabel;

public final class TWXContentItemStatusView extends TWXLabel {

    public TWXContentItemStatusView(Context context, String formattedStatus, Boolean isPublished) {

        super(context, formattedStatus.toUpperCase());
        this.setTypeface(null, TWXFontKit.baseFontTypeFace());
        this.setTextSize(TWXFontKit.scaledFontSize(0.9));
        this.setTextColor(Color.WHITE);
        this.setBackgroundColor(Color.RED);
        TWXPixelKit.setScaledPadding(this, 4F, 4F, 4F, 4F, context);

        if(isPublished){
            // INVISIBLE keeps the badge's space in the layout, so neighbouring views keep their
            // place whether or not it shows.
            this.setVisibility(INVISIBLE);
        }
        else{
            this.setVisibility(VISIBLE);
        }

    }
}

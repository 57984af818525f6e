/*
 * An ImageView that fills its RelativeLayout parent, shows a black background and loads the
 * bundled launch image cropped to cover the whole area.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;

public final class TWXLaunchImage extends ImageView {

    public TWXLaunchImage(Context context) {
        super(context);
        // A fixed resource id lets RelativeLayout rules or findViewById lookups refer to this
        // view.
        setId(R.id.my_image_view);
        setBackgroundColor(Color.BLACK);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams paramsImageView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(paramsImageView);
        // Picasso loads the drawable asynchronously, so the image can appear after construction,
        // with the black background showing until then.
        Picasso.with(context).load(R.drawable.launch_image).into(this);
    }

}

/*
 * Supplies a RecyclerView with one code-built view per project in a list of TWXProjectPojo.
 * onCreateViewHolder assembles a RelativeLayout with a logo, a bold title and a grey subtitle: a
 * square grid cell when isTablet is set, otherwise a 64-unit full-width row with a bottom
 * separator. MyViewHolder finds those children again by their ids. onBindViewHolder fills them
 * with a project's name and summary and loads its logo through Picasso after adding a size
 * parameter to the URL. Binding and getItemCount share the list reference, which updateProjects
 * swaps.
 */
package com.allalin.twixlreader.views.project;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.categories.TWXString;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.pojo.TWXProjectPojo;
import com.allalin.twixlreader.views.base.TWXBoldLabel;
import com.allalin.twixlreader.views.base.TWXBorderView;
import com.allalin.twixlreader.views.base.TWXLabel;

import java.util.ArrayList;

public final class TWXProjectsCollectionViewAdapter_ extends RecyclerView.Adapter<TWXProjectsCollectionViewAdapter_.MyViewHolder> {
    /**
     * Read on every bind and count; may be null, in which case getItemCount reports zero items.
     */
    private ArrayList<TWXProjectPojo> projects;
    Context context;
    /**
     * Fixed at construction; every layout branch below chooses between the tablet grid cell and
     * the phone list row from it.
     */
    private boolean isTablet;

    public TWXProjectsCollectionViewAdapter_(ArrayList<TWXProjectPojo> projects, Context context, boolean isTablet) {
        this.projects = projects;
        this.context = context;
        this.isTablet = isTablet;
    }

    /**
     * Only replaces the reference; nothing notifies the RecyclerView, so the caller must call a
     * notify method afterwards or the shown rows can lag behind the new list.
     */
    public void updateProjects(ArrayList<TWXProjectPojo> projects) {
        this.projects = projects;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout rl = new RelativeLayout(context);

        // Tablet cells are squares a quarter of the portrait screen width, four across; phone rows
        // span the full portrait width at 64 scaled units high.
        if (isTablet) {
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(TWXDeviceKit.getScreenWidthPortrait(context)/4, TWXDeviceKit.getScreenWidthPortrait(context)/4);
            rl.setLayoutParams(lParams);
        } else {
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(TWXDeviceKit.getScreenWidthPortrait(context), TWXPixelKit.scaledPixel(64, context));
            rl.setLayoutParams(lParams);
        }

        ImageView imageView = new ImageView(context);
        imageView.setId(R.id.my_image_view);

        // With Q the quarter width in scaled units, the logo is Q-16 wide and Q-112 high from 32
        // down. For Q = 200 that is 184 by 88 ending at 120, then the title at Q-56 = 144 and the
        // subtitle at Q-32 = 168 below it.
        if (isTablet) {
            RelativeLayout.LayoutParams layoutParams = TWXPixelKit.layoutWithScaledSize((TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context)/4)-16, (TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context)/4)-112, context);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            TWXPixelKit.setScaledMargins(layoutParams,8,32,0,0, context);
            imageView.setLayoutParams(layoutParams);
        } else {
            // The phone icon is 48 by 48 at offset 8,8 and ends at 56, so the labels' left margin
            // of 72 leaves a 16-unit gap.
            RelativeLayout.LayoutParams layoutParams = TWXPixelKit.layoutWithScaledSize(48,48, context);
            TWXPixelKit.setScaledMargins(layoutParams,8,8,0,0, context);
            imageView.setLayoutParams(layoutParams);
        }

        TWXBoldLabel titleLabel = new TWXBoldLabel(context, "");
        titleLabel.setId(R.id.my_title);
        titleLabel.setMaxLines(1);
        titleLabel.setSingleLine(true);
        titleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Centered suits the tablet cell; the phone branch replaces it with left, vertically
        // centered text.
        titleLabel.setGravity(Gravity.CENTER);

        if (isTablet) {
            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            TWXPixelKit.setScaledMargins(titleLayoutParams, 8, (TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context)/4)-56, 8, 0, context);
            titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            titleLabel.setLayoutParams(titleLayoutParams);
        } else {
            titleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            TWXPixelKit.setScaledMargins(titleLayoutParams, 72,16,0,0, context);
            titleLabel.setLayoutParams(titleLayoutParams);
        }

        TWXLabel subtitleLabel = new TWXLabel(context, "");
        subtitleLabel.setId(R.id.my_subtitle);
        subtitleLabel.setTextSize(TWXFontKit.scaledFontSize(0.9f));
        subtitleLabel.setTextColor(Color.GRAY);
        subtitleLabel.setMaxLines(1);
        subtitleLabel.setSingleLine(true);
        subtitleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        subtitleLabel.setGravity(Gravity.CENTER);

        if (isTablet) {
            RelativeLayout.LayoutParams subtitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            TWXPixelKit.setScaledMargins(subtitleLayoutParams, 8, (TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context)/4)-32, 8, 0, context);
            subtitleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            subtitleLabel.setLayoutParams(subtitleLayoutParams);
        } else {
            subtitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            RelativeLayout.LayoutParams subtitleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Subtitle begins 40 below the row top, beneath the title at 16, both right of the
            // icon.
            TWXPixelKit.setScaledMargins(subtitleLayoutParams, 72,40,0,0, context);
            subtitleLabel.setLayoutParams(subtitleLayoutParams);
        }

        rl.addView(imageView);
        rl.addView(titleLabel);
        rl.addView(subtitleLabel);

        // Only phone rows get a 1-unit separator; a top margin of 63 lays it on the last unit of
        // the 64-unit row.
        if (!isTablet) {
            TWXBorderView separaratorView = new TWXBorderView(context);
            separaratorView.setBackgroundColor(TWXColorKit.parseColor("EEEEEE"));
            RelativeLayout.LayoutParams seperatorLayoutParams = TWXPixelKit.layoutWithScaledSize(TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context),1f, context);
            TWXPixelKit.setScaledMargins(seperatorLayoutParams, 0,63,0,0, context);
            separaratorView.setLayoutParams(seperatorLayoutParams);

            rl.addView(separaratorView);
        }

        return new MyViewHolder(rl);
    }

    /**
     * Finds children by the ids given in onCreateViewHolder, so those ids must match; the
     * separator has no id and is not kept.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TWXBoldLabel title;
        public TWXLabel subtitle;
        public ImageView imageView;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.my_title);
            subtitle = view.findViewById(R.id.my_subtitle);
            imageView = view.findViewById(R.id.my_image_view);
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Any exception, such as a position past the end or a null list, is logged and swallowed;
        // a recycled holder then keeps what it last showed.
        try {
            TWXProjectPojo project = projects.get(position);
            holder.title.setText(project.getName());
            holder.subtitle.setText(project.getSummary());

            String logoUrl = project.getLogoUrl();
            // The URL gets a size query parameter of 256 before loading; name and summary are
            // already set, so a failure here leaves only the logo stale.
            logoUrl = TWXString.addQueryParameter(logoUrl,"size", 256);

            // Picasso fills the ImageView asynchronously, so the logo can appear after the text.
            Picasso.with(context).load(logoUrl).into(holder.imageView);
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

    @Override
    public int getItemCount() {
        return projects != null ? projects.size() : 0;
    }
}

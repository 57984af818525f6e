/*
 * Feeds table-of-contents entries into a RecyclerView. setMenuItems replaces the list and
 * listener, then redraws. Each holder receives the foreground color and listener current when it
 * is created. Binding fills the title, subtitle and thumbnail, and tags the title with the
 * position and content item id. A tap on a row reports the bound title and content item id to the
 * listener.
 */
package com.allalin.twixlreader.views.TOC;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.base.TWXTopCropImageView;

import java.util.ArrayList;
import java.util.List;

public final class TWXTOCMenuAdapter extends RecyclerView.Adapter<TWXTOCMenuAdapter.MenuViewHolder> {

    private Context context;
    private List<TWXTOCMenuItem> menuItems = new ArrayList<>();
    private MenuItemSelectedListener menuItemSelectedListener;
    private int foregroundColor;

    public TWXTOCMenuAdapter(Context context) {
        this.context = context;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setMenuItems(List<TWXTOCMenuItem> menuItems, MenuItemSelectedListener menuItemSelectedListener) {
        // The caller's list is kept by reference, so later changes to it show only after another
        // notify call.
        this.menuItems = menuItems;
        this.menuItemSelectedListener = menuItemSelectedListener;
        notifyDataSetChanged();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Color and listener are captured at creation, so a later setForegroundColor or
        // setMenuItems call does not affect holders already built.
        return new MenuViewHolder(foregroundColor, menuItemSelectedListener, LayoutInflater.from(context).inflate(R.layout.menu_toc_item_cell, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MenuViewHolder menuViewHolder, int i) {
        TWXTOCMenuItem menuItem = menuItems.get(i);

        menuViewHolder.textView.setText(menuItem.getTitle());
        // The content item id tag is what the click handler reads back; the position tag is not
        // read in this adapter.
        menuViewHolder.textView.setTag(R.integer.TAG_POSITION_ID, i);
        menuViewHolder.textView.setTag(R.integer.TAG_CONTENTITEM_ID, menuItem.getContentItemId());
        menuViewHolder.subtitleView.setText(menuItem.getSubTitle());

        TWXLogger.info("Loading TOC thumbnail: " + menuItem.getImageUrl());
        // Picasso loads the image asynchronously and replaces any pending request for this
        // recycled image view.
        Picasso.with(context).load(menuItem.getImageUrl()).into(menuViewHolder.imageView);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout relLayout;
        public TextView textView, subtitleView;
        public TWXTopCropImageView imageView;
        public View divider;

        public MenuViewHolder(final int foregroundColor, final MenuItemSelectedListener menuItemSelectedListener, View v) {
            super(v);

            // The handler reads the title view's current text and tag, so it reports whichever
            // item was bound last to this row.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuItemSelectedListener.menuItemSelected(textView.getText().toString(),
                            textView.getTag(R.integer.TAG_CONTENTITEM_ID).toString());
                }
            });

            relLayout = (RelativeLayout) v.findViewById(R.id.menuRelativeLayout);

            textView = (TextView) v.findViewById(R.id.menuTextview);
            textView.setTextColor(foregroundColor);
            textView.setTypeface(null, Typeface.BOLD);

            subtitleView = (TextView) v.findViewById(R.id.menuSubtitleview);
            subtitleView.setTextColor(foregroundColor);
            subtitleView.setTypeface(null, Typeface.NORMAL);

            imageView = (TWXTopCropImageView) v.findViewById(R.id.menuImage);
            imageView.setBackgroundColor(Color.WHITE);

            divider = v.findViewById(R.id.menuDivider);
            // If setting the divider color throws, it falls back to white; either way the divider
            // is drawn at 25% opacity.
            try {
                divider.setBackgroundColor(foregroundColor);
            } catch (Throwable ex) {
                divider.setBackgroundColor(Color.WHITE);
            }
            divider.setAlpha(0.25f);

        }

    }

    public interface MenuItemSelectedListener {
        void menuItemSelected(String menuItemTitle, String menuItemContentItemId);
    }
}

/*
 * Builds a panel that shows a collection's content items as a scrolling list, with an empty-state
 * view and a bottom bar of tinted icon buttons. The constructor stacks the list, the empty view
 * and four bottom-bar containers in a RelativeLayout. configureWithCollection then reads the
 * collection style from the default Realm, sets the panel background and calls loadCollection,
 * which renders the items into lines and switches between the list and the empty view.
 * configureActionBarBottom fills the bar with buttons. Every button, and the empty view's refresh
 * action, passes a fixed action name to dismissAction on the host activity when it is a browse or
 * detail collection activity.
 */
package com.allalin.twixlreader.views.menu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXLinesKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXLine;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.views.browse.TWXBrowseCollectionViewLayoutAdapter;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class TWXMenuView extends RelativeLayout {
    public RecyclerView layout;
    /**
     * Stays null until loadCollection renders at least one line, and is replaced by a new adapter
     * on each such load.
     */
    public TWXBrowseCollectionViewLayoutAdapter adapter;
    /**
     * Shares its layout params with the list, so it covers the same area; loadCollection shows
     * exactly one of the two once lines are rendered.
     */
    TWXErrorWithButtonView emptyView;
    private Context context;
    private LinearLayout bottomBar, bottomBarLeft, bottomBarCenter, bottomBarRight;
    /**
     * Passed to each adapter as a long, so the fraction is dropped: 300.7f becomes 300.
     */
    private float hamburgerMenuWidth;
    private Activity mActivity;

    /**
     * Only the type "detail" pushes the list and empty view down by one action-bar height; any
     * other value leaves them at the top. The activity is kept to receive every button action.
     */
    public TWXMenuView(final Activity activity, String type, float hamburgerMenuWidth) {
        super(activity);
        RelativeLayout.LayoutParams lParams;

        setGravity(Gravity.END);

        this.context = activity;
        this.hamburgerMenuWidth = hamburgerMenuWidth;

        mActivity = activity;

        // Inflated without a parent, so the params built below decide its size rather than the
        // layout file's root params.
        layout = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.vertical_recycler_view, null);

        lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Both the list and the empty view get this top margin, because the same params object is
        // passed to both addView calls before lParams is reassigned.
        if (type.equals("detail")) {
            lParams.setMargins(0, TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(activity), activity), 0, 0);
        }

        // Hidden until loadCollection finds lines to show, so the empty view is what appears in
        // the meantime.
        layout.setVisibility(View.INVISIBLE);

        addView(layout, lParams);

        // Its refresh button sends "reload" to the host; hosts of any other type get no action.
        emptyView = new TWXErrorWithButtonView(activity, R.string.error_view_nothing_here, R.string.error_view_no_articles_in_collection, R.string.error_view_refresh, new TWXCallback() {
            @Override
            public void callback() {
                if (mActivity instanceof TWXBrowseCollectionActivity) {
                    ((TWXBrowseCollectionActivity) mActivity).dismissAction("reload", null);
                } else if (mActivity instanceof TWXDetailCollectionActivity) {
                    ((TWXDetailCollectionActivity) mActivity).dismissAction("reload", null);
                }
            }
        });

        addView(emptyView, lParams);


        // Added after the list and empty view, so the bar is drawn over their bottom edge instead
        // of shrinking them.
        bottomBar = new LinearLayout(activity);

        // Full-width strip with the action-bar height that carries the background colour set in
        // configureActionBarBottom; the three containers added after it sit on top and hold the
        // buttons.
        lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(activity),activity));
        lParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(bottomBar, lParams);

        bottomBarLeft = new LinearLayout(activity);
        lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(activity),activity));
        lParams.addRule(ALIGN_PARENT_BOTTOM);
        lParams.addRule(ALIGN_PARENT_LEFT);
        addView(bottomBarLeft, lParams);

        // Holds the debug button, between the left group (offline, reload, share) and the right
        // group (settings).
        bottomBarCenter = new LinearLayout(activity);
        lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(activity),activity));
        lParams.addRule(ALIGN_PARENT_BOTTOM);
        lParams.addRule(CENTER_IN_PARENT);
        addView(bottomBarCenter, lParams);

        bottomBarRight = new LinearLayout(activity);
        lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(activity),activity));
        lParams.addRule(ALIGN_PARENT_BOTTOM);
        lParams.addRule(ALIGN_PARENT_RIGHT);
        addView(bottomBarRight, lParams);
    }

    /**
     * Precondition: collectionId must match a stored collection, since its style is read without a
     * null check on the collection. A missing style or missing background colour falls back to
     * white.
     */
    public void configureWithCollection(String collectionId) {

        Realm realm = Realm.getDefaultInstance();

        TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
        TWXCollectionStyle style = collection.getCollectionStyle();

        if (style == null || style.getBackgroundColor() == null) {
            setBackgroundColor(Color.WHITE);
        } else {
            setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
        }

        // Closed before loadCollection runs, because that method opens and closes its own
        // instance.
        TWXContentRepository.closeRealm(realm);
        loadCollection(collectionId);
    }

    /**
     * Each true flag adds one button, and a further call adds more buttons beside those already
     * there, since nothing is removed first. isOffline and mustAddDebugInfo only choose the icon;
     * the action sent stays the same.
     */
    public void configureActionBarBottom(int backgroundColor, int foregroundColor, int appTintColor, boolean settingsIcon, boolean offlineIcon, boolean isOffline, boolean reloadIcon, boolean debugIcon, boolean mustAddDebugInfo, boolean shareIcon) {
        bottomBar.setBackgroundColor(backgroundColor);
        TWXMenuButton button;

        // One params object is used for every button: a fixed 100 by 100 size in raw pixels,
        // unlike the bar height, which goes through scaledPixel, and centred vertically in its
        // container.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(100, 100);
        ll.gravity = Gravity.CENTER_VERTICAL;

        if (settingsIcon) {
            button = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_settings), appTintColor);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity instanceof TWXBrowseCollectionActivity) {
                        ((TWXBrowseCollectionActivity) mActivity).dismissAction("settings", null);
                    } else if (mActivity instanceof TWXDetailCollectionActivity) {
                        ((TWXDetailCollectionActivity) mActivity).dismissAction("settings", null);
                    }
                }
            });
            bottomBarRight.addView(button, ll);
        }

        if (offlineIcon) {
            // Shows the downloaded icon when already offline and the download icon otherwise; both
            // send "offline".
            if (isOffline) {
                button = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_downloaded), appTintColor);
            } else {
                button = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_download), appTintColor);
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity instanceof TWXBrowseCollectionActivity) {
                        ((TWXBrowseCollectionActivity) mActivity).dismissAction("offline", null);
                    } else if (mActivity instanceof TWXDetailCollectionActivity) {
                        ((TWXDetailCollectionActivity) mActivity).dismissAction("offline", null);
                    }
                }
            });
            // Offline, reload and share all go into the left container, so they appear in that
            // order from the left edge.
            bottomBarLeft.addView(button, ll);
        }

        if (reloadIcon) {
            button = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_refresh), appTintColor);

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity instanceof TWXBrowseCollectionActivity) {
                        ((TWXBrowseCollectionActivity) mActivity).dismissAction("reload", null);
                    } else if (mActivity instanceof TWXDetailCollectionActivity) {
                        ((TWXDetailCollectionActivity) mActivity).dismissAction("reload", null);
                    }
                }
            });
            bottomBarLeft.addView(button, ll);
        }

        if (debugIcon) {
            // Picks the debug or no-debug icon from mustAddDebugInfo; both send "debug".
            if (mustAddDebugInfo) {
                button = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_debug), appTintColor);
            } else {
                button = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_no_debug), appTintColor);
            }

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity instanceof TWXBrowseCollectionActivity) {
                        ((TWXBrowseCollectionActivity) mActivity).dismissAction("debug", null);
                    } else if (mActivity instanceof TWXDetailCollectionActivity) {
                        ((TWXDetailCollectionActivity) mActivity).dismissAction("debug", null);
                    }
                }
            });
            bottomBarCenter.addView(button, ll);
        }

        if (shareIcon) {
            button = new TWXMenuButton(getContext(), ContextCompat.getDrawable(getContext(), R.mipmap.ic_action_share), appTintColor);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity instanceof TWXBrowseCollectionActivity) {
                        ((TWXBrowseCollectionActivity) mActivity).dismissAction("share", null);
                    } else if (mActivity instanceof TWXDetailCollectionActivity) {
                        ((TWXDetailCollectionActivity) mActivity).dismissAction("share", null);
                    }
                }
            });
            bottomBarLeft.addView(button, ll);
        }
    }

    /**
     * Reads the browse items and style from its own Realm instance and either fills the list or
     * shows the empty view. With no collection style it returns early, leaving visibility,
     * background and adapter as they were, which after construction means the list stays hidden.
     */
    private void loadCollection(String collectionId) {
        Realm realm = Realm.getDefaultInstance();

        ArrayList<TWXContentItemPojo> contentItemsArray;
        contentItemsArray = TWXRealmPojoAdapter.getPojoArrayFromContentItems(TWXContentRepository.allBrowseContentItemsForCollectionId(collectionId, getContext(), realm), 0);
        TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
        TWXCollectionStyle realmStyle = collection.getCollectionStyle();

        if (realmStyle == null) {
            TWXContentRepository.closeRealm(realm);
            return;
        }

        TWXCollectionStylePojo style = TWXRealmPojoAdapter.getPojoObjectFromCollectionStyleItem(realmStyle);

        // The list gets the style colour here, while configureWithCollection applies the same
        // colour to the whole panel; both fall back to white.
        if (style.getBackgroundColor() == null) {
            layout.setBackgroundColor(Color.WHITE);
        } else {
            layout.setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
        }

        // One style flag controls both scrollbars.
        layout.setHorizontalScrollBarEnabled(style.getShowScrollbars());
        layout.setVerticalScrollBarEnabled(style.getShowScrollbars());

        // The style decides how items are grouped into lines; an empty result shows the empty view
        // instead of the list.
        List<TWXLine> lines = TWXLinesKit.renderLines(contentItemsArray, style);

        if (lines.size() > 0) {
            layout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);

            // A new adapter is built on every load and gets the menu width, truncated to a long,
            // together with the available screen height.
            adapter = new TWXBrowseCollectionViewLayoutAdapter(lines, collection.getProject().getId(), context, mActivity, style, null, (long)hamburgerMenuWidth, TWXDeviceKit.getAvailableScreenHeight(context));

            layout.setAdapter(adapter);

            LinearLayoutManager llm = new LinearLayoutManager(context);
            // Only the exact string "horizontal" gives a horizontal list; any other value,
            // including one with different capitals, gives vertical.
            if (style.getScrollDirection().equals("horizontal")) {
                llm.setOrientation(LinearLayoutManager.HORIZONTAL);
            } else {
                llm.setOrientation(LinearLayoutManager.VERTICAL);
            }
            layout.setLayoutManager(llm);
        } else {
            layout.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // Closed here and on the early return above, so each call releases the instance it opened.
        TWXContentRepository.closeRealm(realm);
    }
}

/*
 * Shows a collection's content items as a scrolling list that fills this view. The constructor
 * adds a RecyclerView. configureWithCollection sets this view's background from the collection
 * style stored in Realm, then calls loadCollection. loadCollection turns the collection's browse
 * items into lines with TWXLinesKit, gives them to a TWXBrowseCollectionViewLayoutAdapter and
 * installs a LinearLayoutManager oriented by the style. getCurrentItem and setCurrentItem go
 * through that layout manager, so they only have an effect after loadCollection has run past its
 * style check.
 */
package com.allalin.twixlreader.views.browse;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXLinesKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXLine;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public final class TWXBrowseCollectionView extends RelativeLayout {

    /**
     * Kept for the Realm lookups, the adapter and the layout manager that loadCollection creates.
     */
    private Context context;

    /**
     * Assigned in the constructor, so it is non-null from then on; its adapter and layout manager
     * stay unset until loadCollection finishes.
     */
    public RecyclerView layout;

    /**
     * Null until loadCollection reaches a collection that has a style.
     */
    public TWXBrowseCollectionViewLayoutAdapter adapter;


    public TWXBrowseCollectionView(Context context) {

        super(context);
        this.context = context;

        // With a null parent the XML root's own layout parameters are ignored, so the MATCH_PARENT
        // parameters built below are what make the list fill this view.
        this.layout = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.vertical_recycler_view, null);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.addView(layout, lParams);
    }

    //==============================================================================================
    // Configure Collection
    //==============================================================================================

    public void configureWithCollection(String collectionId, TWXBrowseCollectionActivity twxBrowseCollectionActivity) {

        // Each method opens its own default Realm and closes it through closeRealm on every return
        // path.
        Realm realm = Realm.getDefaultInstance();
        TWXCollection _collection = TWXContentRepository.collectionById(collectionId, context, realm);

        TWXCollectionStyle style = _collection.getCollectionStyle();
        // -1 is the int value of opaque white, used when there is no style or no colour string.
        if (style == null || style.getBackgroundColor() == null) {
            this.setBackgroundColor(-1);
        } else {
            this.setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
        }


        // Closed before loadCollection runs, because loadCollection opens its own Realm instance.
        TWXContentRepository.closeRealm(realm);
        loadCollection(collectionId, twxBrowseCollectionActivity);

    }


    private void loadCollection(String collectionId, TWXBrowseCollectionActivity browseCollectionViewController) {

        Realm realm = Realm.getDefaultInstance();

        ArrayList<TWXContentItemPojo> contentItems = TWXRealmPojoAdapter.getPojoArrayFromContentItems(
                TWXContentRepository.allBrowseContentItemsForCollectionId(collectionId, getContext(), realm), 0);


        TWXCollection _collection = TWXContentRepository.collectionById(collectionId, context, realm);
        TWXCollectionStyle collectionStyle = _collection.getCollectionStyle();
        // Without a style the method returns before any adapter or layout manager is set, so the
        // list shows nothing, getCurrentItem returns 0 and setCurrentItem does nothing.
        if (collectionStyle == null) {
            TWXContentRepository.closeRealm(realm);
            return;
        }

        TWXCollectionStylePojo style = TWXRealmPojoAdapter.getPojoObjectFromCollectionStyleItem(collectionStyle);
        // The same white fallback is applied to the RecyclerView itself, so both it and this view
        // get a background.
        if (style.getBackgroundColor() == null) {
            layout.setBackgroundColor(-1);
        } else {
            layout.setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
        }

        // One style flag controls both scrollbars, whatever the scroll direction.
        layout.setHorizontalScrollBarEnabled(style.getShowScrollbars());
        layout.setVerticalScrollBarEnabled(style.getShowScrollbars());
        List<TWXLine> lines = TWXLinesKit.renderLines(contentItems, style);

        adapter = new TWXBrowseCollectionViewLayoutAdapter(lines,
                _collection.getProject().getId(),
                context,
                browseCollectionViewController,
                style,
                null,
                TWXDeviceKit.getAvailableScreenWidth(context),
                TWXDeviceKit.getAvailableScreenHeight(context));

        layout.setAdapter(adapter);

        // All Realm reads, including the project id passed to the adapter, happen before this
        // close.
        TWXContentRepository.closeRealm(realm);

        LinearLayoutManager llm = new LinearLayoutManager(context);
        // The comparison is exact and case-sensitive: "horizontal" gives a horizontal list, and
        // any other value, such as "Horizontal", gives a vertical one.
        if (style.getScrollDirection().equals("horizontal")) {
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        } else {
            llm.setOrientation(LinearLayoutManager.VERTICAL);
        }
        layout.setLayoutManager(llm);

    }

    //==============================================================================================
    // Navigation
    //==============================================================================================

    public int getCurrentItem() {

        // Returns the adapter position of the first attached child. For example, if rows 5 to 7
        // are laid out, child 0 is row 5 and 5 is returned. With no children it returns 0.
        int currentItem = 0;
        if (layout != null && layout.getChildCount() > 0) {

            View view = layout.getChildAt(0);
            RecyclerView.LayoutManager layoutManager = layout.getLayoutManager();

            if (layoutManager != null) {

                currentItem = layoutManager.getPosition(view);
            }
        }

        return currentItem;
    }

    public void setCurrentItem(int position) {

        if (layout != null) {
            RecyclerView.LayoutManager layoutManager = layout.getLayoutManager();

            if (layoutManager != null) {
                // Jumps straight to the position without animating.
                layoutManager.scrollToPosition(position);
            }
        }
    }

}

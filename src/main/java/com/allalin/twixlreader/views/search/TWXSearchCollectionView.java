/*
 * Shows search results as a scrolling list styled from stored collection and cell styles.
 * configureWithCollection must run first: it records both style ids, reads both styles from the
 * default Realm, sets the background, builds the adapter and picks the scroll orientation.
 * loadCollection then rereads the styles by the stored ids, applies background and scrollbar
 * settings to the list, turns the result items into lines and hands them to the adapter, which
 * redraws the whole list.
 */
package com.allalin.twixlreader.views.search;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.controllers.reader.TWXSearchActivity;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXLinesKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXLine;
import com.allalin.twixlreader.shared.model.pojo.TWXCellStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCellStyle;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.views.browse.TWXBrowseCollectionViewLayoutAdapter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public final class TWXSearchCollectionView extends RelativeLayout {
    /**
     * The single list view, created in the constructor and reused by every later configure and
     * load call.
     */
    public RecyclerView layout;
    /**
     * Created only when configureWithCollection finds both styles; loadCollection calls it without
     * a null check, but it first returns early when those same styles are missing.
     */
    public TWXBrowseCollectionViewLayoutAdapter adapter;
    /**
     * Both ids are kept so loadCollection can reread the styles without the caller passing them
     * again.
     */
    private String searchCollectionStyleId;
    private String searchCellStyleId;
    private Context context;


    public TWXSearchCollectionView(Context context) {
        super(context);
        this.context = context;
        // Inflated with no parent, so the root layout params in the resource are not applied; the
        // MATCH_PARENT params below make the list fill this view instead.
        layout = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.vertical_recycler_view, null);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        this.addView(layout, lParams);
    }

    public void configureWithCollection(String searchCellStyleId, String searchCollectionStyleId, TWXSearchActivity searchActivity) {
        this.searchCollectionStyleId = searchCollectionStyleId;
        this.searchCellStyleId = searchCellStyleId;

        TWXCollectionStylePojo style;
        TWXCellStylePojo cellStyle;

        Realm realm = Realm.getDefaultInstance();

        // If either style id has no record, the method returns before creating the adapter and
        // closes the Realm on that exit path.
        TWXCollectionStyle styleR = TWXContentRepository.collectionStyleById(searchCollectionStyleId, context, realm);
        if (styleR == null) {
            TWXContentRepository.closeRealm(realm);
            return;
        }

        TWXCellStyle cellStyleR = TWXContentRepository.cellStyleById(searchCellStyleId, context, realm);
        if (cellStyleR == null) {
            TWXContentRepository.closeRealm(realm);
            return;
        }

        // Copied into plain objects before the Realm is closed, because Realm-managed objects
        // can't be read once their Realm instance is closed.
        style = TWXRealmPojoAdapter.getPojoObjectFromCollectionStyleItem(styleR);
        cellStyle = TWXRealmPojoAdapter.getPojoObjectFromCellStyle(cellStyleR);

        TWXContentRepository.closeRealm(realm);

        // A style without a background color falls back to white.
        if (style.getBackgroundColor() == null) {
            setBackgroundColor(Color.WHITE);
        } else {
            setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
        }
        // The first two arguments are null here; the adapter also gets the current available
        // screen width and height for sizing cells.
        adapter = new TWXBrowseCollectionViewLayoutAdapter(null, null, context, searchActivity, style, cellStyle, TWXDeviceKit.getAvailableScreenWidth(context), TWXDeviceKit.getAvailableScreenHeight(context));
        layout.setAdapter(adapter);
        final LinearLayoutManager llm = new LinearLayoutManager(context);
        // Only the exact, case-sensitive value "horizontal" scrolls sideways; any other value
        // gives a vertical list.
        if (style.getScrollDirection().equals("horizontal")) {
            llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        } else {
            llm.setOrientation(LinearLayoutManager.VERTICAL);
        }
        layout.setLayoutManager(llm);

        TWXContentRepository.closeRealm(realm);
    }

    /**
     * Expects configureWithCollection to have stored the style ids and built the adapter. Each
     * call replaces the whole list with lines built from contentItems.
     */
    public void loadCollection(ArrayList<TWXContentItemPojo> contentItems) {
        TWXCollectionStylePojo style;

        Realm realm = Realm.getDefaultInstance();

        TWXCollectionStyle styleR = TWXContentRepository.collectionStyleById(searchCollectionStyleId, context, realm);
        if (styleR == null) {
            TWXContentRepository.closeRealm(realm);
            return;
        }

        style = TWXRealmPojoAdapter.getPojoObjectFromCollectionStyleItem(styleR);

        // The cell style is read only to check that it still exists; its fields are not used in
        // this method.
        TWXCellStyle cellStyleR = TWXContentRepository.cellStyleById(searchCellStyleId, context, realm);
        if (cellStyleR == null) {
            TWXContentRepository.closeRealm(realm);
            return;
        }

        // Unlike configureWithCollection, this colors the RecyclerView rather than the surrounding
        // layout.
        if (style.getBackgroundColor() == null) {
            layout.setBackgroundColor(Color.WHITE);
        } else {
            layout.setBackgroundColor(TWXColorKit.parseColor(style.getBackgroundColor()));
        }
        // One style flag drives both the horizontal and the vertical scrollbar.
        layout.setHorizontalScrollBarEnabled(style.getShowScrollbars());
        layout.setVerticalScrollBarEnabled(style.getShowScrollbars());

        List<TWXLine> lines = TWXLinesKit.renderLines(contentItems, style);

        // Lines are rebuilt from all items, so a full data-set change notification follows instead
        // of per-item updates.
        adapter.updateLines(lines);
        adapter.notifyDataSetChanged();

        TWXContentRepository.closeRealm(realm);
    }
}

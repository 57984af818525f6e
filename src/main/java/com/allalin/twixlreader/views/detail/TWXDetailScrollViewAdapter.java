/*
 * Creates one detail-page fragment per content item and picks the page class from the item's
 * content type. The page of the initial item is flagged to process on start. The state pager
 * superclass creates and destroys fragments as the user pages. instantiateItem and destroyItem
 * keep a map from position to live fragment so the scroll view can reach a page by index.
 * Callbacks from pages are passed on to an outer delegate when set.
 */
package com.allalin.twixlreader.views.detail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;

import java.util.ArrayList;

public final class TWXDetailScrollViewAdapter extends FragmentStatePagerAdapter implements TWXDetailPageDelegate {

    /**
     * The caller's list is held by reference, and getCount reads its size on every call.
     */
    private ArrayList<TWXContentItemPojo> items;

    public ArrayList<TWXDetailPage> views;

    /**
     * Cleared to an empty string once its page is built, so a later getItem for the same item,
     * after the fragment was destroyed and rebuilt, does not process on start again.
     */
    public String initialContentItemId;

    /**
     * Only the article page built for the initial item receives this; every other page gets 0.
     */
    private int initialPageNumber;

    // implement delegation
    private TWXDetailPageDelegate pageDelegate;

    // fragment references
    SparseArray<Fragment> registeredFragments = new SparseArray<>();

    // adapter
    public TWXDetailScrollViewAdapter(FragmentManager fm, ArrayList<TWXContentItemPojo> items, String initialContentItemId, int initialPageNumber) {
        // call super
        super(fm);
        this.items = items;
        this.initialContentItemId = initialContentItemId;
        this.initialPageNumber = initialPageNumber;

        // default to the first item when no initial item is given
        if (initialContentItemId == null && items.size() > 0) {
            // With an empty list the id stays null, and getItem then flags no page for processing.
            try {
                this.initialContentItemId = items.get(0).getId();
            }
            catch (Exception ex) {
                // log it
                TWXLogger.error(ex);
            }
        }
    }

    @Override
    public int getCount() {
        // return items count
        return this.items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // retain fragment reference
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Records the fragment at this position whether getItem made it new or the superclass
        // reused it, so getRegisteredFragment sees exactly the live pages.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    /**
     * The entry is removed before the superclass tears the fragment down, so lookups for this
     * position return null afterwards.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // remove retained fragment reference
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // get registered fragment by position
    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Example: with initial id "b" and items a, b, c, getItem(1) builds b's page with
        // processOnStart true and initialPageNumber, then clears the id; getItem(0) and getItem(2)
        // build pages with false and 0.
        try {
            // grab the item
            TWXContentItemPojo contentItem = items.get(position);

            // process or not?
            boolean processOnStart = false;

            // get initialpagenumber
            int currentInitialPageNumber = 0;

            // is this the initial item?
            if (!TextUtils.isEmpty(initialContentItemId) && initialContentItemId.equals(contentItem.getId())) {
                // process!
                processOnStart = true;

                // reset initialContentItemId so it is only processed once
                initialContentItemId = "";

                // set currentInitialPageNumber
                currentInitialPageNumber = this.initialPageNumber;
            }

            // create view depending on type
            TWXDetailPage detailPage;
            // Types are compared ignoring case. Any type other than the three named ones is shown
            // by the web viewer page.
            if (contentItem.getContentType().equalsIgnoreCase("indesign-article")) {
                // create new one
                detailPage = TWXDetailPageArticle.newInstance(contentItem.getId(), processOnStart, currentInitialPageNumber);
            }
            else if (contentItem.getContentType().equalsIgnoreCase("image")) {
                // create new one
                detailPage = TWXDetailPageImage.newInstance(contentItem.getId(), processOnStart);
            }
            else if (contentItem.getContentType().equalsIgnoreCase("movie")) {
                // create new one
                detailPage = TWXDetailPageMovie.newInstance(contentItem.getId(), processOnStart);
            }
            else {
                // create new one
                detailPage = TWXDetailPageWebviewer.newInstance(contentItem.getId(), processOnStart);
            }

            // register delegate
            detailPage.setPageDelegate(pageDelegate);

            // return detailPage
            return detailPage;
        }
        catch (Exception ex) {
            // log it
            TWXLogger.error(ex);

            // Any failure, such as an out-of-range position, is logged and the pager gets null.
            try {
                // still return null
                return null;
            }
            catch (Exception ex2) {
                // no more fall-back, return null
                return null;
            }
        }
    }

    // page delegation

    public TWXDetailPageDelegate getPageDelegate() {
        return pageDelegate;
    }

    public void setPageDelegate(TWXDetailPageDelegate pageDelegate) {
        this.pageDelegate = pageDelegate;
    }

    // DELEGATE METHODS

    @Override
    public void onDetailPageShowNavigationTools() {
        // These callbacks pass through only when a delegate is set, so pages built before
        // setPageDelegate still call in without failing.
        if (pageDelegate != null) {
            pageDelegate.onDetailPageShowNavigationTools();
        }
    }

    @Override
    public void onDetailPageHideNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate.onDetailPageHideNavigationTools();
        }
    }

    @Override
    public void onDetailPageToggleNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate.onDetailPageToggleNavigationTools();
        }
    }

    @Override
    public void onDetailPageShowTOC() {
        if (pageDelegate != null) {
            pageDelegate.onDetailPageShowTOC();
        }
    }

    @Override
    public void onDetailPageShowShare() {
        if (pageDelegate != null) {
            pageDelegate.onDetailPageShowShare();
        }
    }

    @Override
    public boolean onLoadURL(String url) {
        // As in the scroll view, a URL is reported as not handled when no delegate is set.
        return pageDelegate != null && pageDelegate.onLoadURL(url);
    }

    @Override
    public void onDisableSwiping() {
        if (pageDelegate != null) {
            pageDelegate.onDisableSwiping();
        }
    }

    @Override
    public void onResetSwiping() {
        if (pageDelegate != null) {
            pageDelegate.onResetSwiping();
        }
    }
}

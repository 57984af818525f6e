/*
 * A ViewPager that shows one detail page per content item, filled by reloadData with a
 * TWXDetailScrollViewAdapter over the given fragment manager. Swiping is gated by an on/off flag,
 * and resetPagingEnabled puts it back to a separately stored default. Jump, render and cleanup
 * calls find the live page at an index through the adapter. Notifications go to every fragment in
 * the manager. Callbacks from pages are passed on to the outer pageDelegate when one is set.
 */
package com.allalin.twixlreader.views.detail;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;

import java.util.ArrayList;
import java.util.List;

// detail pager holding one page per content item
public final class TWXDetailScrollView extends ViewPager implements TWXDetailPageDelegate {

    /**
     * Passed to each new adapter so that only this item's page processes on start; it is read on
     * every reloadData, so changing it affects only later reloads.
     */
    public String initialContentItemId;

    // paging config
    private boolean isPagingEnabled = true;
    /**
     * Value that resetPagingEnabled restores; setting it does not change the current paging state
     * by itself.
     */
    private boolean defaultPagingEnabled = true;

    // adapter, fm and delegate
    public TWXDetailScrollViewAdapter adapter;
    /**
     * Kept so sendNotification can reach all fragments; it stays null until reloadData runs, and
     * until then notifications are dropped.
     */
    private FragmentManager fm;
    private TWXDetailPageDelegate pageDelegate;

    // create the view
    public TWXDetailScrollView(Context context, String initialContentItemId) {
        super(context);

        // store passed in instance vars
        this.initialContentItemId = initialContentItemId;
    }

    /**
     * Each call builds a new adapter, so later index lookups go through it. The delegate is copied
     * into the adapter here, so setPageDelegate must come before reloadData for new pages to get
     * it. Exceptions are only logged, which can leave the pager without the new adapter attached.
     */
    public void reloadData(FragmentManager fm, ArrayList<TWXContentItemPojo> items, int initialPageNumber) {
        try {
            // set fm
            this.fm = fm;

            // fill adapter with contentItems
            this.adapter = new TWXDetailScrollViewAdapter(fm, items, this.initialContentItemId, initialPageNumber);

            // pager delegation
            adapter.setPageDelegate(pageDelegate);

            // put data in adapter
            this.setAdapter(adapter);
        }
        catch (Exception ex) {
            // log it!
            TWXLogger.error(ex);
        }
    }

    /*
     * TOUCH EVENT OVERRIDES
     *
     */

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off, touches are reported as unhandled and never reach ViewPager, so no
        // swipe starts.
        return isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Returning false while paging is off lets child views such as a page's web view keep
            // the gesture; if the superclass throws, the flag alone decides the result.
            return isPagingEnabled && super.onInterceptTouchEvent(event);
        }
        catch (Exception ex) {
            // fall back to the paging setting
            return isPagingEnabled;
        }
    }

    /*
     * SETTINGS METHODS
     *
     */

    public void setPagingEnabled(boolean pagingEnabled) {
        // Takes effect on the next touch event; resetPagingEnabled later returns it to the
        // default.
        this.isPagingEnabled = pagingEnabled;
    }

    public void setDefaultPagingEnabled(boolean defaultPagingEnabled) {
        this.defaultPagingEnabled = defaultPagingEnabled;
    }

    public void resetPagingEnabled() {
        this.isPagingEnabled = defaultPagingEnabled;
    }

    /**
     * Jumps without animation, then asks the page to show pageNumber; if no page is registered at
     * pageIndex yet, the inner page number is not applied.
     */
    public void goToCurrentItem(int pageIndex, int pageNumber) {
        // scroll to page
        setCurrentItem(pageIndex, false);

        // calculate
        TWXDetailPage page = getDetailPage(pageIndex);
        if (page != null) {
            page.scrollToPage(pageNumber);
        }
    }

    /**
     * Acts only on pages the adapter has instantiated; any other index is silently ignored.
     */
    public void renderItem(int pageIndex) {
        // calculate
        TWXDetailPage page = getDetailPage(pageIndex);
        if (page != null) {
            page.startProcessingContentItem();
        }
    }

    public void cleanupItem(int pageIndex) {
        // cancel item
        TWXDetailPage page = getDetailPage(pageIndex);
        if (page != null) {
            page.stopProcessingContentItem();
        }
    }

    /**
     * Every fragment in the manager receives the notification, and the web viewer page, for
     * example, ignores ids other than its own. The cast needs every fragment there to be a
     * TWXDetailPage, otherwise it throws ClassCastException.
     */
    public void sendNotification(TWXNotification notification) {
        // only when a fragment manager is set
        if (fm != null) {
            // get the list
            List<Fragment> fragments = fm.getFragments();

            // not null and contains items
            if (fragments != null && fragments.size() > 0) {
                // loop the pages and send the notification to each
                for (int i = 0; i < fragments.size(); i++) {
                    // get it
                    TWXDetailPage page = (TWXDetailPage) fragments.get(i);

                    // send
                    if (page != null) {
                        page.consumeNotification(notification);
                    }
                }
            }
        }
    }

    /**
     * Returns null before reloadData, and also for an index that is not instantiated yet or has
     * already been destroyed.
     */
    public TWXDetailPage getDetailPage(int pageIndex) {
        // calculate
        return adapter == null ? null : (TWXDetailPage) adapter.getRegisteredFragment(pageIndex);
    }

    /*
     * DELEGATION METHODS
     *
     */

    // pager delegation

    public TWXDetailPageDelegate getPageDelegate() {
        return pageDelegate;
    }

    public void setPageDelegate(TWXDetailPageDelegate pageDelegate) {
        this.pageDelegate = pageDelegate;
    }

    // DELEGATE METHODS

    @Override
    public void onDetailPageShowNavigationTools() {
        // Each delegate callback is a null-guarded pass-through, so pages can report requests
        // before the host has set a delegate.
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
        // With no delegate, the URL is reported as not handled (false).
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

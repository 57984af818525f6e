/*
 * Shared base for the app's activities. Its helpers hand this activity, and where needed its
 * support action bar, to TWXActivityKit or TWXTranslationKit, so a subclass can set the bar title,
 * configure the bar for a project or install a menu button with one call. onCreate only stores the
 * activity in context; subclasses set up the content view themselves. Two installers check a
 * condition first: the share button needs a flag, and the TOC button opens a Realm to count the
 * collection's table of contents items.
 */
package com.allalin.twixlreader.controllers.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;

import io.realm.Realm;

/*!
 * @discussion Base class of the app's activities: the navigation bar and the bar buttons (via TWXActivityKit).
 */
public class TWXBaseActivity extends AppCompatActivity {

    protected boolean isLoadingBackground = false;
    protected boolean mustAddDebugInfo = false;
    /**
     * Set to this activity in onCreate, so it is null until that call has run.
     */
    protected Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No action bar or content set up here: subclasses may still request window features after this call
        super.onCreate(savedInstanceState);
        context = this;
    }

    // Helpers

    protected String translate(@StringRes int key) {
        return TWXTranslationKit.translate(this, key);
    }

    // Navigation bar

    protected void setBarTitle(CharSequence title) {
        // getSupportActionBar() returns null when the theme has no action bar, and that null is
        // passed to TWXActivityKit as it is.
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), title);
    }

    protected void setBarTitle(@StringRes int resId) {
        TWXActivityKit.setBarTitle(this, getSupportActionBar(), resId);
    }

    /**
     * A null or empty projectId is passed on as null, so TWXActivityKit gets either null or a
     * non-empty id, never an empty string.
     */
    protected void configureWithProjectId(String projectId, boolean showBackButton) {
        if (TextUtils.isEmpty(projectId)) {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, null, showBackButton);
        } else {
            TWXActivityKit.configureWithProjectId(this, getSupportActionBar(), null, projectId, showBackButton);
        }
    }

    protected void hideNavigationTools() {
        TWXActivityKit.hideNavigationTools(this);
    }

    protected void showNavigationTools() {
        TWXActivityKit.showNavigationTools(this);
    }

    protected void showEmptyViewIfNeeded(int numberOfItems, View emptyView) {
        TWXActivityKit.showEmptyViewIfNeeded(numberOfItems, emptyView);
    }

    // Bar buttons

    protected void installSettingsButton(Menu menu, String projectId) {
        TWXActivityKit.installSettingsButton(this, menu, projectId);
    }

    protected void installOfflineButton(Menu menu, String projectId, boolean isOffline) {
        TWXActivityKit.installOfflineButton(this, menu, projectId, isOffline);
    }

    protected void installReloadButton(Menu menu, String projectId) {
        TWXActivityKit.installReloadButton(this, menu, projectId);
    }

    protected void installLoadingButton(Menu menu, String projectId) {
        TWXActivityKit.installLoadingButton(this, menu, projectId);
    }

    protected void installMenuButton(Menu menu, String projectId) {
        TWXActivityKit.installMenuButton(this, menu, projectId);
    }

    protected void installDebugButton(Menu menu, String projectId, boolean debugOn) {
        TWXActivityKit.installDebugButton(this, menu, projectId, debugOn);
    }

    protected void installShareButton(Menu menu, String projectId, boolean allowSharing) {
        // Only projects that allow social sharing get the share button
        if (allowSharing) {
            TWXActivityKit.installShareButton(this, menu, projectId);
        }
    }

    protected void installTocButton(Menu menu, String collectionId, String projectId) {
        // Only collections with table of contents items get the TOC button
        boolean hasTocItems = true;
        // A null collectionId skips the lookup and leaves hasTocItems true, so the button is
        // installed without any check.
        if (collectionId != null) {
            Realm realm = Realm.getDefaultInstance();
            // Only whether the list is empty matters: a collection with zero TOC items gets no
            // button, and one with three items gets it. The default Realm opened just above is
            // closed right after this count.
            hasTocItems = TWXContentRepository.allTocContentItemsForCollectionId(collectionId, this, realm).size() > 0;
            TWXContentRepository.closeRealm(realm);
        }
        if (hasTocItems) {
            TWXActivityKit.installTocButton(this, menu, projectId);
        }
    }
}

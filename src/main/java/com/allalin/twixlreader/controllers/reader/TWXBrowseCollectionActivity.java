/*
 * Shows one collection's content items in a browse view, reading them from the local Realm store
 * and keeping them in step with the server. On most resumes fullReload either keeps the cached
 * data, when the project's next-full-reload date lies ahead or the network is unreachable, or asks
 * the server to reload the project. Both paths end in reloadData, which re-reads the collection
 * and refreshes the title, the optional hamburger drawer, the paywall checks and the empty view.
 * The collection fields copied into this activity are shared state read by the menu builders, so
 * invalidateOptionsMenu follows each change to them. Offline mode is switched from the menu or the
 * drawer and checked again after each server reload, and a full-screen web video can cover the
 * content until Back removes it.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.controllers.base.TWXBaseActivity;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.categories.TWXString;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXApplicationAPITask;
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXClassKit;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDateKit;
import com.allalin.twixlreader.shared.kits.TWXDebugKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXDiskUsageKit;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXPicassoKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.browse.TWXBrowseCollectionView;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;
import com.allalin.twixlreader.views.menu.TWXMenuView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import needle.Needle;

/**
 * Registers as an Observer of TWXObservableObject so pushed notifications reach the collection
 * view's adapter. It also listens to its own drawer only to know whether the drawer is open.
 */
public final class TWXBrowseCollectionActivity extends TWXBaseActivity implements Observer, DrawerLayout.DrawerListener {

    /**
     * Holds this activity, so anonymous callbacks and helpers that need an Activity can reach it
     * without qualifying this.
     */
    private Activity context;
    /**
     * Stays true unless the intent extra showBackButton is exactly "N". It is passed to
     * configureWithProjectId each time the action bar is rebuilt.
     */
    private boolean showBackButton = true;
    private boolean isRootCollection;
    /**
     * Mirrors the collection's stored offline flag. The code that changes it writes the Realm
     * record in the same step, so the menu button and the store agree.
     */
    private boolean isOffline = false;
    /**
     * Project settings. When keepDataOffline is true or allowCollectionDownload is false, no
     * offline button is installed; keepDataOffline also makes checkOfflineAfterReload fetch
     * content even when isOffline is false.
     */
    private boolean keepDataOffline = false;
    private boolean allowCollectionDownload = true;

    /**
     * The fields from here to collectionProjectHasEntitlementsToken are copies taken by
     * setPrivateSettingCollection. Later code reads them after the Realm instance that produced
     * them has been closed.
     */
    private String collectionId;
    private String collectionTitle;
    private String collectionProjectId;
    private boolean collectionValid;
    private String collectionOpenCollectionAs;
    private String collectionPreviousOpenCollectionAs;
    private boolean collectionPurchased;
    private boolean collectionRequiresEntitlements;
    private boolean collectionProjectHasEntitlementsToken;
    /**
     * Set from the project in reloadData. The width is in density-independent units and is
     * multiplied by the screen density before use.
     */
    private boolean useHamburgerMenu = false;
    private float hamburgerMenuWidth;
    /**
     * Kept current by onDrawerOpened and onDrawerClosed. The hamburger button and
     * contentItemClicked read it to decide whether to close the drawer.
     */
    private boolean drawerOpen = false;
    /**
     * False only until the first onResume. That first resume reloads with onCreate set, and later
     * resumes reload with showMessage set.
     */
    private boolean fromBackground = false;
    /**
     * Set by onActivityResult when it has already started a reload. The onResume that follows then
     * skips its own reload once and clears the flag.
     */
    private boolean fromActivityResult = false;
    /**
     * True while a web page's full-screen view covers the content; Back then closes that view
     * instead of leaving the screen.
     */
    private boolean fullScreenWebview = false;

    private DrawerLayout drawerLayout;
    private RelativeLayout hamburgerContainer;
    private TWXMenuView twxMenuView;
    private TWXErrorWithButtonView emptyView;
    private SwipeRefreshLayout swipeContainer;
    private TWXBrowseCollectionView collectionView;

    /**
     * Full-screen state handed over by a WebChromeClient: the view being shown, its container over
     * the content, the callback to report hiding, and the web view that was hidden.
     */
    private View mCustomView;
    private RelativeLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private WebView mCustomWebview;

    /**
     * Records whether the action bar was visible when full screen began, so hideCustomView only
     * shows it again in that case.
     */
    private boolean actionBarShowing;

    // VIEW LIFECYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Data is not loaded here: the first onResume calls fullReload, which fills the collection
        // view.
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_browse);

        Intent myIntent = getIntent();
        collectionId = myIntent.getStringExtra("collectionId");
        // hasExtra is checked first because getStringExtra returns null for a missing extra.
        if (myIntent.hasExtra("showBackButton"))
            if(myIntent.getStringExtra("showBackButton").equals("N"))
                showBackButton = false;

        // This Realm instance is used only to look the collection up. It is closed once its values
        // are copied, because managed Realm objects cannot be read after their instance closes.
        Realm realm = Realm.getDefaultInstance();
        TWXCollection collection = TWXContentRepository.collectionById(collectionId, this, realm);

        // An unknown collection id ends the activity before any view is built.
        if (collection == null) {
            this.finish();
        } else {
            setPrivateSettingCollection(collection);
            isOffline = collection.isOffline();
            TWXContentRepository.closeRealm(realm);

            // Action bar
            setBarTitle(collectionTitle);

            // Pull-to-refresh
            swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            // Pull-to-refresh clears the project's next-reload date through forceFullReload, so
            // the reload goes to the server even if the cache is still fresh.
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    forceFullReload();
                }
            });

            // Drawer Layout
            drawerLayout = (DrawerLayout) findViewById(R.id.menuDrawerLayout);
            drawerLayout.addDrawerListener(this);
            hamburgerContainer = (RelativeLayout) findViewById(R.id.hamburgerContainer);
            hamburgerContainer.setBackgroundColor(Color.WHITE);

            // Content view
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
            // The order of addView sets the stacking, since a FrameLayout draws later children on
            // top. The collection view is at the bottom, the full-screen video container is above
            // it, and the empty view is added last.
            collectionView = new TWXBrowseCollectionView(context);
            collectionView.setBackgroundColor(Color.WHITE);

            mCustomViewContainer = new RelativeLayout(this);

            frameLayout.addView(collectionView);
            frameLayout.addView(mCustomViewContainer);

            // Empty view
            emptyView = new TWXErrorWithButtonView(this, R.string.error_view_nothing_here,
                    R.string.error_view_no_articles_in_collection,
                    R.string.error_view_refresh, new TWXCallback() {
                @Override
                public void callback() {
                    forceFullReload();
                }
            });
            // The empty view starts hidden. After each load, reloadData shows it through
            // showEmptyViewIfNeeded when the collection has no browse items.
            emptyView.setVisibility(View.INVISIBLE);
            frameLayout.addView(emptyView);

            TWXAnalytics.sharedAnalytics(context).startSessionForProjectId(collectionProjectId);
            TWXAnalytics.sharedAnalytics(context).trackCollectionIdView(collectionId, TWXAppConstants.kCollectionViewModeBrowse);
            // From here on update() receives notifications from TWXObservableObject.
            TWXObservableObject.getInstance().addObserver(this);
        }

    }

    /**
     * Copies the collection's values into fields. Without a project, the entitlement-token flag is
     * false and keepDataOffline and allowCollectionDownload keep their current values, which start
     * as false and true.
     */
    private void setPrivateSettingCollection(TWXCollection collection) {
        collectionId = collection.getId();
        isRootCollection = collection.isRoot();
        collectionTitle = collection.getTitle();
        collectionProjectId = collection.getProjectId();
        collectionValid = collection.isValid();
        collectionOpenCollectionAs = collection.getOpenCollectionAs();
        collectionPreviousOpenCollectionAs = collection.getPreviousOpenCollectionAs();
        // isPurchased takes the activity context; this value decides in reloadData whether the
        // paywall opens.
        collectionPurchased = collection.isPurchased(context);
        collectionRequiresEntitlements = collection.isRequiresEntitlements();
        collectionProjectHasEntitlementsToken = false;

        if (collection.getProject() != null) {
            collectionProjectHasEntitlementsToken = collection.getProject().hasEntitlementToken();
            keepDataOffline = collection.getProject().getKeepAllDataOffline();
            allowCollectionDownload = collection.getProject().allowCollectionDownload();
        }
    }

    /**
     * Runs after onCreate and on every return to this screen, so the action bar and data are
     * refreshed each time the activity comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The reload started in onActivityResult is already running, so this resume does nothing
        // beyond clearing the flag.
        if (fromActivityResult) {
            fromActivityResult = false;
        } else {
            configureWithProjectId(collectionProjectId, showBackButton);

            // The first resume passes onCreate=true, which shows the progress HUD if the project
            // has never had a full reload. Later resumes pass showMessage=true instead.
            if (!fromBackground) {
                fullReload(false, true);
                fromBackground = true;
            } else {
                fullReload(true, false);
            }

            // The offline flag is read again from the store so the offline button matches the
            // stored value.
            Realm realm = Realm.getDefaultInstance();
            TWXCollection collection = TWXContentRepository.collectionById(collectionId, this, realm);

            if (collection != null) {
                isOffline = collection.isOffline();
                invalidateOptionsMenu();
            }
            TWXContentRepository.closeRealm(realm);
        }
    }

    // SCREEN ROTATION

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The visible item position is saved under "currentPosition" and restored in
        // onRestoreInstanceState, falling back to 0 when the key is absent.
        int currentItem = collectionView.getCurrentItem();
        outState.putInt("currentPosition", currentItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            int currentItem = savedInstanceState.getInt("currentPosition", 0);
            collectionView.setCurrentItem(currentItem);
        }
    }

    // OBSERVER LISTENING FOR INTERFACE

    @Override
    public void update(Observable observable, Object data) {
        // Both the view and its adapter are checked, since a notification can arrive before the
        // collection view is built or configured. The payload is cast to TWXNotification without a
        // type check.
        if (collectionView != null && collectionView.adapter != null)
            collectionView.adapter.sendNotifications((TWXNotification)data);
    }

    // DRAWER LAYOUT

    @Override
    public void onDrawerClosed(View drawerView) {
        drawerOpen = false;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        drawerOpen = true;
    }

    @Override
    public void onDrawerStateChanged(int newState) {}

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {}

    // --------=========< Action Bar Menu ACTIONS >========---------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two layouts. With the hamburger menu, the bar holds the offline button and either a
        // loading indicator or the menu button, and the other actions live in the drawer. Without
        // it, the bar holds the offline button, either the loading indicator or the debug and
        // reload buttons, and a settings button for a plain app at its root collection.
        if (useHamburgerMenu) {
            if (!keepDataOffline && allowCollectionDownload) {
                installOfflineButton(menu, collectionProjectId, isOffline);
            }

            // isLoadingBackground is set by fullReload while a server reload runs without the HUD,
            // and is cleared when it finishes.
            if (isLoadingBackground) {
                installLoadingButton(menu, null);
            } else {
                installMenuButton(menu, collectionProjectId);
            }
        } else {
            if (!keepDataOffline && allowCollectionDownload) {
                installOfflineButton(menu, collectionProjectId, isOffline);
            }

            if (isLoadingBackground) {
                installLoadingButton(menu, null);
            } else {
                // debugging options
                if (TWXUserSession.canAccessCustomerApps() || TWXDebugKit.isDebugMode())
                    installDebugButton(menu, collectionProjectId, mustAddDebugInfo);

                installReloadButton(menu, collectionProjectId);
            }

            if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypePlain && isRootCollection)
                installSettingsButton(menu, collectionProjectId);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res = true;

        // The hamburger button opens or closes the drawer on the end side. Items other than
        // hamburger, debug and offline are handed to TWXActivityKit with this activity and project
        // id.
        if (item.getItemId() == TWXActivityKit.kHamburgerMenuId) {
            if (drawerOpen) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(Gravity.END);
            }
        } else if (item.getItemId() == TWXActivityKit.kDebugMenuId) {
            toggleDebugOption();
        } else if (item.getItemId() == TWXActivityKit.kOfflineMenuId) {
            toggleOfflineOption();
        } else {
            res = TWXActivityKit.onOptionsItemSelected(this, item, collectionProjectId, null);
        }

        return res;

    }

    /**
     * The menu is rebuilt so the debug button shows the new state, and a forced reload fetches
     * content again with or without debug info.
     */
    private void toggleDebugOption() {
        mustAddDebugInfo = !mustAddDebugInfo;
        invalidateOptionsMenu();
        forceFullReload();
    }

    /**
     * newOffline holds the value to store at the end. Wherever a confirmation dialog is shown it
     * is set equal to isOffline, so the final block writes nothing yet and the dialog's callback
     * does the writing instead.
     */
    @SuppressWarnings("ConstantConditions")
    private void toggleOfflineOption() {
        Realm realm = null;
        boolean newOffline = false;

        // Switching off: the sizes already on disk for this collection's items are summed first.
        if (isOffline) {
            // if the collection is offline, first check if there are items downloaded for offline.
            // Calc the total size and then present a dialog, when confirmed remove all content items
            // off line that are downloaded
            long totalNewSize = 0L;
            realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);

            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);

                    totalNewSize += item.getDiskUsage();
                }
            }

            // With nothing on disk there is nothing to delete, so the flag is switched off
            // directly by the final block without asking.
            if (totalNewSize == 0L) {
                newOffline = false;
            } else {

                newOffline = isOffline;

                TWXAlerter.showOkCancel(getResources().getString(R.string.offline_dialog_delete_title),
                        getResources().getString(R.string.offline_dialog_delete_text, TWXDiskUsageKit.readableFileSize(totalNewSize)),
                        context,
                        getResources().getString(R.string.offline_button_delete),
                        getResources().getString(R.string.offline_button_cancel),
                        new TWXCallbackCompletion() {
                            @Override
                            public void complete(String message) {
                                // On confirm, each item that uses disk space has its cache cleared
                                // and its stored usage set to 0 in its own transaction. The
                                // collection is then marked not offline and the menu rebuilt.
                                if (message.equals("OK")) {
                                    // remove all content
                                    Realm realm = Realm.getDefaultInstance();
                                    RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);

                                    if (items.size() > 0) {
                                        for (int i = 0; i < items.size(); i++) {
                                            TWXContentItem item = items.get(i);
                                            if (item.getDiskUsage() > 0L) {
                                                item.clearDiskCache(context);

                                                realm.beginTransaction();
                                                item.setDiskUsage(0L);
                                                realm.commitTransaction();
                                            }
                                        }
                                    }

                                    // update collection
                                    isOffline = false;
                                    TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
                                    realm.beginTransaction();
                                    collection.setIsOffline(isOffline);
                                    realm.commitTransaction();
                                    TWXContentRepository.closeRealm(realm);

                                    // update menu
                                    invalidateOptionsMenu();
                                }
                            }
                        });
            }
        } else {
            // Switching on: totalSize is the space already used locally, plus what the offline
            // download queue holds, plus the size of every item not yet downloaded. A maxSize of 0
            // or less means no limit. Example: limit 500 MB, 300 MB local, 50 MB queued and 200 MB
            // new gives 550 MB, so the error is shown and the flag stays off.
            long maxSize = TWXReaderSettings.maxCacheSize(context);
            long totalSize = TWXFileKit.fileSize(TWXContentRepository.localPath(context)) + TWXOfflineDownloadQueue.fileSize;
            long totalNewSize = 0L;
            int imageCount = 0;
            final ArrayList<String> contentItems = new ArrayList<>();

            Realm contentRealm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, contentRealm);

            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);

                    // An item needs work if its content is not downloaded or its cover URL differs
                    // from the cover stored for offline use. Only missing content counts toward
                    // the size; a differing cover only raises imageCount.
                    if (!item.isDownloaded(context) || !item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                        contentItems.add(item.getId());
                    }

                    if (!item.isDownloaded(context))
                        totalNewSize += item.getRealContentSize(context);

                    if (!item.getCoverImageUrl().equals(item.getCoverImageUrlOffline()))
                        imageCount++;
                }
            }

            TWXContentRepository.closeRealm(contentRealm);

            totalSize += totalNewSize;
            // A final copy is made so the dialog callback can read the image count.
            final int imageCountFinal = imageCount;

            if (maxSize > 0 && totalSize > maxSize) {
                // not enough space
                TWXAlerter.showError(getResources().getString(R.string.offline_no_space, TWXDiskUsageKit.readableFileSize(totalNewSize)),
                        context);

                newOffline = false;

            } else {

                // When every item is already downloaded and its cover is current, offline is
                // switched on directly without a dialog.
                if (contentItems.size() == 0) {
                    newOffline = true;
                } else {
                    // ask to confirm
                    newOffline = isOffline;

                    TWXAlerter.showOkCancel(getResources().getString(R.string.offline_dialog_title),
                            getResources().getString(R.string.offline_dialog_text, TWXDiskUsageKit.readableFileSize(totalNewSize)),
                            context,
                            getResources().getString(R.string.offline_button_download),
                            getResources().getString(R.string.offline_button_cancel),
                            new TWXCallbackCompletion() {
                                @SuppressWarnings("ConstantConditions")
                                @Override
                                public void complete(String message) {
                                    if (message.equals("OK")) {
                                        // The flag is stored before downloads start, so the menu
                                        // shows offline mode while the items are still being
                                        // fetched.
                                        isOffline = true;

                                        Realm realm = Realm.getDefaultInstance();
                                        TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);
                                        realm.beginTransaction();
                                        collection.setIsOffline(isOffline);
                                        realm.commitTransaction();
                                        TWXContentRepository.closeRealm(realm);

                                        // update menu
                                        invalidateOptionsMenu();

                                        if (contentItems.size() > 0) {

                                            // The queue is told how many cover images are coming
                                            // before the fetches start.
                                            TWXOfflineDownloadQueue.addImages(context, imageCountFinal);

                                            for (int i = 0; i < contentItems.size(); i++) {
                                                // Each id is looked up in its own Realm instance,
                                                // which is closed after that item. The list holds
                                                // ids rather than objects because the first instance
                                                // was closed before the dialog.
                                                Realm itemRealm = Realm.getDefaultInstance();
                                                final TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItems.get(i), context, itemRealm);

                                                if (!contentItem.isDownloaded(context)) {
                                                    TWXDownloadAPITask.reloadContentItem(contentItems.get(i), TWXDownloadManager.kDownloadTypeOffline, context, true);
                                                }

                                                if (!contentItem.getCoverImageUrl().equals(contentItem.getCoverImageUrlOffline())) {
                                                    String coverUrl = contentItem.getCoverImageUrl();
                                                    TWXPicassoKit.fetchImageForOffline(context, coverUrl, contentItems.get(i));
                                                }
                                                TWXContentRepository.closeRealm(itemRealm);
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
        }

        // Writes only a change that was decided without a dialog, such as switching off with
        // nothing on disk, switching on with nothing to fetch, or staying off when space runs
        // short.
        if (isOffline != newOffline) {
            isOffline = newOffline;

            realm = Realm.getDefaultInstance();
            TWXCollection collection = TWXContentRepository.collectionById(collectionId, this, realm);
            realm.beginTransaction();
            collection.setIsOffline(isOffline);
            realm.commitTransaction();
            TWXContentRepository.closeRealm(realm);

            invalidateOptionsMenu();
        }
    }

    /**
     * Runs after each server reload, and only when the collection is offline or the project keeps
     * all data offline and the network is reachable. Unlike toggleOfflineOption, it skips items
     * whose real content size is 0, asks nothing, and does nothing if the downloads would exceed
     * the cache limit.
     */
    @SuppressWarnings("ConstantConditions")
    private void checkOfflineAfterReload() {
        if ((isOffline || keepDataOffline) && TWXHttpKit.isReachable(context)) {
            long maxSize = TWXReaderSettings.maxCacheSize(context);
            long totalSize = TWXFileKit.fileSize(TWXContentRepository.localPath(context)) + TWXOfflineDownloadQueue.fileSize;
            long totalNewSize = 0L;
            int imageCount = 0;
            final ArrayList<String> contentItems = new ArrayList<>();

            Realm realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);

            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);

                    // && binds tighter than ||, so an item is listed when it is undownloaded with
                    // content larger than 0, or when its cover URL differs from the offline one.
                    if (!item.isDownloaded(context) && item.getRealContentSize(context) > 0 || !item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                        contentItems.add(item.getId());
                    }

                    if (!item.isDownloaded(context) && item.getRealContentSize(context) > 0)
                        totalNewSize += item.getRealContentSize(context);

                    if (!item.getCoverImageUrl().equals(item.getCoverImageUrlOffline()))
                        imageCount++;
                }
            }

            TWXContentRepository.closeRealm(realm);

            totalSize += totalNewSize;
            final int imageCountFinal = imageCount;

            // Downloads start only within the cache limit (0 or less meaning none) and only when
            // some item needs work.
            if ((maxSize <= 0 || totalSize <= maxSize) && contentItems.size() > 0) {

                TWXOfflineDownloadQueue.addImages(context, imageCountFinal);

                for (int i = 0; i < contentItems.size(); i++) {

                    Realm itemRealm = Realm.getDefaultInstance();
                    final TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItems.get(i), context, itemRealm);

                    // The same two tests are made again on each freshly looked-up item, so content
                    // and cover are fetched separately as each needs.
                    if (!contentItem.isDownloaded(context) && contentItem.getRealContentSize(context) > 0) {
                        TWXDownloadAPITask.reloadContentItem(contentItems.get(i), TWXDownloadManager.kDownloadTypeOffline, context, true);
                    }

                    if (!contentItem.getCoverImageUrl().equals(contentItem.getCoverImageUrlOffline())) {
                        String coverUrl = contentItem.getCoverImageUrl();
                        TWXPicassoKit.fetchImageForOffline(context, coverUrl, contentItems.get(i));
                    }
                    TWXContentRepository.closeRealm(itemRealm);
                }
            }
        }
    }

    // EXTENDED ACTIONBAR FUNCTIONS

    public boolean showDebugInfo() {
        // Gives the current debug toggle to callers that hold this activity.
        return mustAddDebugInfo;
    }

    /**
     * Clearing the project's next-reload date makes the date test in fullReload fail, so a server
     * reload happens. Since showMessage is false, progress shows as the loading button, or as the
     * pull-to-refresh spinner when that triggered it.
     */
    public void forceFullReload() {
        if (collectionProjectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
            if (project != null) {
                realm.beginTransaction();
                project.setNextFullReload(null, context);
                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);
        }

        fullReload(false, false);
    }

    /**
     * Same as forceFullReload but passes showMessage=true, so the progress HUD appears unless the
     * pull-to-refresh spinner is already running. dismissAction calls it by name.
     */
    public void forceFullReloadWithHUD() {
        if (collectionProjectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
            if (project != null) {
                realm.beginTransaction();
                project.setNextFullReload(null, context);
                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);
        }

        fullReload(true, false);
    }

    /**
     * Skips the server when a next-reload date is stored and either lies in the future or the
     * network is unreachable. Otherwise it reloads the project on the server and finishes on the
     * main thread. Both paths end in reloadData.
     */
    private void fullReload(boolean showMessage, boolean onCreate) {
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
        // Captured before the Realm instance closes, because the onCreate HUD rule below reads it.
        Date nextFullReload = project.getNextFullReload();
        if (project.getNextFullReload() != null && (TWXDateKit.twxIsInTheFuture(project.getNextFullReload()) || !TWXHttpKit.isReachable(context))) {
            TWXLogger.info("Collection doesn't need reload, next reload at " + project.getNextFullReload());
            TWXContentRepository.closeRealm(realm);
            reloadData();
        } else {
            TWXContentRepository.closeRealm(realm);

            boolean progressShowed = false;

            // The HUD appears when the caller asked for it and no pull-to-refresh spinner is
            // already running, or on the first resume of a project never reloaded. For example,
            // onCreate=true with no stored date shows the HUD even though showMessage is false. In
            // every other case loading runs in the background and the menu shows a loading button.
            if ((!swipeContainer.isRefreshing() && showMessage) || (onCreate && nextFullReload == null)) {
                TWXProgressHUD.showMessage(translate(R.string.loading), context);
                progressShowed = true;
            } else {
                isLoadingBackground = true;
            }

            invalidateOptionsMenu();

            final boolean progressShowedFinal = progressShowed;

            TWXApplicationAPITask.reloadProject(collectionProjectId, context, new TWXCallbackCompletion() {
                @Override
                public void complete(final String error) {
                    // The completion is moved onto the main thread because the views touched next
                    // must be changed there, and the Realm instance opened below belongs to that
                    // thread.
                    Needle.onMainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            Realm realm = Realm.getDefaultInstance();
                            TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm);
                            if (project != null) {
                                realm.beginTransaction();
                                // The one-argument setNextFullReload stores a new next-reload
                                // date. Until that date passes, later resumes use cached data.
                                project.setNextFullReload(context);
                                realm.commitTransaction();
                            }
                            TWXContentRepository.closeRealm(realm);

                            swipeContainer.setRefreshing(false);

                            if (progressShowedFinal) {
                                TWXProgressHUD.dismiss();
                            } else {
                                isLoadingBackground = false;
                            }

                            invalidateOptionsMenu();

                            // The offline check runs before reloadData, whether or not the reload
                            // failed. An error is shown, but the cached data is still displayed.
                            checkOfflineAfterReload();
                            if (error == null) {
                                reloadData();
                            } else {
                                TWXAlerter.showError(error, context);
                                reloadData();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Rebuilds the screen from the stored collection. An invalid collection only dismisses any HUD
     * and leaves the screen as it is.
     */
    private void reloadData() {
        if (!collectionValid) {
            TWXProgressHUD.dismiss();
        } else {
            TWXLogger.info("Reloading browse page: " + this.collectionId);

            TWXCollection collection;
            Realm realm = Realm.getDefaultInstance();

            // A root collection is looked up again as the project's root collection rather than by
            // the saved id, and setPrivateSettingCollection then replaces collectionId with that
            // collection's id.
            if (isRootCollection) {
                collection = TWXContentRepository.rootCollectionForProjectId(collectionProjectId, context, realm);
            } else {
                collection = TWXContentRepository.collectionById(this.collectionId, context, realm);
            }

            setPrivateSettingCollection(collection);

            useHamburgerMenu = collection.getProject().isUseHamburgerMenu();

            if (useHamburgerMenu) {
                hamburgerMenuWidth = collection.getProject().getHamburgerMenuWidth();

                int backgroundColor = TWXColorKit.parseColor(collection.getProject().getNavBarBackgroundColor());
                int foregroundColor = TWXColorKit.parseColor(collection.getProject().getNavBarForegroundColor());
                int appTintColor = TWXColorKit.parseColor(collection.getProject().getNavBarTintColor());
                boolean settingsIcon = true;
                boolean offlineIcon = false;
                boolean reloadIcon = false;
                boolean debugIcon = false;
                boolean shareIcon = false;

                // reviewer app or debug mode
                if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer || TWXDebugKit.isDebugMode()) {
                    reloadIcon = true;
                    debugIcon = true;
                }

                twxMenuView = new TWXMenuView(this, "browse", hamburgerMenuWidth);
                // This local collectionId hides the field, which is why the code below this block
                // writes this.collectionId. It names the collection whose items fill the drawer
                // menu, and the menu is configured with it only when it is non-null.
                String collectionId = TWXContentRepository.getHamburgerCollection(collectionProjectId);
                if (collectionId != null)
                    twxMenuView.configureWithCollection(collectionId);
                twxMenuView.configureActionBarBottom(backgroundColor, foregroundColor,
                        appTintColor, settingsIcon, offlineIcon, isOffline,
                        reloadIcon, debugIcon, mustAddDebugInfo, shareIcon);
            }

            TWXContentRepository.closeRealm(realm);

            if (useHamburgerMenu) {
                // Menu width in pixels is the project width times density; for example, 280 at
                // density 2.0 gives 560 pixels, used for both the drawer container and the menu
                // inside it.
                RelativeLayout.LayoutParams menuViewParams = new RelativeLayout.LayoutParams((int) (hamburgerMenuWidth * TWXDeviceKit.getDensity(this)), RelativeLayout.LayoutParams.MATCH_PARENT);
                DrawerLayout.LayoutParams drawerViewParams = (DrawerLayout.LayoutParams) hamburgerContainer.getLayoutParams();
                drawerViewParams.width = (int) (hamburgerMenuWidth * TWXDeviceKit.getDensity(this));
                hamburgerContainer.setLayoutParams(drawerViewParams);
                // reloadData builds a new TWXMenuView on every reload, so the old one is removed
                // before the new one is added.
                hamburgerContainer.removeAllViews();
                hamburgerContainer.addView(twxMenuView, menuViewParams);
            }

            setBarTitle(collectionTitle);
            configureWithProjectId(collectionProjectId, showBackButton);
            emptyView.configureWithCollection(this.collectionId, context);

            // When the way the collection should open has changed since it was last recorded, the
            // new mode is stored, the screen for that mode is opened and this activity finishes.
            // Storing the mode first makes the next load of the collection match, which stops it
            // being redirected again. TextUtils.equals counts two nulls as equal.
            if (!TextUtils.equals(collectionOpenCollectionAs, collectionPreviousOpenCollectionAs)) {
                // open this collection in another view
                Realm previousRealm = Realm.getDefaultInstance();
                TWXCollection previousOpenCollection = TWXContentRepository.collectionById(this.collectionId, context, previousRealm);
                previousRealm.beginTransaction();
                previousOpenCollection.setPreviousOpenCollectionAs(collectionOpenCollectionAs);
                previousRealm.commitTransaction();
                TWXContentRepository.closeRealm(previousRealm);

                TWXProgressHUD.dismiss();

                TWXNavigator.navigateToViewControllerForCollection(this.collectionId, null, this,
                        collectionOpenCollectionAs, true, 0);

                finish();

            } else {

                // An unpurchased collection disables pull-to-refresh and opens the paywall. A
                // purchased one that needs entitlements while the project has no token opens the
                // paywall with refresh left enabled. In both cases the collection view is still
                // configured behind it.
                if (!collectionPurchased) {
                    swipeContainer.setEnabled(false);
                    TWXNavigator.navigateToPayWall("collection", this.collectionId, collectionTitle, false, false, false, null, this);
                } else if (collectionRequiresEntitlements && !collectionProjectHasEntitlementsToken) {
                    TWXNavigator.navigateToPayWall("collection", this.collectionId, collectionTitle, false, false, false, null, this);
                }

                collectionView.configureWithCollection(this.collectionId, (TWXBrowseCollectionActivity) context);

                Realm sizeRealm = Realm.getDefaultInstance();
                // The count of browse items alone decides whether the empty view shows.
                int size = TWXContentRepository.allBrowseContentItemsForCollectionId(this.collectionId, context, sizeRealm).size();
                TWXContentRepository.closeRealm(sizeRealm);

                showEmptyViewIfNeeded(size, emptyView);

                TWXProgressHUD.dismiss();
            }
        }
    }

    // EXTERNAL CALLBACKS

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. In every branch that reloads,
        // fromActivityResult is set so the onResume that follows does not start a second reload.
        if (resultCode == RESULT_OK) {
            if (requestCode == TWXActivityKit.kPaywallRequestCode) {
                String message = data.getStringExtra("message");
                // After the paywall, "OK" or any message at the root collection re-enables refresh
                // and reloads with the HUD. "FINISH" closes this screen, and "JUSTCLOSE" only
                // re-enables pull-to-refresh.
                if (message.equalsIgnoreCase("OK") || isRootCollection) {
                    fromActivityResult = true;
                    swipeContainer.setEnabled(true);
                    configureWithProjectId(collectionProjectId, showBackButton);
                    forceFullReloadWithHUD();
                } else if (message.equals("FINISH")) {
                    finish();
                } else if (message.equals("JUSTCLOSE")) {
                    swipeContainer.setEnabled(true);
                }
            } else if (requestCode == TWXActivityKit.kEntitlementsRequestCode) {
                fromActivityResult = true;
                forceFullReloadWithHUD();
            } else if (requestCode == TWXActivityKit.kSettingsRequestCode) {
                fromActivityResult = true;
                swipeContainer.setEnabled(true);
                configureWithProjectId(collectionProjectId, showBackButton);
                forceFullReload();
            } else if (requestCode == TWXActivityKit.kNavigationStackCode) {
                // Unwinds a chain of screens one level per activity. The extra is a count as a
                // string: a screen receiving "3" finishes and passes "2" to its parent, which
                // finishes and passes "1", and the next screen stays open. A root collection never
                // unwinds.
                if (!isRootCollection && data.hasExtra("stack")) {
                    int stack = Integer.parseInt(data.getStringExtra("stack"));
                    if (stack > 1) {
                        stack--;
                        Intent intent = this.getIntent();
                        intent.putExtra("stack", Integer.toString(stack));
                        this.setResult(Activity.RESULT_OK, intent);
                        this.finish();
                    }
                }
            }
        }
    }

    /**
     * Only highlightable items react. The drawer is closed first so the next screen does not open
     * behind it, and any exception is logged rather than shown.
     */
    public void contentItemClicked(TWXContentItemPojo contentItem) {
        try {
            if (contentItem.isHighlightable()) {
                // close drawer layout
                if (drawerOpen)
                    drawerLayout.closeDrawers();

                // Weblink data is read as a URI and its scheme picks the action: tp-paywall with
                // host "show" opens the paywall, tp-restore-purchases does nothing here,
                // tp-pagelink and navto open a named content item, and any other URL goes to
                // TWXNavigator.onLoadUrl.
                if (contentItem.getContentType().equals("weblink")) {
                    try {
                        Uri uri = Uri.parse(contentItem.getContentData());
                        if (uri.getScheme().equalsIgnoreCase("tp-paywall") && uri.getHost().equalsIgnoreCase("show")) {
                            swipeContainer.setEnabled(false);
                            TWXNavigator.navigateToPayWall("collection", collectionId, collectionTitle, true, false, false, null, this);
                        } else if (uri.getScheme().equalsIgnoreCase("tp-restore-purchases")) {
                            // nothing
                        } else if (uri.getScheme().equalsIgnoreCase("tp-pagelink") || uri.getScheme().equalsIgnoreCase("navto")) {

                            // tp-pagelink carries a 1-based page in the path and navto a 0-based
                            // page in the fragment. For example, path "/5" is trimmed to "5" and
                            // becomes page 4, while fragment "5" stays page 5. A value that will
                            // not parse leaves page 0.
                            int pageNumber = 0;
                            try {
                                if ((uri.getScheme().equalsIgnoreCase("tp-pagelink"))) {
                                    String page = TWXString.trimStringByString(uri.getPath(), "/");
                                    pageNumber = Integer.valueOf(page) - 1;
                                } else if (uri.getScheme().equalsIgnoreCase("navto")) {
                                    String page = TWXString.trimStringByString(uri.getFragment(), "#");
                                    pageNumber = Integer.valueOf(page);
                                }
                            } catch (Exception ignore) {
                            }

                            Realm realm = Realm.getDefaultInstance();
                            boolean contentItemAvailable = false;
                            String contentItemId = null;
                            String contentItemProjectId = null;
                            String contentItemCollectionId = null;

                            // The URI host is the name of the target content item. If no item has
                            // that name, an error naming it is shown instead of navigating.
                            TWXContentItem twxContentItem = TWXContentRepository.contentItemByNamed(uri.getHost(), context, realm);
                            if (twxContentItem != null) {
                                contentItemAvailable = true;
                                contentItemId = twxContentItem.getId();
                                contentItemProjectId = twxContentItem.getProjectId();
                                contentItemCollectionId = twxContentItem.getCollectionId();
                            }
                            TWXContentRepository.closeRealm(realm);

                            if (contentItemAvailable) {
                                TWXNavigator.navigateToContentItem(contentItemId, contentItemCollectionId,
                                        contentItemProjectId, pageNumber, context);
                            } else {
                                String errorMessage = "Content item with name \"" + uri.getHost() + "\" doesn't exist in this collection";
                                TWXAlerter.showError(errorMessage, context);
                            }

                        } else {
                            // onLoadUrl returns false for URLs it cannot handle, and those produce
                            // an "unsupported URL" error that includes the address.
                            if (!TWXNavigator.onLoadUrl(contentItem.getContentData(), collectionProjectId, collectionTitle, this)) {
                                TWXAlerter.showError(translate(R.string.error_unsupported_url) + ": " + uri.toString(), context);
                            }
                        }
                    } catch (Exception e) {
                        TWXAlerter.showError(e.toString(), context);
                    }
                } else {
                    // A plain content item opens at page 0 within this collection and project.
                    TWXNavigator.navigateToContentItem(contentItem.getId(), this.collectionId, collectionProjectId, 0, this.context);
                }
            }
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

    /**
     * Handles taps from the drawer menu, closing the drawer first. The type string picks the
     * action, and for "contentItem" the extra is the item id.
     */
    public void dismissAction(String type, String extra) {
        drawerLayout.closeDrawers();

        if (type.equals("settings")) {
            TWXNavigator.navigateToSettingsForProject(collectionProjectId, this);
        } else if (type.equals("offline")) {
            toggleOfflineOption();
        } else if (type.equals("reload")) {
            // Called through TWXClassKit by its method name, so renaming forceFullReloadWithHUD
            // breaks the drawer's reload action.
            TWXClassKit.callMethod(this, "forceFullReloadWithHUD");
        } else if (type.equals("debug")) {
            toggleDebugOption();
        } else if (type.equals("contentItem")) {
            Realm realm = Realm.getDefaultInstance();
            // The item is turned into a plain object before its Realm instance closes.
            // contentItemClicked then treats it exactly like a tap in the collection view.
            TWXContentItem _contentItem = TWXContentRepository.contentItemById(extra, this, realm);
            final TWXContentItemPojo contentItemObj = TWXRealmPojoAdapter.getPojoObjectFromContentItem(_contentItem);
            TWXContentRepository.closeRealm(realm);

            contentItemClicked(contentItemObj);
        }

    }

    /**
     * Called when a web page asks for full screen. The orientation lock is released, the window
     * goes full screen, and the action bar is hidden after noting whether it was showing.
     */
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback, WebView webView) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar().isShowing()) {
            actionBarShowing = true;
            getSupportActionBar().hide();
        } else {
            actionBarShowing = false;
        }

        mCustomWebview = webView;
        // Only one custom view can be shown at a time. A second request is refused at once through
        // its callback, while the first view stays.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
        } else {
            mCustomView = view;
            // The web view is hidden and the full-screen view is placed in the container above the
            // collection view. The callback is kept for hideCustomView.
            mCustomWebview.setVisibility(View.GONE);
            mCustomViewContainer.addView(view);
            mCustomViewCallback = callback;
            fullScreenWebview = true;
        }
    }

    /**
     * Back first leaves full-screen video. In a plain app at the root collection it moves the task
     * to the back and ends the process instead of returning to an earlier screen.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onBackPressed() {
        if (fullScreenWebview) {
            hideCustomView();
            return;
        } else {
            if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypePlain && isRootCollection) {
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Undoes showCustomView: rebuilds the action bar, leaves full screen and shows the bar only if
     * it was visible before. The stored view is then removed and the page told through its
     * callback.
     */
    public void hideCustomView() {
        configureWithProjectId(collectionProjectId, showBackButton);

        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (actionBarShowing)
            getSupportActionBar().show();

        // With no custom view stored, only the window and action bar are restored and
        // fullScreenWebview keeps its value.
        if (mCustomView != null) {
            mCustomWebview.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            mCustomViewContainer.removeView(mCustomView);
            mCustomViewCallback.onCustomViewHidden();

            mCustomView = null;
            fullScreenWebview = false;
        }

    }

}

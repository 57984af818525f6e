/*
 * Shows the content items of one collection as horizontally swipeable detail pages, with a
 * table-of-contents list, an optional hamburger drawer and an action bar whose buttons follow the
 * project settings. onCreate copies the collection settings from Realm into fields and builds the
 * pager, the TOC list and the empty view. It then either runs a full project reload or calls
 * reloadData directly. reloadData turns the collection's detail and TOC items into pojo lists, and
 * page selection, scrolling, menus and URL handling all index those lists by the pager position
 * kept in currentIndex. Notifications from the shared observable reach the pager on the main
 * thread, and URLs raised by the pages are routed by scheme to toolbar, TOC, share, paywall,
 * article-navigation or page-link handling.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.kits.TWXTimerKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;
import com.allalin.twixlreader.views.TOC.TWXTOCMenuAdapter;
import com.allalin.twixlreader.views.TOC.TWXTOCMenuItem;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.detail.TWXDetailPage;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.TWXDetailPageDelegate;
import com.allalin.twixlreader.views.detail.TWXDetailScrollView;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;
import com.allalin.twixlreader.views.menu.TWXMenuView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import needle.Needle;

/**
 * Acts as its own TOC-menu listener, pager listener, observer of TWXObservableObject, detail-page
 * delegate and drawer listener, so all page, menu and drawer events end up in the methods below.
 */
public final class TWXDetailCollectionActivity extends TWXBaseActivity implements
        TWXTOCMenuAdapter.MenuItemSelectedListener,
        ViewPager.OnPageChangeListener,
        Observer,
        TWXDetailPageDelegate,
        DrawerLayout.DrawerListener {
    /**
     * Read once in onResume and passed to the current article's autoplay, then reset to false so
     * that later resumes start autoplay normally; being public and static, it can be set before
     * this activity is resumed.
     */
    public static boolean fromFullScreen = false;

    /**
     * Layered over the pager inside the content frame; its button calls forceFullReload, and
     * showEmptyViewIfNeeded decides from the item count whether it is shown.
     */
    private TWXErrorWithButtonView emptyView;
    /**
     * Id from the launch intent; it is handed to the pager's constructor and is kept as
     * initialContentItemId only when Realm knows the item.
     */
    private String contentItemId;
    /**
     * Starts as the intent extra, but setPrivateSettingCollection overwrites it with the id of the
     * collection that was actually loaded, which for a root collection is looked up by project.
     */
    private String collectionId;
    private String collectionTitle;
    private String collectionProjectId;
    /**
     * Compared in reloadData with collectionPreviousOpenCollectionAs; when the two differ the
     * activity is replaced by the view that the new value asks for.
     */
    private String collectionOpenCollectionAs;
    private String collectionPreviousOpenCollectionAs;
    private boolean collectionProjectAllowSocialSharing;
    /**
     * Used together with collectionRequiresEntitlements: a collection that needs entitlements
     * while the project has no token gets the paywall.
     */
    private boolean collectionProjectHasEntitlementsToken;
    /**
     * Remembered so onResetSwiping can restore the collection style's setting after a page has
     * turned swiping off; stays false when the collection has no style.
     */
    private boolean collectionStyleAllowSwipingInDetailView;
    /**
     * Cleared only when the intent extra showBackButton equals "N"; passed on every
     * configureWithProjectId call.
     */
    private boolean showBackButton = true;
    /**
     * Item the pager scrolls to after each reloadData; it defaults to the first detail item and is
     * updated by configureForCurrentItem, so a reload returns to the article that was last shown.
     */
    private String initialContentItemId;
    /**
     * Mirrors the collection's offline flag in Realm; each change here is written back through a
     * transaction and followed by a menu rebuild.
     */
    private boolean isOffline = false;
    /**
     * When the project keeps all data offline the offline button is never installed, because there
     * is nothing left to switch.
     */
    private boolean keepDataOffline = false;
    /**
     * Starts true and is not changed anywhere in this class; it gates the offline button together
     * with keepDataOffline.
     */
    private boolean allowCollectionDownload = true;
    /**
     * Copied from the collection on each reloadData; false shows the paywall with no close option.
     */
    private boolean collectionPurchased;
    private boolean collectionRequiresEntitlements;

    /**
     * The pager that hosts one detail page per entry of items; its position equals the index into
     * items.
     */
    private TWXDetailScrollView twxDetailScrollView;
    /**
     * Right-aligned table-of-contents overlay, hidden until a TOC action makes it visible; back
     * closes it first in non-plain apps.
     */
    private RecyclerView menuListview;

    // Handle Hamburger menu:
    private DrawerLayout drawerLayout;
    /**
     * Kept in step with the drawer through onDrawerOpened and onDrawerClosed, so the hamburger
     * button knows whether to open or close.
     */
    private boolean drawerOpen = false;
    /**
     * Container inside the drawer; reloadData empties it and adds a freshly built TWXMenuView each
     * time the hamburger menu is in use.
     */
    private RelativeLayout hamburgerContainer;

    /**
     * Project value in density-independent units; it is multiplied by the screen density before
     * use, so 300 on a density of 2.0 gives 600 pixels.
     */
    private float hamburgerMenuWidth;
    /**
     * Decides whether reloadData looks the collection up by project, whether back is ignored, and
     * how paywall and navigation-stack results are handled.
     */
    private boolean isRootCollection;
    // Index of the article currently shown. The neighbouring items are rendered lazily,
    // on the first swipe towards the left or the right.
    private int currentIndex = 0;
    /**
     * Reset to false whenever a new page settles and set on the first drag towards that side, so
     * renderItem runs at most once per neighbour and settled page.
     */
    private boolean leftItemRendered = false;
    private boolean rightItemRendered = false;

    // Page to open within the initial content item.
    private int startupPageNumber = 0;

    // When true, the project uses a hamburger (drawer) menu with its action bar at the bottom.
    private boolean useHamburgerMenu = false;

    // Fullscreen handling:
    private View mCustomView;
    /**
     * Callback of the web view's full-screen custom view; it must be told the view is hidden when
     * the custom view is removed or refused.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Layer added to the content frame after the pager container, so a full-screen video view
     * placed in it is drawn above the pages.
     */
    private RelativeLayout mCustomViewContainer;
    /**
     * Web view that requested full screen; it is hidden while the custom view is shown and made
     * visible again in hideCustomView.
     */
    private WebView mCustomWebview;
    private boolean actionBarShowing;
    /**
     * True while a custom view is shown; onBackPressed then leaves full screen instead of going
     * back.
     */
    private boolean fullScreenWebview = false;

    /**
     * Detail items of the collection as pojos, so they stay usable after each Realm instance is
     * closed; their order matches the pager positions.
     */
    ArrayList<TWXContentItemPojo> items;
    /**
     * Items for the table of contents, loaded separately from the detail items; the menu is filled
     * only when there are at least two.
     */
    ArrayList<TWXContentItemPojo> tocItems;

    //hamburger menu
    private TWXMenuView twxMenuView;
    /**
     * Created in onCreate after the first reloadData call has already run, which is why onCreate
     * fills it itself.
     */
    private TWXTOCMenuAdapter tocMenuAdapter;
    /**
     * This activity, used as context inside the anonymous callbacks and by
     * setPrivateSettingCollection, so it must be set before any collection is read.
     */
    private Activity context;

    /**
     * Reads the collection settings, builds every view and starts loading; the overlay window
     * feature is requested before super.onCreate and setContentView so that the action bar lies
     * over the pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Let the action bar overlay the content.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);

        // Paired with the printElapsed call at the end, which logs how long the whole startup
        // took.
        TWXTimerKit.startTimer();
        this.context = this;

        setContentView(R.layout.activity_detail);

        // Get the parameters:
        Intent myIntent = getIntent();
        // These extras may be missing: a missing pageNumber gives page 0, and a missing
        // contentItemId leaves the pager to open the first item.
        collectionId = myIntent.getStringExtra("collectionId");
        contentItemId = myIntent.getStringExtra("contentItemId");
        startupPageNumber = myIntent.getIntExtra("pageNumber", 0);

        // The back button can be turned off via the intent.
        if (myIntent.hasExtra("showBackButton")) {
            // Any value other than exactly "N" leaves the back button on.
            if (myIntent.getStringExtra("showBackButton").equals("N")) {
                showBackButton = false;
            }
        }

        // Read the collection data from Realm and keep it in memory, so the settings can easily be retrieved.
        boolean collectionStyleAvailable = false;
        // Defaults used when the collection has no collection style: no background colour, no
        // swiping and no scroll bars.
        String collectionStyleBackgroundColor = null;
        collectionStyleAllowSwipingInDetailView = false;
        boolean collectionStyleShowScrollbars = false;

        // A Realm instance is opened just for this block and closed below; everything needed later
        // is copied into fields first so that no managed object outlives it.
        Realm realm = Realm.getDefaultInstance();
        TWXCollection _collection = TWXContentRepository.collectionById(collectionId, context, realm);
        isOffline = _collection.isOffline();
        // Must run after context is set, since isPurchased is evaluated with it.
        setPrivateSettingCollection(_collection);
        if (_collection.getProject() != null) {
            // Only read when the project exists; otherwise keepDataOffline stays false and the
            // offline button can still appear.
            keepDataOffline = _collection.getProject().getKeepAllDataOffline();
        }
        if (_collection.getCollectionStyle() != null) {
            collectionStyleAvailable = true;
            collectionStyleBackgroundColor = _collection.getCollectionStyle().getBackgroundColor();
            collectionStyleAllowSwipingInDetailView = _collection.getCollectionStyle().getAllowSwipingInDetailView();
            collectionStyleShowScrollbars = _collection.getCollectionStyle().getShowScrollbars();
        }

        // The intent id is kept only when Realm has a matching item; otherwise
        // initialContentItemId stays null and reloadData falls back to the first detail item.
        if (!TextUtils.isEmpty(contentItemId)) {
            TWXContentItem _initialContentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
            if (_initialContentItem != null) {
                initialContentItemId = _initialContentItem.getId();
            }
        }

        // Closed before any view is created; the settings now live in the fields read above.
        TWXContentRepository.closeRealm(realm);

        // Sets the collection title in the action bar.
        setBarTitle(collectionTitle);

        // Sets up the action bar for the project, showing or hiding the back button as taken from
        // the intent.
        configureWithProjectId(collectionProjectId, showBackButton);

        // Set up the hamburger drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.menuDrawerLayout);
        // The listener keeps drawerOpen accurate, which onOptionsItemSelected relies on to toggle
        // the drawer.
        drawerLayout.addDrawerListener(this);
        hamburgerContainer = (RelativeLayout) findViewById(R.id.hamburgerContainer);

        // Create mCustomViewContainer. This one will be used for the videoView.
        FrameLayout containerFrame = (FrameLayout) findViewById(R.id.content_frame);
        // The pager container is added to the frame before the custom view container, so
        // full-screen videos lie on top of the pages.
        RelativeLayout container = new RelativeLayout(this);
        mCustomViewContainer = new RelativeLayout(this);

        containerFrame.addView(container);
        containerFrame.addView(mCustomViewContainer);

        // The pager receives the requested content item id at construction; items are only handed
        // over later in reloadData.
        twxDetailScrollView = new TWXDetailScrollView(context, contentItemId);
        // A fixed resource id is given to the pager, which hosts fragment-backed pages through the
        // fragment manager passed in reloadData.
        twxDetailScrollView.setId(R.id.my_viewpager);
        // Page events arrive in onPageSelected and onPageScrolled, and page delegate calls come
        // back to this activity.
        twxDetailScrollView.addOnPageChangeListener(this);
        twxDetailScrollView.setPageDelegate(this);

        if (collectionStyleAvailable) {
            // Without a collection style the pager keeps its own background, paging and scroll-bar
            // defaults.
            twxDetailScrollView.setBackgroundColor(TWXColorKit.parseColor(collectionStyleBackgroundColor));
            twxDetailScrollView.setPagingEnabled(collectionStyleAllowSwipingInDetailView);
            // Stored as the pager's default as well as applied now, so the style's choice can be
            // restored after a page disables swiping.
            twxDetailScrollView.setDefaultPagingEnabled(collectionStyleAllowSwipingInDetailView);
            twxDetailScrollView.setHorizontalScrollBarEnabled(collectionStyleShowScrollbars);
        }

        // Vertical scroll bars are off whatever the style says; only horizontal ones follow it.
        twxDetailScrollView.setVerticalScrollBarEnabled(false);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        twxDetailScrollView.setLayoutParams(lParams);
        container.addView(twxDetailScrollView);

        // Empty view:
        emptyView = new TWXErrorWithButtonView(this, R.string.error_view_nothing_here, R.string.error_view_no_articles_in_collection, R.string.error_view_refresh,
                new TWXCallback() {
                    // The empty view's button drops the project's next-reload date and reloads, so
                    // a collection without articles can be fetched again.
                    @Override
                    public void callback() {
                        forceFullReload();
                    }
                });
        // Hidden at first; showEmptyViewIfNeeded in reloadData reveals it when there are no detail
        // items.
        emptyView.setVisibility(View.INVISIBLE);
        // Added last, so it is drawn over the pager and the custom view container.
        containerFrame.addView(emptyView);

        // A root collection opened as detail gets a full project reload, shown with the HUD if the
        // project has never been reloaded; every other collection just reads what is already in
        // Realm.
        if (isRootCollection && "detail".equals(collectionOpenCollectionAs)) {
            fullReload(false, true);
        } else {
            reloadData();
        }

        // The TOC list is built after the first reloadData call, so it must be filled explicitly
        // further down.
        menuListview = new RecyclerView(context);
        // On tablets the menu is 380 scaled pixels wide, on phones it fills the width:
        int width = TWXPixelKit.scaledPixel(380, context);
        // On phones the TOC covers the full width; on tablets it stays 380 scaled pixels wide on
        // the right.
        if (TWXDeviceKit.isPhone(context)) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        // The top margin equals the action bar height, so the list starts below the overlaid
        // action bar.
        RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        // Scale the margins:
        TWXPixelKit.setScaledMargins(listViewParams, 0, TWXDeviceKit.getActionBarHeight(context), 0, 0, context);
        listViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // Invisible until onDetailPageShowTOC or onDetailPageToggleTOC shows it.
        menuListview.setVisibility(View.INVISIBLE);
        menuListview.setLayoutParams(listViewParams);
        menuListview.setLayoutManager(new LinearLayoutManager(this));
        menuListview.setItemAnimator(new DefaultItemAnimator());
        tocMenuAdapter = new TWXTOCMenuAdapter(this);
        menuListview.setAdapter(tocMenuAdapter);

        // Colour the listview:
        TWXProject _project;
        // A second short-lived Realm instance gives the project's navigation bar colours, so the
        // TOC matches the action bar.
        realm = Realm.getDefaultInstance();
        _project = TWXContentRepository.projectById(collectionProjectId, context, realm);
        int backgroundColor = TWXColorKit.parseColor(_project.getNavBarBackgroundColor());
        int foregroundColor = TWXColorKit.parseColor(_project.getNavBarForegroundColor());
        TWXContentRepository.closeRealm(realm);
        menuListview.setBackgroundColor(backgroundColor);
        tocMenuAdapter.setForegroundColor(foregroundColor);

        container.addView(menuListview);
        // Needed here because reloadData's own update skips the menu while tocMenuAdapter is still
        // null, which it is during the first synchronous reload; after an asynchronous reload the
        // later call in reloadData refreshes it again.
        tocMenuAdapter.setMenuItems(getMenuItems(), this);

        // From now on notifications posted on the shared observable are passed on to the pager by
        // update.
        TWXObservableObject.getInstance().addObserver(this);

        // TRACK THE ANALYTICS:
        TWXAnalytics.sharedAnalytics(context).startSessionForProjectId(collectionProjectId);
        // Records the start of a session for the project and a view of this collection in detail
        // mode.
        TWXAnalytics.sharedAnalytics(context).trackCollectionIdView(collectionId, TWXAppConstants.kCollectionViewModeDetail);

        TWXTimerKit.printElapsed("Detail collection view startup", context);
    }

    /**
     * Copies the collection's settings into fields so that the Realm instance can be closed;
     * called at startup and on every reloadData, so the fields follow the latest data.
     */
    private void setPrivateSettingCollection( TWXCollection collection) {
        collectionId = collection.getId();
        isRootCollection = collection.isRoot();
        collectionTitle = collection.getTitle();
        collectionProjectId = collection.getProjectId();
        if (collection.getProject() != null) {
            collectionProjectAllowSocialSharing = collection.getProject().getAllowSocialSharing();
        }
        collectionOpenCollectionAs = collection.getOpenCollectionAs();
        collectionPreviousOpenCollectionAs = collection.getPreviousOpenCollectionAs();
        // Purchase state is evaluated with the activity context, so context must already be set.
        collectionPurchased = collection.isPurchased(context);
        collectionRequiresEntitlements = collection.isRequiresEntitlements();
        collectionProjectHasEntitlementsToken = collection.getProject().hasEntitlementToken();
    }

    /**
     * Reapplies the action bar and the current item's setup each time the activity returns, which
     * restarts autoplay, updates the last-visit date and rebuilds the menu.
     */
    @Override
    protected void onResume() {
        super.onResume();

        configureWithProjectId(collectionProjectId, showBackButton);
        // Passes on whether we come back from full screen, so the article's autoplay can take that
        // into account.
        configureForCurrentItem(fromFullScreen);

        // Reset so that the next resume is treated as an ordinary one.
        fromFullScreen = false;

        // Register again with the observable object (duplicates are ignored):
        TWXObservableObject.getInstance().addObserver(this);
    }

    /**
     * Paired with onResume: while stopped, no notifications reach the pager.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unregister from the observable object:
        TWXObservableObject.getInstance().deleteObserver(this);
    }

    // region - Menu delegate
    @Override
    public void menuItemSelected(String menuItem, String contentItemId) {
        // Setting the adapter's initial id first means a page fragment that has yet to be created
        // opens on the chosen item.
        twxDetailScrollView.adapter.initialContentItemId = contentItemId;
        moveToContentItem(contentItemId, 0);
        // The TOC is hidden once a choice is made, whether or not the item lies in this
        // collection.
        menuListview.setVisibility(View.INVISIBLE);
    }
    // endregion

    // region - Drawer handling
    // Used when the slide menu is used, not the list view

    @Override
    public void onDrawerClosed(View drawerView) {
        // Drawer state is tracked only to choose between opening and closing in
        // onOptionsItemSelected.
        this.drawerOpen = false;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        this.drawerOpen = true;
    }

    /**
     * Required by DrawerLayout.DrawerListener; state changes need no handling here.
     */
    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Required by DrawerLayout.DrawerListener; slide progress is not used.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }
    // endregion

    // region - Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Hamburger projects show offline, share, TOC and menu buttons, with a loading button
        // replacing TOC and menu during a background reload; other projects show reload or
        // loading, offline, share, TOC and, for plain apps on a root collection opened as detail,
        // settings.
        if ( useHamburgerMenu ) {
            if (!keepDataOffline && allowCollectionDownload) {
                this.installOfflineButton(menu, collectionProjectId, isOffline);
            }
            // Share is offered only when the article at the pager position has a non-empty article
            // URL.
            if ( getCurrentContentItem() != null && !TextUtils.isEmpty( getCurrentContentItem().getArticleUrl() )) {
                this.installShareButton(menu, collectionProjectId, collectionProjectAllowSocialSharing );
            }
            // Set by fullReload while a project reload runs without the HUD.
            if ( this.isLoadingBackground ) {
                this.installLoadingButton(menu, null );
            }
            else {
                this.installTocButton(menu, collectionId, collectionProjectId );
                this.installMenuButton(menu, collectionProjectId );
            }
        }
        else {
            if ( this.isLoadingBackground ) {
                this.installLoadingButton(menu, null);
            } else {
                this.installReloadButton(menu, collectionProjectId);
            }
            if (!keepDataOffline && allowCollectionDownload) {
                this.installOfflineButton(menu, collectionProjectId, isOffline);
            }
            if ( getCurrentContentItem() != null && !TextUtils.isEmpty( getCurrentContentItem().getArticleUrl() )) {
                this.installShareButton(menu, collectionProjectId, collectionProjectAllowSocialSharing );
            }

            this.installTocButton(menu, collectionId, collectionProjectId );

            // Settings appear only where this activity is the app's start screen, namely a plain
            // app showing its root collection as detail.
            if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypePlain && isRootCollection &&
                    "detail".equalsIgnoreCase(collectionOpenCollectionAs) ) {
                this.installSettingsButton(menu, collectionProjectId);
            }
        }
        // Returning true keeps the menu displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The hamburger button opens the drawer from the end edge, or closes it when it is already
        // open.
        if ( item.getItemId() == TWXActivityKit.kHamburgerMenuId ) {
            if (drawerOpen) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(Gravity.END);
            }
        }
        else if ( item.getItemId() == TWXActivityKit.kOfflineMenuId ) {
            // Offline is handled here so that the size checks and dialogs of toggleOfflineOption
            // run.
            toggleOfflineOption();

        }
        else {
            // If there is a current content item -> pass it along instead of only the collection
            boolean handledResponse = false;
            // Every other button goes to TWXActivityKit, which receives the current item's id when
            // there is one so actions apply to the article, not just the collection.
            TWXContentItemPojo contentItem = getCurrentContentItem();
            try {
                if (contentItem != null) {
                    String contentItemId = contentItem.getId();
                    handledResponse = TWXActivityKit.onOptionsItemSelected(this, item, collectionProjectId, contentItemId);
                }
                else {
                    handledResponse = TWXActivityKit.onOptionsItemSelected(this, item, collectionProjectId, null);
                }
            } catch ( Exception e) {
                TWXLogger.error(e);
            }

            // Stays false if the handler threw, so the system can fall back to its own handling.
            return handledResponse;
        }

        // Hamburger and offline presses always count as handled.
        return true;
    }

    /**
     * Computes newOffline synchronously; while a confirmation dialog is pending it equals
     * isOffline, so nothing is written here and the dialog callback applies the change itself.
     * Only immediate changes reach the write at the end: leaving offline with nothing stored, or
     * going offline with everything already downloaded.
     */
    private void toggleOfflineOption() {
        Realm realm;
        boolean newOffline;

        // Currently offline: switching off deletes the locally stored data, so its size is summed
        // first.
        if ( isOffline ) {
            // Sums the disk usage of every item in the collection; items using 2 MB and 3 MB give
            // 5 MB, shown in readable form in the dialog.
            long totalNewSize = 0L;
            realm = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);
                    totalNewSize += item.getDiskUsage();
                }
            }

            // Nothing is stored, so offline is switched off at once without asking.
            if (totalNewSize == 0L) {
                newOffline = false;
            } else {
                // Kept unchanged for now; the delete dialog's callback performs the switch if the
                // user confirms.
                newOffline = isOffline;

                TWXAlerter.showOkCancel(getResources().getString(R.string.offline_dialog_delete_title), getResources().getString(R.string.offline_dialog_delete_text, TWXDiskUsageKit.readableFileSize(totalNewSize)),
                        context, getResources().getString(R.string.offline_button_delete), getResources().getString(R.string.offline_button_cancel), new TWXCallbackCompletion() {
                            @Override
                            public void complete(String message) {
                                // Only the "OK" answer deletes; any other answer leaves the
                                // collection offline.
                                if (message.equals("OK")) {
                                    // A new Realm instance is opened because the callback runs
                                    // after the outer instance was closed.
                                    Realm realm = Realm.getDefaultInstance();
                                    RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm);
                                    if (items.size() > 0) {
                                        for (int i = 0; i < items.size(); i++) {
                                            TWXContentItem item = items.get(i);
                                            // Only items that hold data are cleared, and their
                                            // usage is set to 0 so a later sum sees nothing left.
                                            if (item.getDiskUsage() > 0L) {
                                                item.clearDiskCache(context);

                                                // Each change to disk usage is written in its own
                                                // transaction inside the loop.
                                                realm.beginTransaction();
                                                item.setDiskUsage(0L);
                                                realm.commitTransaction();
                                            }
                                        }
                                    }

                                    // The field and the stored collection are both updated, and
                                    // the menu is rebuilt so the offline button shows the new
                                    // state.
                                    isOffline = false;
                                    TWXCollection _collection = TWXContentRepository.collectionById(collectionId, context, realm);
                                    realm.beginTransaction();
                                    _collection.setIsOffline(isOffline);
                                    realm.commitTransaction();
                                    TWXContentRepository.closeRealm(realm);
                                    invalidateOptionsMenu();

                                }
                            }
                        });
            }
        } else {
            // Going offline: the projected cache size is the current local storage plus what the
            // offline queue has already counted plus the size still to download.
            long maxSize = TWXReaderSettings.maxCacheSize(context);
            long totalSize = TWXFileKit.fileSize(TWXContentRepository.localPath(context)) + TWXOfflineDownloadQueue.fileSize;
            long totalNewSize = 0L;
            int imageCount = 0;
            // Ids rather than Realm objects are kept, because the Realm instance is closed before
            // the dialog callback runs.
            final ArrayList<String> contentItems = new ArrayList<>();

            Realm realm2 = Realm.getDefaultInstance();
            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collectionId, context, realm2);
            if (items.size() > 0) {
                for (int i = 0; i < items.size(); i++) {
                    TWXContentItem item = items.get(i);
                    // An item needs work when its content isn't downloaded or its cover image has
                    // no offline copy yet.
                    if (!item.isDownloaded(context) || !item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                        contentItems.add(item.getId());

                        if (!item.isDownloaded(context)) {
                            // Only missing content adds to the size estimate; missing cover images
                            // are counted but not sized.
                            totalNewSize += item.getRealContentSize(context);
                        }

                        if (!item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                            imageCount++;
                        }
                    }
                }
            }

            TWXContentRepository.closeRealm(realm2);

            // Example: limit 500 MB, 420 MB stored, 30 MB queued and 80 MB new gives 530 MB, above
            // the limit, so the no-space error is shown.
            totalSize += totalNewSize;
            // Final copy so the dialog callback can pass the image count to the queue.
            final int imageCountFinal = imageCount;

            // A limit of 0 or less skips the size check entirely.
            if (maxSize > 0L && totalSize > maxSize) {
                TWXAlerter.showError(getResources().getString(R.string.offline_no_space, TWXDiskUsageKit.readableFileSize(totalNewSize)), context);
                // Equals the current value, which is false here, so nothing is written below.
                newOffline = false;
            } else {
                // Everything is already downloaded, so the collection becomes offline at once
                // without a dialog.
                if (contentItems.size() == 0) {
                    newOffline = true;
                } else {

                    // Kept unchanged for now; the download dialog's callback performs the switch
                    // if the user confirms.
                    newOffline = isOffline;
                    TWXAlerter.showOkCancel(getResources().getString(R.string.offline_dialog_title), getResources().getString(R.string.offline_dialog_text, TWXDiskUsageKit.readableFileSize(totalNewSize)),
                            context, getResources().getString(R.string.offline_button_download), getResources().getString(R.string.offline_button_cancel), new TWXCallbackCompletion() {
                                @Override
                                public void complete(String message) {
                                    if (message.equals("OK")) {
                                        // The state is stored before the downloads start, so the
                                        // menu already shows offline while content is still
                                        // arriving.
                                        isOffline = true;

                                        Realm realm = Realm.getDefaultInstance();
                                        TWXCollection _collection = TWXContentRepository.collectionById(collectionId, context, realm);
                                        realm.beginTransaction();
                                        _collection.setIsOffline(isOffline);
                                        realm.commitTransaction();
                                        TWXContentRepository.closeRealm(realm);

                                        invalidateOptionsMenu();
                                        if (contentItems.size() > 0) {
                                            // Register the cover images that will be downloaded.
                                            TWXOfflineDownloadQueue.addImages(context, imageCountFinal);

                                            // Each item is re-read in its own Realm instance and
                                            // checked again, since its state may have changed
                                            // while the dialog was open.
                                            for (int i = 0; i < contentItems.size(); i++) {
                                                Realm realm1 = Realm.getDefaultInstance();
                                                TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItems.get(i), context, realm1);
                                                if (!contentItem.isDownloaded(context)) {
                                                    // Missing content is queued with the offline
                                                    // download type.
                                                    TWXDownloadAPITask.reloadContentItem(contentItems.get(i), TWXDownloadManager.kDownloadTypeOffline, context, true);
                                                }

                                                if (!contentItem.getCoverImageUrl().equals(contentItem.getCoverImageUrlOffline())) {
                                                    String coverUrl = contentItem.getCoverImageUrl();
                                                    // The cover image is fetched for offline use and
                                                    // linked to the content item's id.
                                                    TWXPicassoKit.fetchImageForOffline(context, coverUrl, contentItems.get(i));
                                                }
                                                TWXContentRepository.closeRealm(realm1);
                                            }
                                        }
                                    }
                                }
                            });

                }
            }
        }

        // Writes only changes decided synchronously above; dialog paths have already left
        // newOffline equal to isOffline.
        if ( this.isOffline != newOffline ) {
            this.isOffline = newOffline;

            realm = Realm.getDefaultInstance();
            TWXCollection _collection = TWXContentRepository.collectionById(collectionId, this, realm);

            realm.beginTransaction();
            _collection.setIsOffline( this.isOffline );
            realm.commitTransaction();

            TWXContentRepository.closeRealm(realm);

            invalidateOptionsMenu();
        }
    }

    /**
     * Notifications may be posted from any thread, so the work is moved to the main thread before
     * it touches the pager.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Update the UI on the main thread:
        Needle.onMainThread()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // The payload is cast to TWXNotification, so the observable must only post
                        // that type to this observer.
                        twxDetailScrollView.sendNotification((TWXNotification) data );
                    }
                });
    }

    // endregion

    // region - reload data
    public void forceFullReload() {
        // clear the NextFullReload, so treat the collection as dirty
        if ( collectionProjectId != null ) {
            // Clearing the next-reload date makes fullReload's date check fail, so a network
            // reload starts whenever this is called.
            TWXProject project;
            Realm realm = Realm.getDefaultInstance();
            project = TWXContentRepository.projectById(collectionProjectId, context, realm );
            if (project != null) {
                realm.beginTransaction();
                project.setNextFullReload( null, context );
                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);
        }

        // With both flags false the progress shows as the loading button in the action bar, not as
        // the HUD.
        fullReload( false, false );
    }

    /**
     * Same as forceFullReload but with the HUD; used after the paywall, entitlements and hamburger
     * reload actions.
     */
    public void forceFullReloadWithHUD() {
        // clear the NextFullReload, so treat the collection as dirty
        if ( collectionProjectId != null ) {
            TWXProject project;
            Realm realm = Realm.getDefaultInstance();
            project = TWXContentRepository.projectById(collectionProjectId, context, realm );
            if (project != null) {
                realm.beginTransaction();
                project.setNextFullReload( null, context );
                realm.commitTransaction();
            }
            TWXContentRepository.closeRealm(realm);
        }

        // With showMessage true, fullReload always shows the HUD, which reloadData dismisses at
        // the end.
        fullReload( true, false );
    }


    /**
     * Skips the network when a next-reload date exists and is still in the future or the network
     * is unreachable, and then only rereads Realm. Otherwise it shows progress, reloads the
     * project, and in the callback stores a new next-reload date, hides the progress and either
     * reloads the data or shows the error.
     */
    private void fullReload(boolean showMessage, boolean onCreate) {
        Realm realm = Realm.getDefaultInstance();
        TWXProject _project = TWXContentRepository.projectById(collectionProjectId, context, realm);
        String projectId = _project.getId();
        // Captured before the Realm instance is closed; a null value means the project has never
        // been fully reloaded, which decides the HUD at startup.
        Date nextFullReload = _project.getNextFullReload();

        // check if reload needs to be done for this collection
        if ( _project.getNextFullReload() != null && ( TWXDateKit.twxIsInTheFuture(_project.getNextFullReload()) ||
                !TWXHttpKit.isReachable( context ) ) ) {

            TWXLogger.info("Collection doesn't need reload, next reload at " + _project.getNextFullReload());
            TWXContentRepository.closeRealm(realm);

            reloadData();
        }
        else {

            // Closed before the asynchronous reload so no Realm instance is held across it.
            TWXContentRepository.closeRealm(realm);

            // Show full progress when asked for, or when this activity is created before any reload was done;
            // otherwise use the background status.
            boolean progressShowed = false;
            // The HUD appears when asked for, or during onCreate before any reload has been done;
            // otherwise the action bar's loading button is used.
            if ( showMessage || (onCreate && nextFullReload == null) ) {
                TWXProgressHUD.showMessage( translate(R.string.loading), context );
                progressShowed = true;
            }
            else {
                // Rebuilding the menu swaps the reload or TOC buttons for the loading button.
                this.isLoadingBackground = true;
                invalidateOptionsMenu();
            }
            // Final copy so the callback removes the same kind of progress indicator that was
            // shown.
            final boolean progressShowedFinal = progressShowed;

            TWXApplicationAPITask.reloadProject(projectId, context, new TWXCallbackCompletion() {
                @Override
                public void complete(String error) {
                    // A fresh Realm instance, because the callback runs after the one above was
                    // closed.
                    Realm realm = Realm.getDefaultInstance();
                    TWXProject project = TWXContentRepository.projectById(collectionProjectId, context, realm );
                    if (project != null) {
                        realm.beginTransaction();
                        // The next-reload date is set on every completion, including errors, so a
                        // failed reload also waits until that date unless forced.
                        project.setNextFullReload( context );
                        realm.commitTransaction();
                    }
                    TWXContentRepository.closeRealm(realm);

                    if (progressShowedFinal) {
                        TWXProgressHUD.dismiss();
                    } else {
                        isLoadingBackground = false;
                        invalidateOptionsMenu();
                    }

                    // A null error means the reload succeeded and Realm holds new data; on an
                    // error the old data stays and only the message is shown.
                    if ( error == null ) {
                        reloadData();
                    }
                    else {
                        TWXAlerter.showError(error, context);
                    }
                }
            });
        }
    }

    // This method refreshes or reloads the realm items for this activity.
    private void reloadData() {
        // Refresh the objects and lists from the realm:

        TWXCollection _collection;
        // Rereads the collection, rebuilds the hamburger menu, and either replaces this activity
        // when the collection's display mode changed or reloads the pager, TOC, empty view and
        // paywall.
        Realm realm = Realm.getDefaultInstance();

        // A root collection is found through its project, so collectionId is replaced by whatever
        // collection that lookup returns.
        if ( isRootCollection ) {
            _collection = TWXContentRepository.rootCollectionForProjectId(collectionProjectId, context, realm);
        }
        else {
            _collection = TWXContentRepository.collectionById(collectionId, context, realm);
        }

        // Save the collection data in private vars.
        setPrivateSettingCollection( _collection );

        // Read on every reload, so the options menu and the drawer follow project changes.
        useHamburgerMenu = _collection.getProject().isUseHamburgerMenu();

        if ( this.useHamburgerMenu ) {
            hamburgerMenuWidth = _collection.getProject().getHamburgerMenuWidth();
            int backgroundColor = TWXColorKit.parseColor(_collection.getProject().getNavBarBackgroundColor());
            int foregroundColor = TWXColorKit.parseColor(_collection.getProject().getNavBarForegroundColor());
            int appTintColor = TWXColorKit.parseColor(_collection.getProject().getNavBarTintColor());
            boolean settingsIcon = false;
            boolean offlineIcon = false;
            boolean reloadIcon = false;
            boolean debugIcon = false;
            boolean shareIcon = false;

            // Settings is always offered in the hamburger menu; offline, debug and share icons
            // stay off here.
            settingsIcon = true;

            // If app is reviewer/debug show the reload icon
            if ( TWXReaderSettings.appType(this ) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer || TWXDebugKit.isDebugMode() ) {
                reloadIcon = true;
            }

            // A new menu view is built on every reload; the container is cleared before it is
            // added so only one is shown.
            twxMenuView = new TWXMenuView(this, "detail", hamburgerMenuWidth);

            //configure with collection id that is loaded by default
            String collectionId = TWXContentRepository.getHamburgerCollection(collectionProjectId);
            if (collectionId != null) {
                twxMenuView.configureWithCollection(collectionId);
            }

            // The menu's bottom bar uses the navigation bar colours and shows the current offline
            // state.
            twxMenuView.configureActionBarBottom(backgroundColor, foregroundColor, appTintColor, settingsIcon, offlineIcon,
                    this.isOffline, reloadIcon, debugIcon, mustAddDebugInfo, shareIcon);
        }

        TWXContentRepository.closeRealm(realm);

        // Put the slide menu in the drawer if available for the collection
        if ( useHamburgerMenu ) {
            // The menu view and its drawer container get the same pixel width, e.g. 280 at density
            // 3.0 gives 840 pixels.
            RelativeLayout.LayoutParams menuViewParams = new RelativeLayout.LayoutParams((int) (hamburgerMenuWidth * TWXDeviceKit.getDensity(this)), ViewGroup.LayoutParams.MATCH_PARENT);
            DrawerLayout.LayoutParams drawerViewParams = (DrawerLayout.LayoutParams) hamburgerContainer.getLayoutParams();
            drawerViewParams.width = (int) (hamburgerMenuWidth * TWXDeviceKit.getDensity(this));
            hamburgerContainer.setLayoutParams(drawerViewParams);

            //add view to hamburger container
            hamburgerContainer.removeAllViews();
            // Clearing first keeps repeated reloads from stacking menu views in the drawer.
            hamburgerContainer.addView(twxMenuView, menuViewParams);
        }

        // Sets the collection title in the action bar.
        setBarTitle(collectionTitle);
        configureWithProjectId(collectionProjectId, showBackButton);

        // The empty view is told which collection it stands for before showEmptyViewIfNeeded
        // decides on its visibility.
        emptyView.configureWithCollection(collectionId, context );

        // TextUtils.equals treats two nulls as equal, so a collection with neither value set never
        // triggers the replacement.
        if ( !TextUtils.equals(collectionOpenCollectionAs, collectionPreviousOpenCollectionAs) ) {
            // replace activity if the collection should be opened in another way.

            // First save the last openCollectionAs, otherwise the rootReload will continuously run
            realm = Realm.getDefaultInstance();
            TWXCollection collection = TWXContentRepository.collectionById(collectionId, context, realm);

            realm.beginTransaction();
            collection.setPreviousOpenCollectionAs(collectionOpenCollectionAs);
            realm.commitTransaction();

            TWXContentRepository.closeRealm(realm);
            // The HUD started by a forced reload is dismissed here as well, because this path
            // returns before the dismiss at the end.
            TWXProgressHUD.dismiss();
            // Opens the collection in its new display mode; this activity then finishes so it is
            // replaced, not stacked.
            TWXNavigator.navigateToViewControllerForCollection(collectionId, null, this, collectionOpenCollectionAs, true, 0 );
            finish();

        }
        else {
            // Load the detail and TOC items:
            realm = Realm.getDefaultInstance();
            // Detail items feed the pager and TOC items feed the menu; both are converted to pojos
            // so they stay valid after closing Realm.
            RealmResults<TWXContentItem> items2 = TWXContentRepository.allDetailContentItemsForCollectionId(collectionId, context, realm);
            items = TWXRealmPojoAdapter.getPojoArrayFromContentItems(items2, 0);

            RealmResults<TWXContentItem> tocItems2 = TWXContentRepository.allTocContentItemsForCollectionId(collectionId, context, realm);
            tocItems = TWXRealmPojoAdapter.getPojoArrayFromContentItems(tocItems2, 0);
            TWXContentRepository.closeRealm(realm);

            // Rebuild the actionbar
            supportInvalidateOptionsMenu();

            // Pass the data to the pageview
            twxDetailScrollView.reloadData(getSupportFragmentManager(), items, startupPageNumber);

            // Default the initial content item to the first item, then scroll to it.
            if ( items != null && items.size() >  0 ) {
                // With no valid start item, the first detail item is used.
                if ( initialContentItemId == null ) {
                    try {
                        initialContentItemId = items.get(0).getId();
                    } catch (Exception e) {
                        TWXLogger.error(e);
                    }
                }
                // Scrolls to the start item on its first page; the startup page number was already
                // given to the pager above.
                moveToContentItem(initialContentItemId, 0);
            }
            // Shows or hides the empty view from the number of detail items.
            showEmptyViewIfNeeded(items.size(), emptyView);
            // While the empty view is attached, the navigation tools are forced visible so the
            // action bar and its reload buttons can be reached.
            if ( emptyView.getParent() != null ) {
                this.onDetailPageShowNavigationTools();
            }

            // Tell the menu that the table of content has changed.
            if ( tocMenuAdapter != null ) {
                // During onCreate's first reload the adapter does not exist yet, so this only
                // refreshes the menu on later reloads.
                tocMenuAdapter.setMenuItems(getMenuItems(), this);
            }

            // An unpurchased collection, or one requiring entitlements without a project token,
            // gets the paywall with no close option.
            if ( !collectionPurchased ) {
                // Show the paywall
                actionShowPaywall( false );
            }
            else if ( collectionRequiresEntitlements && !collectionProjectHasEntitlementsToken ) {
                actionShowPaywall( false );
            }

            // Ends a HUD started by fullReload or forceFullReloadWithHUD.
            TWXProgressHUD.dismiss();
        }
    }
    // endregion

    // region - Paywall
    private void actionShowPaywall(boolean allowClose) {
        // The paywall is shown only for collections opened as detail; in other display modes
        // nothing happens here.
        if ( "detail".equalsIgnoreCase(collectionOpenCollectionAs)) {
            // allowClose is false when the paywall follows from the collection's state and true
            // when a page asked for it.
            TWXNavigator.navigateToPayWall("collection", collectionId, collectionTitle, allowClose, false, false, null, this);
        }
    }

    // Called when the paywall, entitlements, settings or a child activity returns,
    // so the collection can reload now.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results lead to any action; cancelled results leave the activity as it
        // is.
        super.onActivityResult(requestCode, resultCode, data);

        if ( resultCode == RESULT_OK ) {
            // if the subscription is finished OK, just reload the full collection.
            if ( requestCode == TWXActivityKit.kPaywallRequestCode ) {
                // The paywall reports how it was closed in the message extra.
                String message = data.getStringExtra("message");

                // A root collection always reloads after the paywall; a child collection finishes
                // on FINISH, does nothing on JUSTCLOSE and reloads on any other message.
                if (isRootCollection) {
                    configureForCurrentItem(false);
                    forceFullReloadWithHUD();
                }
                else {
                    if ( message.equals("FINISH") ) {
                        finish();
                    }
                    else if ( !message.equals("JUSTCLOSE") ) {
                        configureForCurrentItem(false);
                        forceFullReloadWithHUD();
                    }
                }
            }
            else if (requestCode == TWXActivityKit.kEntitlementsRequestCode) {
                // New entitlements need fresh data, so the reload is forced and shown with the
                // HUD.
                forceFullReloadWithHUD();
            } else if (requestCode == TWXActivityKit.kSettingsRequestCode) {
                // After settings the reload is forced without the HUD, showing only the loading
                // button.
                configureForCurrentItem(false);
                forceFullReload();
            } else if (requestCode == TWXActivityKit.kNavigationStackCode && !isRootCollection) {
                // Read the stack depth from the extras, if present
                int stack = 0;
                // The depth travels as a string extra; when it is missing the depth counts as 0
                // and nothing closes.
                if (data.hasExtra("stack")) {
                    stack = Integer.parseInt(data.getStringExtra("stack"));
                }

                // only close the activity if the stack is larger than 1, and pass the decremented stack on
                if ( stack > 1 ) {
                    stack--;
                    // The activity's own launch intent is reused as the result data carrying the
                    // lower depth.
                    Intent intent = getIntent();
                    intent.putExtra("stack", Integer.toString(stack));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    }
    // endregion

    // region - TOC Menu actions
    public void contentItemClicked(TWXContentItemPojo contentItem) {
        // Only highlightable items react; the drawer closes, web links go through onLoadURL so tp-
        // schemes also work there, and other items open in their own detail view on page 0.
        try {
            if (contentItem.isHighlightable()) {

                //close menu
                if (drawerOpen) {
                    drawerLayout.closeDrawers();
                }

                //click on url => open url in-app-browser
                if (contentItem.getContentType().equals("weblink")) {
                    onLoadURL(contentItem.getContentData());
                }
                //else try to open the content item detail view
                else {
                    TWXNavigator.navigateToContentItem(contentItem.getId(), this.collectionId, this.collectionProjectId, 0, context);
                }
            }
        }
        catch ( Exception e ) {
            TWXLogger.error(e);
        }
    }

    // endregion

    // region - Swipe Handling with Observable

    private List<TWXTOCMenuItem> getMenuItems() {
        // Builds TOC entries only when there are at least two TOC items; with one or none the list
        // stays empty.
        List<TWXTOCMenuItem> menuItems = new ArrayList<>();
        String coverUrl;

        if (tocItems != null && tocItems.size() > 1) {
            for (int i = 0; i < tocItems.size(); i++) {
                try {
                    TWXContentItemPojo tocItem = tocItems.get(i);
                    coverUrl = tocItem.getTocImageUrl();
                    // Falls back to the cover image when the item has no TOC image.
                    if (TextUtils.isEmpty(coverUrl)) {
                        coverUrl = tocItem.getCoverImageUrl();
                    }
                    menuItems.add( new TWXTOCMenuItem(tocItem.getTocTitleText(), tocItem.getTocSubtitleText(), coverUrl, tocItem.getId()));
                } catch (Exception e) {
                    // An entry that fails to build is logged and skipped, so one bad item doesn't
                    // empty the whole TOC.
                    TWXLogger.error(e);
                }
            }
        }
        return menuItems;
    }

    /**
     * Returns the item at the pager's position, or null when items aren't loaded yet, the position
     * lies past the end or reading fails.
     */
    private TWXContentItemPojo getCurrentContentItem() {
        try {
            if (items != null) {
                int currentItem = twxDetailScrollView.getCurrentItem();
                if (items.size() > currentItem) {
                    return items.get(currentItem);
                }
            }
        } catch (Exception e) {
            TWXLogger.error(e);
        }
        return null;
    }

    /**
     * Looks up a content item by name. The items of this activity are searched first, then all the content items
     * in the realm by name or id, also the ones that may not be displayed in the collection activity.
     *
     * @param contentItemName - the name of the contentItem
     * @param realm          -  using the realm instance which is already available.
     * @return TWXContentItemPojo - the matching content item
     */
    private TWXContentItemPojo getContentItemByName(String contentItemName, Realm realm) {
        // Matches the trimmed name case-insensitively against the loaded detail items first, then
        // asks the repository to search by name or id within this collection and project.
        TWXContentItemPojo contentItem;
        String s = contentItemName.trim();

        // try items
        if (items != null && !TextUtils.isEmpty(s)) {
            for (int i = 0; i < items.size(); i++) {
                try {
                    contentItem = items.get(i);
                    if (contentItem.getName().equalsIgnoreCase(s)) {
                        return contentItem;
                    }
                }
                catch ( Exception e) {
                    TWXLogger.error(e);
                }
            }
        }

        // The repository result is converted to a pojo so it can be used after the caller closes
        // Realm.
        contentItem = TWXRealmPojoAdapter.getPojoObjectFromContentItem(TWXContentRepository.contentItemByNameOrId(s, this.collectionId, this.collectionProjectId, context, realm));
        return contentItem;
    }
    // endregion

    // region - ViewPager delegate
    @Override
    public void onPageScrollStateChanged(int state) {
        // do nothing
    }

    /**
     * Queues low-priority downloads two and three pages ahead of the selected page; selecting page
     * 4 preloads items 6 and 7 when they exist.
     */
    @Override
    public void onPageSelected(int page) {

        // Define 2 items to preload:
        final int nextArticleIndex = page + 2;
        final int nextNextArticleIndex = page + 3;

        try {

            // Indexes past the end of items are skipped.
            if (nextArticleIndex < items.size()) {
                TWXDownloadAPITask.reloadContentItem(items.get(nextArticleIndex).getId(),
                        TWXDownloadManager.kDownloadTypeLow, context.getApplicationContext(), false );
            }

            if (nextNextArticleIndex < items.size()) {
                TWXDownloadAPITask.reloadContentItem(items.get(nextNextArticleIndex).getId(),
                        TWXDownloadManager.kDownloadTypeLow, context.getApplicationContext(), false );
            }

        } catch ( Exception e ) {
            TWXLogger.error(e);
        }
    }

    /**
     * A settled new position updates currentIndex, frees the neighbours and configures the new
     * item. While dragging, ViewPager reports the left page's position, so at index 5 a drag
     * towards 6 arrives as position 5 with a positive offset and renders 6, and a drag towards 4
     * arrives as position 4 and renders 4.
     */
    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
        // A zero pixel offset means the pager has settled on the page.
        if ( position != currentIndex && positionOffsetPixels == 0 ) {
            // clean up neighbouring items
            currentIndex = position;
            // Neighbours are cleaned up because they are rendered again on the next drag towards
            // them.
            twxDetailScrollView.cleanupItem( currentIndex-1 );
            twxDetailScrollView.cleanupItem( currentIndex+1 );

            // set initial values, cleaning up relevant items
            rightItemRendered = false;
            leftItemRendered = false;

            // Runs the same per-item setup as a programmatic scroll: start ids, navigation tools,
            // visit date, autoplay and menu.
            configureForCurrentItem(false);

            try {
                // Prefers the TOC title for the action bar and falls back to the article title
                // when it is empty.
                String titleText = items.get(position).getTocTitleText();
                if (TextUtils.isEmpty(titleText)) {
                    titleText = items.get(position).getTitleText();
                }
                // Pages reached by swiping are tracked as page 1.
                handleActionBarAndAnalytics( items.get(position).getId(), titleText, 1);
            } catch (Exception e) {
                TWXLogger.error(e);
            }

        } else if ( position == currentIndex && positionOffset > 0 ) {
            // the right item is rendered on the first swipe.
            if ( !rightItemRendered && currentIndex < items.size()-1) {
                // The flag is set before rendering, so further scroll callbacks during the same
                // drag don't render again.
                rightItemRendered = true;
                twxDetailScrollView.renderItem( currentIndex+1 );
            }
        } else {
            // The first index has no left neighbour, so nothing is rendered there.
            if ( !leftItemRendered && positionOffset > 0 && currentIndex > 0) {
                leftItemRendered = true;
                twxDetailScrollView.renderItem( currentIndex - 1);
            }
        }
    }

    /**
     * Applies everything that depends on the item at currentIndex; it is called after every page
     * change, on resume and before paywall-triggered reloads, and logs any failure instead of
     * throwing.
     */
    private void configureForCurrentItem(boolean fromFullScreen ) {
        try {
            // get contentItem:
            if (items != null && currentIndex < items.size()) {
                TWXContentItemPojo contentItem = items.get(currentIndex);
                // set initialContentItemId of reloaded fragment
                twxDetailScrollView.initialContentItemId = contentItem.getId();
                initialContentItemId = contentItem.getId();
                String contentType = contentItem.getContentType();

                // InDesign articles and images hide the standard toolbar
                if (contentType.equalsIgnoreCase("indesign-article") || contentType.equalsIgnoreCase("image")) {
                    this.onDetailPageHideNavigationTools();
                } else {
                    this.onDetailPageShowNavigationTools();
                }
                // Records the visit so the item's last-visit date reflects this view.
                TWXContentRepository.updateLastVisitDateForContentItemId(contentItem.getId(), context);
            }

            //start autoplaying
            TWXDetailPage detailPage = twxDetailScrollView.getDetailPage(currentIndex);
            // The instanceof test also rejects a null page; only article pages support autoplay.
            if (detailPage != null && detailPage instanceof TWXDetailPageArticle) {
                TWXDetailPageArticle twxDetailPageArticle = (TWXDetailPageArticle)twxDetailScrollView.getDetailPage(currentIndex);
                twxDetailPageArticle.startAutoPlay(fromFullScreen);
            }

            // Rebuilt so the share button matches the new item's article URL.
            supportInvalidateOptionsMenu();
        }
        catch ( Exception e ) {
            TWXLogger.error(e);
        }
    }
    // endregion

    // region - Move article to detail

    private void moveToContentItem( String contentItemId, int page ) {
        // A null id is ignored; an item in this collection is scrolled to, and an item in another
        // collection opens in its own view on the requested page.
        if (contentItemId != null) {
            try {
                Realm realm = Realm.getDefaultInstance();
                TWXContentItem _contentItem = TWXContentRepository.contentItemById(contentItemId, getApplicationContext(), realm);
                String contentItemCollectionId = _contentItem.getCollectionId();
                _contentItem.getTocTitleText();
                // Only the plain strings read above are used after closing.
                TWXContentRepository.closeRealm(realm);

                if (contentItemCollectionId.equals(collectionId)) {

                    // Scroll to the content item within this collection
                    if (items != null && items.size() > 0) {
                        // The whole list is scanned, so every entry with the id triggers a scroll.
                        for (int i = 0; i < items.size(); i++) {
                            try {
                                TWXContentItemPojo item = items.get(i);
                                if (item.getId().equals(contentItemId)) {

                                    TWXLogger.debug("Scrolling to page: " + i);
                                    scrollToArticle(i, page);

                                }
                            } catch (Exception e) {
                                TWXLogger.error(e);
                            }
                        }
                    }
                } else {

                    // Navigation to another collection's item keeps this project and passes the
                    // page number.
                    TWXNavigator.navigateToContentItem(contentItemId, contentItemCollectionId, collectionProjectId, page, context);

                }

            } catch (Exception e) {
                TWXLogger.error(e);
            }
        }
    }

    /**
     * Shared by swipes and programmatic scrolls; the page value arrives one-based from both
     * callers.
     */
    private void handleActionBarAndAnalytics(String contentItemId, String titleText, int page) {
        // Sets the article title in the action bar.
        setBarTitle(titleText);
        configureWithProjectId(collectionProjectId, showBackButton);
        // Counts a view of the content item together with the page shown.
        TWXAnalytics.sharedAnalytics(context).trackContentItemIdView(contentItemId, page);
    }
    // endregion

    // Article navigation, used by the article URL schemes
    public void previous() {
        // At the first article the index becomes -1, which scrollToArticle rejects, so nothing
        // happens.
        int index = currentIndex - 1;
        scrollToArticle(index);
    }

    public void next() {
        // Past the last article the index equals the list size and is rejected the same way.
        int index = currentIndex + 1;
        scrollToArticle(index);
    }

    public void first() {
        scrollToFirstArticle();
    }

    public void last() {
        scrollToLastArticle();
    }

    private void scrollToFirstArticle() {
        scrollToArticle(0);
    }

    private void scrollToLastArticle() {
        // With no items the index is -1 and scrolling is skipped.
        scrollToArticle(items.size() - 1);
    }

    private void scrollToArticle(int articleIndex) {
        scrollToArticle(articleIndex, 0);
    }

    /**
     * Ignores indexes outside items; otherwise it updates currentIndex, prepares the target page,
     * moves the pager, configures the item, sets title and analytics, and preloads the next two
     * articles.
     */
    private void scrollToArticle(int articleIndex, int pageIndex ) {
        if (articleIndex >= 0 && articleIndex < items.size()) {
            // Set the current index here, because this one should be in sync with the preloaded / prepared items in the fragmentpager.
            currentIndex = articleIndex;
            // Only tell the fragment the initial content item id that needs to be shown, if the article isn't rendered.
            if (twxDetailScrollView.adapter.getRegisteredFragment(articleIndex) != null) {

                // The page already exists, so it is asked to process its content item again.
                TWXDetailPage detailPage = twxDetailScrollView.getDetailPage( articleIndex );
                if ( detailPage != null ) {
                    detailPage.startProcessingContentItem();
                }

            } else {
                try {
                    // The page fragment doesn't exist yet, so the adapter is told which item it
                    // should open once created.
                    twxDetailScrollView.adapter.initialContentItemId = items.get(articleIndex).getId();
                } catch (Exception e) {
                    TWXLogger.error(e);
                }
            }

            // Moves the pager to the article and to the page inside it.
            twxDetailScrollView.goToCurrentItem( articleIndex, pageIndex );
            configureForCurrentItem(false);

            try {
                String titleText = items.get(articleIndex).getTocTitleText();
                if (TextUtils.isEmpty(titleText)) {
                    titleText = items.get(articleIndex).getTitleText();
                }
                // The page index is zero-based, while analytics receives it one-based, so page 0
                // is tracked as 1.
                handleActionBarAndAnalytics( items.get(articleIndex).getId(), titleText, pageIndex+1 );
            }
            catch ( Exception e ) {
                TWXLogger.error(e);
            }

            // Preload the next two articles:
            final int nextArticleIndex = articleIndex + 1;
            final int nextNextArticleIndex = articleIndex + 2;

            try {
                // With articleIndex 2 and four items, only item 3 is preloaded; the second preload
                // index, 4, is out of range.
                if (nextArticleIndex < items.size()) {
                    TWXDownloadAPITask.reloadContentItem(items.get(nextArticleIndex).getId(),
                            TWXDownloadManager.kDownloadTypeLow, context.getApplicationContext(), false );
                }

                if (nextNextArticleIndex < items.size()) {
                    TWXDownloadAPITask.reloadContentItem(items.get(nextNextArticleIndex).getId(),
                            TWXDownloadManager.kDownloadTypeLow, context.getApplicationContext(), false );
                }

            } catch ( Exception e ) {
                TWXLogger.error(e);
            }
        }
    }

    // region - Handle Navigation Tools
    @Override
    public void onDetailPageShowNavigationTools() {
        // Delegated to the base activity's shared toolbar handling.
        this.showNavigationTools();
    }

    @Override
    public void onDetailPageHideNavigationTools() {
        // The TOC hangs below the action bar, so it is hidden together with the tools.
        if (menuListview != null) {
            // Make sure the table of contents isn't shown
            menuListview.setVisibility(View.INVISIBLE);
        }
        this.hideNavigationTools();
    }

    @Override
    public void onDetailPageToggleNavigationTools() {
        // Decides from the action bar's current visibility; without an action bar nothing is
        // toggled.
        if (getSupportActionBar() != null) {
            if (getSupportActionBar().isShowing()) {
                onDetailPageHideNavigationTools();
            } else {
                onDetailPageShowNavigationTools();
            }
        }
    }
    // endregion

    @Override
    public void onDetailPageShowShare() {
        // Reads the current item again from Realm to obtain its id and cover image for the share
        // screen.
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(getCurrentContentItem().getId(), this, realm);
        if (contentItem != null) {
            // The TOC is hidden through TWXClassKit.callMethod by method name, so this string must
            // match onDetailPageHideTOC.
            TWXClassKit.callMethod(this, "onDetailPageHideTOC");
            TWXNavigator.navigateToShare(contentItem.getId(), this, contentItem.getCoverImageUrl());
        }
        TWXContentRepository.closeRealm(realm);
    }

    @Override
    public void onDetailPageShowTOC() {
        // Tools are shown first so the action bar sits above the list, which has a top margin of
        // the action bar height.
        onDetailPageShowNavigationTools();
        menuListview.setVisibility(View.VISIBLE);
    }

    public void onDetailPageHideTOC() {
        // Called by name from the share paths, so it must stay public and keep this name.
        menuListview.setVisibility(View.INVISIBLE);
    }

    public void onDetailPageToggleTOC() {
        // Flips the TOC between visible and invisible; it is never removed from the layout.
        if ( menuListview.getVisibility() == View.VISIBLE ) {
            // make sure the table of contents isn't shown
            menuListview.setVisibility(View.INVISIBLE);
        }
        else {
            // make sure the table of contents is shown
            menuListview.setVisibility(View.VISIBLE);
        }
    }

    // region - Disable swiping
    @Override
    public void onDisableSwiping() {
        // A page can stop swiping while it handles gestures of its own.
        twxDetailScrollView.setPagingEnabled( false );
    }

    /**
     * Restores the collection style's swiping choice, which is false when the collection has no
     * style.
     */
    @Override
    public void onResetSwiping() {
        // Restore the swiping setting of the collection style
        twxDetailScrollView.setPagingEnabled( collectionStyleAllowSwipingInDetailView );
    }
    // endregion

    // This method will be called from the javascript by the webviews.

    @Override
    public boolean onLoadURL( String url ) {
        boolean urlIsHandled = false;

        // Surrounding whitespace is removed before the scheme and host are read.
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();


        // Unlike the paywall from reloadData, one requested by a page may be closed.
        if ( scheme.equalsIgnoreCase("tp-paywall") && host.equalsIgnoreCase("show")) {
            actionShowPaywall(true);
            urlIsHandled = true;
        }
        else if ( uri.getScheme().equalsIgnoreCase("tp-restore-purchases")) {
            // Restore-purchase links count as handled but cause no action here.
            urlIsHandled = true;
        }
        // toolbar:
        else if ( url.equalsIgnoreCase("tp-toolbar://toggle") ) {
            // Toggles based on whether the action bar is showing.
            onDetailPageToggleNavigationTools();
            urlIsHandled = true;

        }
        else if (url.equalsIgnoreCase("tp-toolbar://show")) {
            onDetailPageShowNavigationTools();
            urlIsHandled = true;
        }
        else if (url.equalsIgnoreCase("tp-toolbar://hide")) {
            onDetailPageHideNavigationTools();
            urlIsHandled = true;
        }
        // TOC:
        else if (url.equalsIgnoreCase("tp-toc://show")) {
            onDetailPageShowTOC();
            urlIsHandled = true;
        }
        else if (url.equalsIgnoreCase("tp-share://show")) {
            // Shares the current article, the same as any other tp-share URL below.
            onDetailPageShowShare();
            urlIsHandled = true;
        }
        else if (scheme.equalsIgnoreCase("tp-next-article")) {
            // Article navigation ignores the host and path; only the scheme matters.
            next();
            urlIsHandled = true;
        }
        else if (scheme.equalsIgnoreCase("tp-previous-article")) {
            previous();
            urlIsHandled = true;
        }
        else if (scheme.equalsIgnoreCase("tp-first-article")) {
            first();
            urlIsHandled = true;
        }
        else if (scheme.equalsIgnoreCase("tp-last-article")) {
            last();
            urlIsHandled = true;
        }
        else if (uri.getScheme().equalsIgnoreCase("tp-share")) {
            // Any tp-share URL other than the exact show URL also opens sharing.
            onDetailPageShowShare();
            urlIsHandled = true;
        }
        // Pdf page link:
        else if (scheme.equalsIgnoreCase("tp-pagelink") || scheme.equalsIgnoreCase("navto") ) {

            // Stays 0 when the link carries no page number or the number can't be parsed.
            int pageNumber = 0;
            String page;

            try {
                if (scheme.equalsIgnoreCase("tp-pagelink")) {

                    page = TWXString.trimStringByString(uri.getPath(), "/");
                    pageNumber = Integer.valueOf(page);
                    // Pdf page has offset -1
                    pageNumber--;

                } else if (scheme.equalsIgnoreCase("navto")) {

                    page = TWXString.trimStringByString(uri.getFragment(), "#");
                    pageNumber = Integer.valueOf(page);

                }
            } catch ( Exception e ) {
                // Keep page 0 when the page number can't be parsed
            }

            //check for existence
            Realm realm = Realm.getDefaultInstance();
            String contentItemId = null;
            String contentItemContentType = null;
            boolean contentItemAvailable = false;
            boolean contentItemShowInDetail = false;

            // Use the name (host) to retrieve the contentItem
            TWXContentItemPojo _contentItem = getContentItemByName(host, realm);
            if (_contentItem != null) {
                contentItemAvailable = true;
                try {
                    contentItemShowInDetail = _contentItem.isShowInDetail();
                    contentItemId = _contentItem.getId();
                    contentItemContentType = _contentItem.getContentType();
                } catch ( Exception e ) {
                    TWXLogger.error(e);
                }
            }

            TWXContentRepository.closeRealm(realm);

            if (contentItemAvailable) {
                // Items shown in detail are moved to; among the rest only PDFs open, in their own
                // view at the page, and other types are silently ignored.
                if (contentItemShowInDetail) {
                    // viewable page:
                    moveToContentItem(contentItemId, pageNumber);
                } else {
                    // Only pdf has a special display method
                    if (contentItemContentType.equalsIgnoreCase("pdf")) {
                        TWXNavigator.navigateToContentItem(contentItemId, collectionId, collectionProjectId, pageNumber, context);
                    }
                }
            } else {
                // Names the missing host so the author of the link can see which reference failed.
                String errorMessage = "Content item with name \"" + host + "\" doesn't exist in this collection";
                TWXAlerter.showError(errorMessage, context);
            }

            // Page links always count as handled, even when the item was not found.
            urlIsHandled = true;
        }
        else {
            // Returns whatever the navigator reports for URLs this activity doesn't recognise.
            urlIsHandled = TWXNavigator.onLoadUrl(url, collectionProjectId, collectionTitle, this);
        }

        return urlIsHandled;
    }

    // region - Hamburger menu actions
    public void dismissAction(String type, String extra) {
        // The drawer closes before any action, so the next screen or dialog isn't covered by it.
        drawerLayout.closeDrawers();

        if ( type.equals("settings")) {
            TWXNavigator.navigateToSettingsForProject(this.collectionProjectId, this);
        }
        else if ( type.equals("offline") ) {
            toggleOfflineOption();
        }
        else if ( type.equals("reload")) {
            // Runs forceFullReloadWithHUD through TWXClassKit by method name, so that method must
            // keep its name and stay public.
            TWXClassKit.callMethod( this, "forceFullReloadWithHUD");
        }
        else if ( type.equals("share")) {
            Realm realm = Realm.getDefaultInstance();
            // Shares the article at the pager position, the same way as onDetailPageShowShare.
            TWXContentItem contentItem = TWXContentRepository.contentItemById(getCurrentContentItem().getId(), this, realm);
            if (contentItem != null) {
                TWXClassKit.callMethod(this, "onDetailPageHideTOC");
                TWXNavigator.navigateToShare(contentItem.getId(), this, contentItem.getCoverImageUrl());
            }
            TWXContentRepository.closeRealm(realm);
        }
        else if ( type.equals("contentItem")) {
            Realm realm = Realm.getDefaultInstance();
            // For content items the extra carries the item id, which is converted to a pojo before
            // Realm is closed.
            TWXContentItem _contentItem = TWXContentRepository.contentItemById( extra, this, realm );

            TWXContentItemPojo contentItemObj = TWXRealmPojoAdapter.getPojoObjectFromContentItem(_contentItem);

            TWXContentRepository.closeRealm(realm);
            // Goes through the same highlightable check and weblink handling as a TOC tap.
            contentItemClicked(contentItemObj);
        }
    }
    // endregion

    // region - Fullscreen handling:
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback, WebView wv ) {
        // Allow any orientation while the video is shown full screen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Goes full screen and hides the action bar, remembering whether it was shown so
        // hideCustomView can restore it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (getSupportActionBar().isShowing()) {
            actionBarShowing = true;
            getSupportActionBar().hide();
        }
        else {
            actionBarShowing = false;
        }

        // Stored even when the new view is refused below.
        this.mCustomWebview = wv;

        if (mCustomView != null) {
            // A custom view is already shown, so the new one is refused by reporting it hidden at
            // once.
            callback.onCustomViewHidden();
        }
        else {
            mCustomView = view;
            mCustomWebview.setVisibility(View.GONE);
            // The video view goes into the container above the pages while the requesting web view
            // is hidden.
            mCustomViewContainer.addView(view);
            mCustomViewCallback = callback;
            // From now on back leaves full screen instead of leaving the activity.
            fullScreenWebview = true;
        }
    }

    public void hideCustomView() {
        // Reapplies the action bar configuration before the full-screen flag is cleared.
        configureWithProjectId(collectionProjectId, showBackButton);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The action bar comes back only if it was showing before full screen began.
        if (actionBarShowing) {
            getSupportActionBar().show();
        }

        if (mCustomView != null) {
            mCustomWebview.setVisibility(View.VISIBLE);
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            // The web view is told its custom view is gone, and the fields are cleared so the next
            // showCustomView is accepted.
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
            fullScreenWebview = false;
        }
    }
    // endregion

    @Override
    public void onBackPressed() {
        // Full screen is left first; for plain apps, back does nothing on a root collection shown
        // as detail and goes back elsewhere; other apps close an open TOC before going back.
        if (fullScreenWebview) {
            hideCustomView();
        }
        else {
            // On a collection:
            if ( TWXReaderSettings.appType(this ) == TWXReaderSettings.TWXAppType.TWXAppTypePlain ) {
                if (isRootCollection && "detail".equalsIgnoreCase(collectionOpenCollectionAs)) {
                    // Back is ignored on a root collection shown as detail view
                }
                else {
                    super.onBackPressed();
                }
            }
            else {
                // Close the table of contents if open, otherwise close the activity:
                if ( menuListview.getVisibility() == View.VISIBLE ) {
                    menuListview.setVisibility(View.INVISIBLE);
                }
                else {
                    super.onBackPressed();
                }
            }
        }
    }
}

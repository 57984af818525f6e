/*
 * Shows a PDF file in a PlugPDF ReaderView and adds two drawers: an outline (table of contents)
 * list and a full-text search result list. onCreate works out the password, checks that the file
 * unlocks, reads project colors from Realm, builds both drawers, then creates the reader and jumps
 * to a page. The string field actionDisplayMode records whether the reader shows the thumbnail
 * grid or pages. The menu buttons, both drawer selections and onChangeDisplayMode keep it in step
 * with the reader, and each change rebuilds the menu icons. Search runs on a background thread
 * against a second PDFDocument opened from the same file, and its results are posted back on the
 * UI thread.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.epapyrus.plugpdf.core.OutlineItem;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.controllers.base.TWXBaseActivity;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXDrawableKit;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXPDFKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.pdf.TWXPDFMenuAdapter;
import com.allalin.twixlreader.views.pdf.TWXPDFMenuItem;
import com.allalin.twixlreader.views.pdf.TWXPDFSearchAdapter;
import com.allalin.twixlreader.views.pdf.TWXPDFSearchItem;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for outline taps, search-result taps, reader events and
 * annotation taps, so every callback works on the same fields.
 */
public final class TWXPDFActivity extends TWXBaseActivity implements TWXPDFMenuAdapter.MenuItemSelectedListener, ReaderListener, AnnotEventListener, TWXPDFSearchAdapter.SearchItemSelectedListener {

    /**
     * Created in onCreate only after the drawers are configured, because its display mode comes
     * from configureDrawer.
     */
    private ReaderView mReader;

    // Drawers
    private RecyclerView menuListview;
    /**
     * Panel holding the search result list (lvTOC bound to pdfSearchAdapter); the search menu item
     * toggles it.
     */
    private LinearLayout rlToc;
    /**
     * Visible only while a search thread runs; tinted with the project foreground color.
     */
    private ProgressBar rlProgress;
    private SearchView actionbar_search;

    // Values
    private int backgroundColor, foregroundColor;
    /**
     * The non-thumbnail mode chosen in configureDrawer from the page orientations; restored
     * whenever the reader leaves the grid.
     */
    private BasePlugPDFDisplay.PageDisplayMode displayMode;
    /**
     * Outline read from the file; the table-of-contents button and drawer entries appear only when
     * it has more than one entry.
     */
    private List<OutlineItem> outlineList;
    private TWXPDFMenuAdapter pdfMenuAdapter;
    private TWXPDFSearchAdapter pdfSearchAdapter;
    private String path, projectId, contentItemId;
    private Activity context;
    /**
     * Must be set before configureDrawer and filterSearchList run, since both open the file with
     * it.
     */
    private String pdfPassword = "";

    // Menu buttons
    private int kSearchMenuId = 0;
    /**
     * Item ids compared in onOptionsItemSelected; each branch there matches exactly one of these
     * values.
     */
    private int kGridMenuId = 5;
    private int kSinglePageMenuId = 6;
    private int kTocMenuId = 3;
    /**
     * Either "single" or "grid"; decides which mode icon is dimmed and whether drawer selections
     * must leave the grid first.
     */
    private String actionDisplayMode = "single";
    /**
     * Last submitted query; empty means no search is active, which the clear handler and
     * searchItemSelected check.
     */
    private String word = "";

    // Conditionals
    private boolean isHandlingTouchEvent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        supportRequestWindowFeature(109);
        setContentView(R.layout.activity_pdf);

        Intent myIntent = getIntent();
        path = myIntent.getStringExtra("path");
        String title = myIntent.getStringExtra("title");
        projectId = myIntent.getStringExtra("projectId");
        contentItemId = myIntent.getStringExtra("contentItemId");
        int pageNumber = myIntent.getIntExtra("pageNumber", 0);

        // Password starts empty, becomes the key derived from the application id when one exists,
        // and a non-empty content item id then replaces it. If an exception occurs, the value
        // reached so far is kept and the error is logged.
        String password = "";
        try {
            String applicationId = TWXReaderSettings.applicationId(this);
            if (applicationId != null) {
                password = Allalin.secureKey(applicationId);
            }

            // Override password as needed.
            if (!TextUtils.isEmpty(contentItemId)) {
                password = contentItemId;
            }
        } catch (Exception e) {
            TWXLogger.error(e);
        }

        // Stored before configureDrawer because the orientation, outline and search reads all use
        // pdfPassword.
        pdfPassword = password;

        // Check that the PDF can be unlocked
        if (!TWXPDFKit.canBeUnlockedWithPassword(path, password)) {
            TWXAlerter.showError(translate(R.string.error_failed_to_open_pdf), context, new TWXCallback() {
                @Override
                public void callback() {
                    finish();
                }
            });
            return;
        }

        TWXLogger.info("Loading PDF file: " + path);

        // Analytics
        if (!TextUtils.isEmpty(contentItemId)) {
            // Counts the opening as a view of page 1; later pages are tracked in onGoToPage.
            TWXAnalytics.sharedAnalytics(context).trackContentItemIdView(contentItemId, 1);
        }

        if (!TextUtils.isEmpty(projectId)) {
            // Realm is opened only to read the nav bar colors and closed right away; with no
            // project the colors stay 0.
            Realm realm = Realm.getDefaultInstance();

            TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
            if (project != null) {
                backgroundColor = TWXColorKit.parseColor(project.getNavBarBackgroundColor());
                foregroundColor = TWXColorKit.parseColor(project.getNavBarForegroundColor());
            }

            TWXContentRepository.closeRealm(realm);
        }

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.rlViewer);
        rlToc = (LinearLayout) findViewById(R.id.rlTOC);
        // Top margin equal to the scaled action bar height keeps the panel below the bar.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) rlToc.getLayoutParams();
        params.setMargins(0, TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(context), context),0, 0);
        rlToc.setLayoutParams(params);

        RecyclerView lvToc = (RecyclerView) findViewById(R.id.lvTOC);
        lvToc.setLayoutManager(new LinearLayoutManager(this));
        lvToc.setItemAnimator(new DefaultItemAnimator());
        pdfSearchAdapter = new TWXPDFSearchAdapter(this);
        lvToc.setAdapter(pdfSearchAdapter);
        List<TWXPDFSearchItem> menuItems = new ArrayList<>();
        // The search list starts empty; filterSearchList fills it later.
        pdfSearchAdapter.setMenuItem(menuItems, this, path);
        rlProgress = (ProgressBar) findViewById(R.id.rlProgress);
        rlProgress.getIndeterminateDrawable().setColorFilter(foregroundColor, android.graphics.PorterDuff.Mode.MULTIPLY);

        // Order matters: configureDrawer sets displayMode, menuListview and pdfMenuAdapter, which
        // configureWithProjectId and the reader setup below use.
        configureDrawer(path);
        setBarTitle(title);
        configureWithProjectId(projectId);

        // Global PlugPDF setting applied before the reader is created.
        PropertyManager.setPreviewQualityCoef(2.0);

        mReader = new ReaderView(this);
        mReader.setFitType(BasePlugPDFDisplay.FitType.MINIMUM);
        mReader.setPageDisplayMode(displayMode);
        // Opens with the same password that passed the unlock check.
        mReader.openFile(path, password);
        mReader.getPlugPDFDisplay().setAnnotEventListener(this);

        relativeLayout.addView(mReader);

        // An explicit page from the intent wins; 0 means none was given, so the page saved in
        // preferences for this path is used.
        if (pageNumber != 0) {
            mReader.goToPage(pageNumber);
        }
        else {
            int storedPageNumber = TWXPreferences.pageNumberForDocument(path, context);
            mReader.goToPage(storedPageNumber);
        }

        mReader.setReaderListener(this);
        // Wires the toolbar search field; it must run after setContentView because the view is
        // looked up by id.
        setQueryListenersToSearchview();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Unwinds a navigation stack: a child returns a count, and while it is above 1 this
        // activity passes count minus one up and finishes. For example "3" makes this return "2"
        // and close, while "1" keeps it open.
        if (resultCode== RESULT_OK && requestCode == TWXActivityKit.kNavigationStackCode) {
            if (data.hasExtra("stack")) {
                int stack = Integer.parseInt(data.getStringExtra("stack"));
                if (stack > 1) {
                    stack = stack - 1;
                    Intent intent = getIntent();
                    intent.putExtra("stack", Integer.toString(stack));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases both adapters and the reader; a failure is logged so destruction still
        // completes.
        try {
            pdfMenuAdapter.release();
            pdfSearchAdapter.release();
            mReader.clear();
        } catch (Exception e) {
            TWXLogger.error(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Default tint from reader settings, replaced by the project's tint color when the project
        // exists.
        int color = TWXReaderSettings.navBarTintColor(this);

        // Use the project's tint color if the project is found.
        Realm realm = Realm.getDefaultInstance();
        TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
        if (project != null) {
            color = TWXColorKit.parseColor(project.getNavBarTintColor());
        }

        // Article with URL
        if (contentItemId != null) {
            TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
            // The share button is added only when the content item has a non-empty article URL.
            if (contentItem != null && !TextUtils.isEmpty(contentItem.getArticleUrl())) {
                TWXActivityKit.installShareButton(this, menu, projectId);
            }
        }

        // Search button
        MenuItem searchMenuItem = menu.add(0, kSearchMenuId, 0, "Search");
        searchMenuItem.setIcon(R.mipmap.ic_action_magnifier);
        TWXDrawableKit.setTintColorSrcIn(searchMenuItem.getIcon(), color);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Grid button
        MenuItem gridMenuItem = menu.add(0, kGridMenuId, 0, "Grid");
        gridMenuItem.setIcon(R.mipmap.ic_action_grid);
        TWXDrawableKit.setTintColorSrcIn(gridMenuItem.getIcon(), color);

        // The active mode's icon is drawn at full alpha 255 and the other at 80; in single mode
        // the grid icon is the dimmed one.
        if (actionDisplayMode.equals("single")) {
            gridMenuItem.getIcon().setAlpha(80);
        }
        else {
            gridMenuItem.getIcon().setAlpha(255);
        }

        gridMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Single-page button
        MenuItem singlePageMenuItem = menu.add(0, kSinglePageMenuId, 0, "Single Page");
        singlePageMenuItem.setIcon(R.mipmap.ic_action_single_page);
        TWXDrawableKit.setTintColorSrcIn(singlePageMenuItem.getIcon(), color);

        if (actionDisplayMode.equals("grid")) {
            singlePageMenuItem.getIcon().setAlpha(80);
        }
        else {
            singlePageMenuItem.getIcon().setAlpha(255);
        }

        singlePageMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Same more-than-one-entry rule as configureMenuItems, so the button only exists when the
        // drawer has items.
        if (outlineList != null && outlineList.size() > 1) {
            MenuItem settingsMenuItem = menu.add(0, kTocMenuId , 0, "Table-of-Contents");
            settingsMenuItem.setIcon(R.mipmap.ic_toc);
            TWXDrawableKit.setTintColor(settingsMenuItem.getIcon(), color);
            settingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // One Realm instance serves both lookups above and is closed before returning.
        TWXContentRepository.closeRealm(realm);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Toggles the outline drawer and always hides the search panel, so at most one of the two
        // is visible.
        if (item.getItemId() == kTocMenuId) {
            // No animations...
            if (menuListview.getVisibility() == View.VISIBLE) {
                menuListview.setVisibility(View.INVISIBLE);
            }
            else {
                menuListview.setVisibility(View.VISIBLE);
            }
            rlToc.setVisibility(View.INVISIBLE);
        }
        else if (item.getItemId() == kGridMenuId) {
            // Switches to thumbnails only when not already in the grid; invalidateOptionsMenu
            // rebuilds the icons with the new alpha.
            if (!actionDisplayMode.equals("grid")) {
                actionDisplayMode = "grid";
                mReader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL);
                invalidateOptionsMenu();
            }
        }
        else if (item.getItemId() == kSinglePageMenuId) {
            // Leaving the grid restores the orientation-based displayMode rather than a fixed
            // mode.
            if (!actionDisplayMode.equals("single")) {
                actionDisplayMode = "single";
                mReader.setPageDisplayMode(displayMode);
                invalidateOptionsMenu();
            }
        }
        else if (item.getItemId() == kSearchMenuId) {
            if (rlToc.getVisibility() == View.INVISIBLE) {
                rlToc.setVisibility(View.VISIBLE);
            }
            else {
                rlToc.setVisibility(View.INVISIBLE);
            }
            menuListview.setVisibility(View.INVISIBLE);
        }
        else if (item.getItemId() == android.R.id.home) {
            // Returns false after starting back navigation.
            result = false;
            onBackPressed();
        }
        else {
            // Any other item goes to TWXActivityKit, using the content item's project and id when
            // the item exists and the activity's projectId otherwise. If that throws, the error is
            // logged, Realm is still closed and false is returned.
            Realm realm = Realm.getDefaultInstance();
            try {
                TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
                if (contentItem != null) {
                    String contentItemId = contentItem.getId();
                    return TWXActivityKit.onOptionsItemSelected(this, item, contentItem.getProjectId(), contentItemId);
                }
                else {
                    return TWXActivityKit.onOptionsItemSelected(this, item, projectId, null);
                }
            } catch (Exception e) {
                TWXLogger.error(e);
            } finally {
                TWXContentRepository.closeRealm(realm);
            }
            result = false;
        }
        return result;
    }

    // Drawers

    protected void configureDrawer(String contentUrl) {
        // Both reads open the file with pdfPassword, so onCreate must assign it before calling
        // this.
        TWXPDFKit.TWXPDFOrientation pdfOrientations = TWXPDFKit.getOrientations(contentUrl, pdfPassword, this);
        outlineList = TWXPDFKit.getOutline(contentUrl, pdfPassword, this);
        menuListview = (RecyclerView) findViewById(R.id.pdfMenu);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) menuListview.getLayoutParams();
        // Same action-bar top margin as the search panel.
        params.setMargins(0,TWXPixelKit.scaledPixel(TWXDeviceKit.getActionBarHeight(context), context),0,0);
        menuListview.setLayoutParams(params);
        menuListview.setLayoutManager(new LinearLayoutManager(this));
        menuListview.setItemAnimator(new DefaultItemAnimator());
        pdfMenuAdapter = new TWXPDFMenuAdapter(this);
        menuListview.setAdapter(pdfMenuAdapter);

        // Portrait-only PDFs are shown as bilateral pages
        if (pdfOrientations == TWXPDFKit.TWXPDFOrientation.TWXPDFOrientationPortraitOnly) {
            PropertyManager.setUseBilateralCoverDisplay(true);
            displayMode = BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL;
        }
        else {
            displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
        }

        // Runs last because it needs both outlineList and pdfMenuAdapter from above.
        configureMenuItems(contentUrl);
    }

    /**
     * Applies the colors loaded in onCreate, so it needs configureDrawer to have created
     * menuListview and pdfMenuAdapter first.
     */
    protected void configureWithProjectId(String projectId) {
        super.configureWithProjectId(projectId, true);
        menuListview.setBackgroundColor(backgroundColor);
        pdfMenuAdapter.setForegroundColor(foregroundColor);
        pdfSearchAdapter.setForegroundColor(foregroundColor);
    }

    private void configureMenuItems(String contentUrl) {
        List<TWXPDFMenuItem> menuItems = new ArrayList<>();

        // One drawer entry per outline item with its page index; with zero or one outline entries
        // the adapter gets an empty list.
        if (outlineList != null && outlineList.size() > 1) {
            for (int index = 0; index < outlineList.size(); index++) {
                OutlineItem bmItem = outlineList.get(index);
                menuItems.add(new TWXPDFMenuItem(bmItem.getTitle(), contentUrl, bmItem.getPageIdx()));
            }
        }

        pdfMenuAdapter.setMenuItem(menuItems, this, contentUrl);
    }

    // MenuItemSelectedListener

    @Override
    public void menuItemSelected(String menuItem, int position) {
        // The grid is left first so the jump lands in page mode.
        if (actionDisplayMode.equals("grid")) {
            actionDisplayMode = "single";
            mReader.setPageDisplayMode(displayMode);
            invalidateOptionsMenu();
        }

        // position indexes outlineList directly, matching the order the entries were built in
        // configureMenuItems.
        mReader.goToPage(outlineList.get(position).getPageIdx());
        menuListview.setVisibility(View.INVISIBLE);
    }

    // SearchItemSelectedListener
    @Override
    public void searchItemSelected(String menuItem, int position) {
        if (actionDisplayMode.equals("grid")) {
            actionDisplayMode = "single";
            mReader.setPageDisplayMode(displayMode);
            invalidateOptionsMenu();
        }

        // The int argument is passed straight to goToPage as a page index.
        mReader.goToPage(position);
        // When a query is active it is searched again so the match shows on the new page.
        if (!word.equals("")) {
            mReader.search(word, 1);
        }

        rlToc.setVisibility(View.INVISIBLE);
    }


    // ReaderListener

    @Override
    public void onLoadFinish(DocumentState.OPEN state) {
        // Any state other than SUCCESS or ALL_TASK_COMPLETED counts as failure: the error is
        // logged and shown, the file at path is deleted and the activity closes.
        if (state != DocumentState.OPEN.SUCCESS && state != DocumentState.OPEN.ALL_TASK_COMPLETED) {
            TWXLogger.error("Failed to open PDF:", path);
            TWXAlerter.showError("error_failed_to_open_pdf", context);
            TWXFileKit.deleteItem(path);
            finish();
        }
    }

    @Override
    public void onSingleTapUp(MotionEvent event) {

        // Toggles the toolbars; hiding them also hides both drawers, while showing them leaves the
        // drawers closed.
        if (!isHandlingTouchEvent && this.getSupportActionBar() != null) {
            if (this.getSupportActionBar().isShowing()) {
                hideNavigationTools();
                menuListview.setVisibility(View.INVISIBLE);
                rlToc.setVisibility(View.INVISIBLE);
            }
            else {
                showNavigationTools();
            }
        }

        isHandlingTouchEvent = false;
    }

    @Override
    public void onDoubleTapUp(MotionEvent e) {

    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onScroll(int dx, int dy) {

    }

    @Override
    public void onChangeZoom(double zoom) {

    }

    @Override
    public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode pageDisplayMode, int pageIndex) {

        // Any non-thumbnail mode the reader switches to is replaced by displayMode at the same
        // page index.
        if (pageDisplayMode != BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL) {
            mReader.setPageDisplayMode(displayMode);
            mReader.goToPage(pageIndex);
        }

        // These two checks sync actionDisplayMode with the reader and rebuild the menu only when
        // the value actually changes.
        if (pageDisplayMode == BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL && !actionDisplayMode.equals("grid")) {
            actionDisplayMode = "grid";
            invalidateOptionsMenu();
        }

        if (pageDisplayMode != BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL && actionDisplayMode.equals("grid")) {
            actionDisplayMode = "single";
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onGoToPage(int curPage, int totalPageCount) {
        // Reads the index from the reader instead of the callback arguments and saves it per path;
        // onCreate uses it when the intent gives no page.
        int pageNumber = mReader.getPageIdx();

        TWXPreferences.setPageNumberForDocument(pageNumber, path, context);

        if (!TextUtils.isEmpty(contentItemId)) {
            // Analytics counts pages from 1, so index 4 is tracked as page 5.
            TWXAnalytics.sharedAnalytics(context).trackContentItemIdView(contentItemId, pageNumber+1);
        }
    }

    @Override
    public void onSearchFinish(boolean isFound) {

    }

    // Annot event handling

    @Override
    public boolean onTapUp(BaseAnnot baseAnnot) {
        // Only link annotations are handled; the flag is set for every link, including ones
        // without a URI.
        if (baseAnnot instanceof AnnotLink) {
            // So we don't handle single tap event (navigation tools visibility) when tapping on link.
            isHandlingTouchEvent = true;

            AnnotLink link = (AnnotLink) baseAnnot;
            String destination = link.getDestination();
            // A destination like "URI:abc" has its four-character prefix removed, and "abc" is
            // handed to the navigator, whose result is returned.
            if (destination.startsWith("URI:")) {
                String url = destination.substring(4);
                return TWXNavigator.onLoadUrl(url, projectId, null, this);
            }
        }

        // Non-link annotations and non-URI links report the tap as not handled.
        return false;
    }

    @Override
    public boolean onLongPressDown(BaseAnnot baseAnnot) {
        return false;
    }

    @Override
    public boolean onDoEditMenu(BaseAnnot baseAnnot, int x, int y) {
        return false;
    }

    private void setQueryListenersToSearchview() {
        // The search field is found by resource name at runtime rather than through a generated
        // id.
        actionbar_search = (SearchView) findViewById(this.getResources().getIdentifier("rlTopbarSearch", "id", getApplicationContext().getPackageName()));
        actionbar_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            public boolean onQueryTextChange(String newText) {
                // Clearing the query resets the search results
                if (newText.length() == 0 && !word.equals("")) {
                    word = "";
                    List<TWXPDFSearchItem> menuItems = new ArrayList<>();
                    pdfSearchAdapter.updateMenuItems(menuItems);
                    mReader.resetSearchInfo();
                }

                return false;
            }
            public boolean onQueryTextSubmit(String query) {
                // Submitting starts the background search.
                filterSearchList(query);
                return false;
            }
        });
    }

    private void filterSearchList(final String sentence) {
        // The thread reads the word field, not the sentence parameter, so word is set before it
        // starts.
        word = sentence;
        List<TWXPDFSearchItem> menuItems = new ArrayList<>();
        // The field is disabled and the list cleared until the UI-thread callback below re-enables
        // it.
        actionbar_search.setEnabled(false);
        pdfSearchAdapter.updateMenuItems(menuItems);
        rlProgress.setVisibility(View.VISIBLE);

        // Opens a separate PDFDocument from the file bytes with pdfPassword, so the scan does not
        // touch the reader's document.
        new Thread(){
            @Override
            public void run() {
                List<TWXPDFSearchItem> menuItems = new ArrayList<>();
                File imageUrlFile = new File(path);

                try {
                    if (imageUrlFile.exists()) {
                        byte[] data = Allalin.readFileAsBytes(imageUrlFile.getAbsolutePath());

                        TWXLogger.debug("Rendering PDF file: " + imageUrlFile.toString());
                        PDFDocument doc = new PDFDocument(data, data.length, pdfPassword);
                        int count = doc.getPageCount();
                        // Pages with at least one match rectangle get an entry with a 1-based
                        // label and a 0-based index; a match on index 2 becomes "Page 3" with
                        // index 2.
                        for (int i = 0; i < count; i++) {
                            RectF[] rects = doc.getSearchPage(i, word, false);

                            if (rects != null && rects.length > 0) {
                                menuItems.add(new TWXPDFSearchItem("Page " + (i + 1), path,i));
                            }
                        }

                        // The scanning document is released once every page has been searched.
                        if (doc != null && !doc.wasReleased()) {
                            doc.release();
                        }
                    }
                }
                catch (Exception e) {
                    TWXLogger.error("Error render pdf", e);
                }

                // Widgets are touched only on the UI thread. An empty result leaves the list as
                // cleared above, and the field and progress bar are restored either way.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (menuItems.size() > 0) {
                            pdfSearchAdapter.updateMenuItems(menuItems);
                        }
                        actionbar_search.setEnabled(true);
                        rlProgress.setVisibility(View.GONE);
                    }
                });
            }
        }.start();
    }



}

/*
 * Shows the projects the user can open as a list on phones and a grid on tablets, read from the
 * local Realm store and filtered by owner ("me" or "other") and the search text. Server refreshes
 * go through fullReload, which is throttled by nextFullReload to one fetch per five minutes unless
 * a caller clears that date first. Every path ends in reloadData, which re-queries the store,
 * replaces the shared projects list and updates the adapter and empty view. Tapping a row opens
 * the project's root collection, fetching the project from the server first when no root
 * collection is stored yet.
 */
package com.allalin.twixlreader.controllers.reviewer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.controllers.base.TWXBaseActivity;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.analytics.TWXAnalytics;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXApplicationAPITask;
import com.allalin.twixlreader.shared.distributionplatform.TWXApplicationsAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXDateKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXRealmPojoAdapter;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.TWXUserSession;
import com.allalin.twixlreader.shared.model.pojo.TWXProjectPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXButton;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;
import com.allalin.twixlreader.views.project.TWXProjectsCollectionViewAdapter;
import com.allalin.twixlreader.views.project.TWXProjectsCollectionViewClickListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;

import needle.Needle;

public class TWXAllProjectsActivity extends TWXBaseActivity {

    /**
     * Bundle key under which nextFullReload is saved, so the throttle survives the activity being
     * recreated (for example on rotation).
     */
    private static String KEY_NEXT_FULL_RELOAD = "KEY_NEXT_FULL_RELOAD";

    /**
     * Before this moment fullReload only re-queries the local store; null means the next
     * fullReload goes to the server. It is set to now plus five minutes after every server
     * response, successful or not.
     */
    private Date nextFullReload;
    /**
     * Either "me" or "other"; the same value is sent to the server reload and used for the local
     * query, and the customer-apps button toggles it.
     */
    private String filter;
    /**
     * Null until the first reloadData, which replaces it each time; click positions index into
     * this list, so it must match what the adapter shows.
     */
    private ArrayList<TWXProjectPojo> projects;
    private Activity context;
    private TWXProjectsCollectionViewAdapter collectionViewAdapter;
    private TWXErrorWithButtonView emptyView;
    private SearchView searchView;
    private SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Phones are locked to portrait; tablets may rotate and get a multi-column grid below.
        final boolean isTablet = TWXDeviceKit.isTablet(this);
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Lets the caller skip the five-minute throttle on startup, for example right after login.
        final boolean forceFullReload = getIntent().getBooleanExtra("forceFullReload", false);

        filter = "me";

        // --- base layout ---

        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.WHITE);

        // --- TOOLBAR ---

        setBarTitle(R.string.applications);
        configureWithProjectId(null, false);

        // --- SEARCH ---

        searchView = new SearchView(this);
        searchView.setFocusable(false);
        // Expanded rather than collapsed to an icon, but focus is cleared so the field does not
        // take it as the screen opens.
        searchView.setIconified(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke only re-queries the local store with the new text; no server
                // request is made.
                reloadData();
                return false;
            }
        });

        RelativeLayout.LayoutParams lParamsSearchView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        searchView.setId(R.id.my_search_view);
        rl.addView(searchView, lParamsSearchView);

        // --- SWIPE + PROJECTS ---

        // swipe container
        swipeContainer = new SwipeRefreshLayout(this);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the throttle and reloads without the HUD, since the swipe spinner already
                // shows progress; fullReload stops the spinner when the response arrives.
                forceFullReload();
            }
        });

        // create collection view
        final RecyclerView collectionView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.vertical_recycler_view, null);

        // custom adapter
        collectionViewAdapter = new TWXProjectsCollectionViewAdapter(projects, context, isTablet);

        // custom onclick
        collectionView.addOnItemTouchListener(new TWXProjectsCollectionViewClickListener(context, new TWXProjectsCollectionViewClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // A stale or out-of-range position throws here and is caught and logged below,
                    // so the tap does nothing.
                    final TWXProjectPojo project = projects.get(position);
                    final String projectId = project.getId();

                    // existing collection

                    Realm realm = Realm.getDefaultInstance();
                    boolean rootCollectionAvailable = false;
                    String rootCollectionId = null;
                    String rootCollectionOpenCollectionAs = null;

                    // first, we check if there's a rootcollection
                    TWXCollection rootCollection = TWXContentRepository.rootCollectionForProjectId(projectId, context, realm);
                    if (rootCollection != null) {
                        rootCollectionAvailable = true;
                        rootCollectionId = rootCollection.getId();
                        rootCollectionOpenCollectionAs = rootCollection.getOpenCollectionAs();
                    }
                    TWXContentRepository.closeRealm(realm);

                    // Navigate straight away when the root collection is already stored; otherwise
                    // fetch the project and look again.
                    if (rootCollectionAvailable) {

                        // navigate to rootcollection
                        TWXNavigator.navigateToViewControllerForCollection(rootCollectionId, null, context, rootCollectionOpenCollectionAs, true, 0);
                    } else {

                        // show loading
                        TWXProgressHUD.showMessage(translate(R.string.loading), context);

                        // reload project
                        TWXApplicationAPITask.reloadProject(projectId, context, new TWXCallbackCompletion() {
                            // The error string is not used; success is judged only by whether a
                            // root collection exists after the fetch. UI work is posted to the
                            // main thread.
                            @Override
                            public void complete(final String error) {
                                Needle.onMainThread().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // hide progress
                                        TWXProgressHUD.dismiss();

                                        // we check again to see if there's a rootcollection
                                        Realm realm = Realm.getDefaultInstance();
                                        boolean rootCollectionAvailable = false;
                                        String rootCollectionId = null;
                                        String rootCollectionOpenCollectionAs = null;

                                        // first, we check if there's a rootcollection
                                        TWXCollection rootCollection = TWXContentRepository.rootCollectionForProjectId(projectId, context, realm);
                                        if (rootCollection != null) {
                                            rootCollectionAvailable = true;
                                            rootCollectionId = rootCollection.getId();
                                            rootCollectionOpenCollectionAs = rootCollection.getOpenCollectionAs();
                                        }
                                        TWXContentRepository.closeRealm(realm);

                                        if (!rootCollectionAvailable) {
                                            // Shown whenever the second lookup still finds no root
                                            // collection, whatever the server returned.
                                            TWXAlerter.showError(R.string.error_failed_to_get_root_collection, context);
                                        } else {
                                            // navigate to rootcollection
                                            TWXNavigator.navigateToViewControllerForCollection(rootCollectionId, null, context, rootCollectionOpenCollectionAs, true, 0);
                                        }
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                    TWXLogger.error(e);
                }
            }
        }));

        // layout manager

        RecyclerView.LayoutManager mLayoutManager;
        if (isTablet) {
            // Columns = screen width / (portrait width / 4), so portrait always gives 4 columns;
            // e.g. a 1280-px-wide landscape screen with an 800-px portrait width gives 1280 / 200
            // = 6. Both divisions are integer.
            mLayoutManager = new GridLayoutManager(getApplicationContext(), TWXDeviceKit.getScreenWidth(context) / (TWXDeviceKit.getScreenWidthPortrait(context) / 4));
            collectionView.setLayoutManager(mLayoutManager);
        } else {
            mLayoutManager = new LinearLayoutManager(getApplicationContext());
            collectionView.setLayoutManager(mLayoutManager);
        }
        collectionView.setItemAnimator(new DefaultItemAnimator());
        collectionView.setAdapter(collectionViewAdapter);

        RelativeLayout.LayoutParams lParamsCollectionView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        swipeContainer.addView(collectionView, lParamsCollectionView);

        final RelativeLayout.LayoutParams lParamsContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lParamsContainer.addRule(RelativeLayout.BELOW, R.id.my_search_view);

        // With customer-app access a full-width button sits at the bottom, so the list gets bottom
        // padding of the button's height to keep its last row visible.
        if (TWXUserSession.canAccessCustomerApps()) {
            TWXPixelKit.setScaledPadding(swipeContainer, 0, 0, 0, TWXAppConstants.kButtonHeight, context);
            rl.addView(swipeContainer, lParamsContainer);

            int foregroundColor = TWXReaderSettings.navBarForegroundColor(context);
            int backgroundColor = TWXReaderSettings.navBarBackgroundColor(context);

            final TWXButton button = new TWXButton(context, "Show All Customer Applications");
            button.setTextColor(foregroundColor);
            button.setBackgroundColor(backgroundColor);

            final RelativeLayout.LayoutParams paramsBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Flips filter, title and label together; reloadData then re-queries only the
                    // local store with the new filter, and the server is asked with it on the next
                    // fullReload.
                    if (filter.equals("other")) {
                        filter = "me";
                        setBarTitle(R.string.applications);
                        configureWithProjectId(null, false);
                        button.setText("Show All Customer Applications");
                    } else {
                        filter = "other";
                        setBarTitle("All Customer Applications");
                        configureWithProjectId(null, false);

                        button.setText("Show Own Applications");
                    }

                    reloadData();
                }
            });
            rl.addView(button, paramsBtn);

        } else {
            rl.addView(swipeContainer, lParamsContainer);
        }

        setContentView(rl, lParamsContainer);

        // --- VIEWS ---

        // empty

        emptyView = new TWXErrorWithButtonView(this, R.string.error_view_nothing_here, R.string.all_projects_search, R.string.error_view_refresh, new TWXCallback() {
            @Override
            public void callback() {
                nextFullReload = null;
                fullReload(true, false);
            }
        });
        // Starts hidden; reloadData decides visibility from the query result.
        emptyView.setVisibility(View.INVISIBLE);
        rl.addView(emptyView, lParamsContainer);

        // --- INIT ---

        TWXAnalytics.sharedAnalytics(context).stopSession();

        // Restoring the saved date means a recreated activity within the five-minute window only
        // re-reads the store instead of fetching again.
        if (savedInstanceState != null) {
            nextFullReload = (Date) savedInstanceState.getSerializable(KEY_NEXT_FULL_RELOAD);
        }
        // The forced path always fetches in the background; the normal path shows the HUD only
        // when no throttle date was restored.
        if (forceFullReload) {
            forceFullReload();
        } else {
            fullReload(false, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        configureWithProjectId(null, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_NEXT_FULL_RELOAD, nextFullReload);
    }

    /**
     * Background fetch: showMessage and onCreate are both false, so the toolbar loading button
     * shows instead of the HUD.
     */
    public void forceFullReload() {
        nextFullReload = null;
        fullReload(false, false);
    }

    /**
     * Same as forceFullReload, but the HUD is shown unless a swipe refresh is already spinning.
     */
    public void forceFullReloadWithHUD() {
        nextFullReload = null;
        fullReload(true, false);
    }

    /**
     * showMessage asks for the HUD, and onCreate marks the first load from onCreate, which gets
     * the HUD when no throttle date was restored.
     */
    private void fullReload(boolean showMessage, boolean onCreate) {
        // if last full reload is last 5 minutes
        if (nextFullReload != null && TWXDateKit.twxIsInTheFuture(nextFullReload)) {
            reloadData();
        } else {
            // fetch from server

            // progress
            final boolean progressShowedFinal;
            boolean progressShowed = false;
            // && binds tighter than ||, so the HUD shows when (no swipe in progress and
            // showMessage) or (onCreate and nextFullReload is null). Otherwise isLoadingBackground
            // makes the menu show a loading button.
            if (!swipeContainer.isRefreshing() && showMessage || onCreate && nextFullReload == null) {
                TWXProgressHUD.showMessage(translate(R.string.loading_applications), context);
                progressShowed = true;
            } else {
                isLoadingBackground = true;
                invalidateOptionsMenu();
            }
            // Final copy so the callback undoes the same indicator it chose here: HUD dismissed,
            // or loading flag cleared and menu rebuilt.
            progressShowedFinal = progressShowed;

            TWXApplicationsAPITask.reloadProjects(filter, context, new TWXCallbackCompletion() {
                @Override
                public void complete(final String error) {
                    // save last full reload date
                    nextFullReload = TWXDateKit.twxDateByAddingMinutes(5);
                    TWXLogger.debug("Next projects reload: " + nextFullReload.toString());

                    Needle.onMainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            // refresh
                            swipeContainer.setRefreshing(false);

                            // progress
                            if (progressShowedFinal)
                                TWXProgressHUD.dismiss();
                            else {
                                isLoadingBackground = false;
                                invalidateOptionsMenu();
                            }

                            // handle
                            if (error == null)
                                reloadData();
                            else {
                                TWXLogger.error(error);
                                TWXAlerter.showError(error, context);
                            }
                        }
                    });
                }
            });
        }
    }

    private void reloadData() {
        emptyView.configureWithCollection(null, context);

        Realm realm = Realm.getDefaultInstance();
        // Query narrowed by the current filter and the search text, so typing, toggling and
        // fetching all meet here.
        RealmResults<TWXProject> realmProjects = TWXContentRepository.allProjects(filter, context, realm, searchView.getQuery().toString());
        // Converted to plain objects before the Realm is closed, so the adapter and click handler
        // can use them afterwards.
        projects = TWXRealmPojoAdapter.getPojoArrayFromProjects(realmProjects);
        TWXContentRepository.closeRealm(realm);

        collectionViewAdapter.updateProjects(projects);
        collectionViewAdapter.notifyDataSetChanged();

        // empty view hidden?

        if (projects.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
        }
        emptyView.configureWithError(getResources().getString(R.string.all_projects_nothing_found, searchView.getQuery()));

        // progress

        TWXProgressHUD.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // fullReload calls invalidateOptionsMenu when isLoadingBackground changes, so this picks
        // the loading or reload button each time.
        if (isLoadingBackground)
            installLoadingButton(menu, null);
        else
            installReloadButton(menu, null);

        installSettingsButton(menu, null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return TWXActivityKit.onOptionsItemSelected(this, item, null, null);
    }
}

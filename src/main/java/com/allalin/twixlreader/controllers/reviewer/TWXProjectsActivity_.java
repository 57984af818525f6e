/*
 * Lists the user's projects ("own" filter) in a pull-to-refresh RecyclerView and opens a project's
 * root collection when its row is tapped. A network reload through TWXApplicationsAPITask is
 * followed by reloadData, which reads the projects back from TWXContentRepository into POJOs for
 * the adapter. nextFullReload throttles network reloads: within its window, fullReload only
 * re-reads local data, and the forcing entry points clear it first. The date survives recreation
 * through the saved-instance Bundle. Work from completion callbacks is posted to the main thread
 * with Needle before it touches views.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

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
import com.allalin.twixlreader.views.project.TWXProjectsCollectionViewAdapter_;
import com.allalin.twixlreader.views.project.TWXProjectsCollectionViewClickListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;

import needle.Needle;

@Deprecated
public class TWXProjectsActivity_ extends TWXBaseActivity {

    /**
     * Bundle key under which nextFullReload is saved and restored, so a rotation keeps the reload
     * throttle.
     */
    private static String KEY_NEXT_FULL_RELOAD = "KEY_NEXT_FULL_RELOAD";

    /**
     * The activity itself, kept for use inside the anonymous listeners and callbacks below.
     */
    private Activity context;
    /**
     * Set to "own" in onCreate and passed both to the API reload and to the repository query, so
     * the local read matches what was fetched.
     */
    private String filter;
    private RelativeLayout rl;

    private TWXErrorWithButtonView emptyView;
    /**
     * Null until the first reloadData call, so the adapter is built with null and a tap before
     * then throws inside the click handler's try block.
     */
    private ArrayList<TWXProjectPojo> projects;
    private SwipeRefreshLayout swipeContainer;
    private TWXProjectsCollectionViewAdapter_ collectionViewAdapter;
    /**
     * Earliest time another network reload may run; null means the next fullReload goes to the
     * network.
     */
    private Date nextFullReload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        final boolean isTablet = TWXDeviceKit.isTablet(this);
        // Phones are held in sensor portrait; tablets may rotate, which is why the grid column
        // count below depends on the current width.
        if (!isTablet) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        filter = "own";

        /* Open root collection */
        String startProjectId = getIntent().getStringExtra("startProjectId");
        // With a start project whose root collection is already stored locally, that collection is
        // opened at once. The list is still built below, so going back shows it.
        if (!TextUtils.isEmpty(startProjectId)) {
            Realm realm = Realm.getDefaultInstance();
            TWXCollection rootCollectionForProjectId = TWXContentRepository.rootCollectionForProjectId(startProjectId, context, realm);
            String id = null;
            boolean isRootCollectionAvailable = false;
            String openCollectionAs = null;
            if (rootCollectionForProjectId != null) {
                isRootCollectionAvailable = true;
                // The id and open mode are copied out before closeRealm, because a managed Realm
                // object can't be read once its Realm is closed.
                id = rootCollectionForProjectId.getId();
                openCollectionAs = rootCollectionForProjectId.getOpenCollectionAs();
            }
            TWXContentRepository.closeRealm(realm);

            if (isRootCollectionAvailable)
                TWXNavigator.navigateToViewControllerForCollection(id, null, this, openCollectionAs,
                        true, 0);
        }

        rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.WHITE);
        setBarTitle(R.string.applications);
        configureWithProjectId(null, false);

        /* Pull to refresh */
        swipeContainer = new SwipeRefreshLayout(this);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // Pull-to-refresh bypasses the throttle but shows no HUD; the spinner from the
                // swipe layout is the only indicator.
                forceFullReload();
            }
        });

        /* Collection view */
        RecyclerView collectionView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.vertical_recycler_view, null);
        /* Setup adapter */
        collectionViewAdapter = new TWXProjectsCollectionViewAdapter_(projects, context, isTablet);

        collectionView.addOnItemTouchListener(
                new TWXProjectsCollectionViewClickListener(context, new TWXProjectsCollectionViewClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                        try {
                            // The position is looked up in the current projects list, the same
                            // list last passed to the adapter by reloadData.
                            TWXProjectPojo project = projects.get(position);
                            final String projectId = project.getId();
                            Realm realm = Realm.getDefaultInstance();
                            TWXCollection rootCollectionForProjectId = TWXContentRepository.rootCollectionForProjectId(projectId, context, realm);
                            String collectionId = null;
                            boolean isRootCollectionAvailable = false;
                            String openCollectionAs = null;
                            if (rootCollectionForProjectId != null) {
                                isRootCollectionAvailable = true;
                                collectionId = rootCollectionForProjectId.getId();
                                openCollectionAs = rootCollectionForProjectId.getOpenCollectionAs();
                            }
                            TWXContentRepository.closeRealm(realm);

                            // A project with no stored root collection is first fetched by id, and
                            // the lookup is repeated once the fetch completes.
                            if (isRootCollectionAvailable) {
                                TWXNavigator.navigateToViewControllerForCollection(collectionId, null, context, openCollectionAs,
                                        true, 0);
                            } else {
                                TWXProgressHUD.showMessage(translate(R.string.loading), context);
                                TWXApplicationAPITask.reloadProject(projectId, context, new TWXCallbackCompletion() {
                                    @Override
                                    public void complete(String error) {
                                        // The completion is posted to the main thread because it
                                        // dismisses the HUD and may navigate or show an alert.
                                        Needle.onMainThread().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                TWXProgressHUD.dismiss();
                                                Realm realm = Realm.getDefaultInstance();
                                                TWXCollection rootCollectionForProjectId = TWXContentRepository
                                                        .rootCollectionForProjectId(projectId, context, realm);
                                                String collectionId = null;
                                                boolean isRootCollectionAvailable = false;
                                                String openCollectionAs = null;
                                                if (rootCollectionForProjectId != null) {
                                                    isRootCollectionAvailable = true;
                                                    collectionId = rootCollectionForProjectId.getId();
                                                    openCollectionAs = rootCollectionForProjectId.getOpenCollectionAs();
                                                }
                                                TWXContentRepository.closeRealm(realm);

                                                // If the root collection is still missing after the
                                                // fetch, an error is shown instead of navigating;
                                                // the fetch's error string itself is not examined.
                                                if (!isRootCollectionAvailable) {
                                                    TWXAlerter.showError(R.string.error_failed_to_get_root_collection, context);
                                                } else {
                                                    TWXNavigator.navigateToViewControllerForCollection(collectionId, null, context, openCollectionAs,
                                                            true, 0);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any exception from the tap handling, including an index outside
                            // projects, is logged rather than propagated.
                            TWXLogger.error(e);
                        }
                    }
                }));
        if (isTablet) {
            // Columns are the current width divided by a quarter of the portrait width, in integer
            // arithmetic. For example, a portrait width of 800 gives 200 per column, so portrait
            // shows 4 columns and a 1280 landscape width shows 1280 / 200 = 6.
            RecyclerView.LayoutManager mLayoutManager =
                    new GridLayoutManager(getApplicationContext(), TWXDeviceKit.getScreenWidth(context) /
                            (TWXDeviceKit.getScreenWidthPortrait(context) / 4));
            collectionView.setLayoutManager(mLayoutManager);
        } else {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            collectionView.setLayoutManager(mLayoutManager);
        }
        collectionView.setItemAnimator(new DefaultItemAnimator());
        collectionView.setAdapter(collectionViewAdapter);

        swipeContainer.addView(collectionView);

        LayoutParams lParamsContainer = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // When the button is added, the list gets a bottom margin of kButtonHeight so the
        // bottom-aligned button does not cover its last rows.
        if (TWXUserSession.canAccessCustomerApps()) {
            LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            TWXPixelKit.setScaledMargins(lParams, 0, 0, 0, TWXAppConstants.kButtonHeight, context);

            rl.addView(swipeContainer, lParams);

            int fontColor = TWXReaderSettings.navBarForegroundColor(context);
            int buttonColor = TWXReaderSettings.navBarBackgroundColor(context);
            TWXButton button = new TWXButton(context, "Show All Customer Applications");
            button.setTextColor(fontColor);
            button.setBackgroundColor(buttonColor);
            LayoutParams btnParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            button.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                }
            });

            rl.addView(button, btnParams);
        } else {
            rl.addView(swipeContainer, lParamsContainer);
        }

        setContentView(rl, lParamsContainer);

        emptyView = new TWXErrorWithButtonView(this, R.string.error_view_nothing_here,
                R.string.error_view_no_active_projects, R.string.error_view_refresh,
                new TWXCallback() {
                    @Override
                    public void callback() {
                        // Clearing nextFullReload lets the empty view's refresh button reach the
                        // network with a HUD, even inside the throttle window.
                        nextFullReload = null;
                        fullReload(true, false);
                    }
                });

        TWXAnalytics.sharedAnalytics(context).stopSession();

        if (savedInstanceState != null) {
            // After recreation, the restored date usually lies in the future, so the fullReload
            // call below re-reads local data instead of refetching.
            nextFullReload = (Date) savedInstanceState.getSerializable(KEY_NEXT_FULL_RELOAD);
        }
        fullReload(false, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null date is stored as null, which restores to the "reload now" state.
        outState.putSerializable(KEY_NEXT_FULL_RELOAD, nextFullReload);
    }

    /**
     * Differs from forceFullReloadWithHUD only in the showMessage flag passed to fullReload.
     */
    public void forceFullReload() {
        nextFullReload = null;
        fullReload(false, false);
    }

    public void forceFullReloadWithHUD() {
        nextFullReload = null;
        fullReload(true, false);
    }

    private void fullReload(boolean showMessage, boolean onCreate) {
        // Inside the throttle window, only the local store is re-read; no request is made and no
        // progress indicator is touched.
        if (nextFullReload != null && TWXDateKit.twxIsInTheFuture(nextFullReload)) {
            reloadData();
            return;
        }

        boolean progressShowed = false;
        // && binds tighter than ||, so the HUD shows when (not swiping and showMessage) or (called
        // from onCreate with no saved date). For example, the first launch gives onCreate=true
        // with a null date, so the HUD shows; a swipe gives refreshing=true with
        // showMessage=false, so the menu loading button is used instead.
        if (!swipeContainer.isRefreshing() && showMessage || onCreate && nextFullReload == null) {
            TWXProgressHUD.showMessage(translate(R.string.loading_applications), context);
            progressShowed = true;
        } else {
            // The inherited isLoadingBackground flag plus invalidateOptionsMenu makes
            // onCreateOptionsMenu swap the reload button for a loading button.
            isLoadingBackground = true;
            invalidateOptionsMenu();
        }
        // Copied into a final local so the anonymous callback can capture it.
        final boolean progressShowedFinal = progressShowed;
        TWXApplicationsAPITask.reloadProjects(filter, context, new TWXCallbackCompletion() {
            @Override
            public void complete(final String error) {
                // Set on every completion, error included, so for the next window a non-forced
                // fullReload skips the network.
                nextFullReload = TWXDateKit.twxDateByAddingMinutes(5);
                TWXLogger.debug("Next projects reload: " + nextFullReload.toString());
                Needle.onMainThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on every completion, whichever indicator was shown, so a swipe
                        // spinner never stays on.
                        swipeContainer.setRefreshing(false);
                        if (progressShowedFinal) {
                            TWXProgressHUD.dismiss();
                        } else {
                            isLoadingBackground = false;
                            invalidateOptionsMenu();
                        }
                        if (error == null) {
                            // Only on success is the list re-read; on failure the previous list
                            // stays and the error string is logged and shown.
                            reloadData();
                        } else {
                            TWXLogger.error(error);
                            TWXAlerter.showError(error, context);
                        }
                    }
                });
            }
        });
    }

    private void reloadData() {
        // Resets the empty view before the new list is read.
        emptyView.configureWithCollection(null, context);
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TWXProject> realmProjects = TWXContentRepository.allProjects(filter, context, realm, "");
        // Converted to POJOs before closeRealm, so the adapter and click handler never hold
        // managed Realm objects after the Realm closes.
        projects = TWXRealmPojoAdapter.getPojoArrayFromProjects(realmProjects);
        TWXContentRepository.closeRealm(realm);
        collectionViewAdapter.updateProjects(projects);
        collectionViewAdapter.notifyDataSetChanged();
        showEmptyViewIfNeeded(projects.size(), emptyView);
        // Also dismisses the HUD here, so this path leaves no HUD showing whether it was reached
        // from the throttle check or after a network reload.
        TWXProgressHUD.dismiss();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Rebuilt on each invalidateOptionsMenu from fullReload, so the menu reflects the current
        // background-loading state.
        if (isLoadingBackground) {
            installLoadingButton(menu, null);
        } else {
            installReloadButton(menu, null);
        }
        installSettingsButton(menu, null);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Menu handling is delegated to TWXActivityKit with this activity and null for both extra
        // arguments.
        return TWXActivityKit.onOptionsItemSelected(this, item, null, null);
    }
}

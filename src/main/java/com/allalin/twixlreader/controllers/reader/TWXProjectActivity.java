/*
 * Shows a launch screen while the project's root collection is read from local storage or fetched
 * from the API, then either opens that collection or, when the project keeps all data offline,
 * offers to download the pending items first. onCreate builds the views and calls startLoading,
 * which ends in loadRootCollection. That method chooses among an error view, the entitlements
 * screen, an offline download prompt, or opening the collection, in some cases after queuing
 * downloads for offline collections. Once the download button is pressed, keepAllDataOffline runs
 * on a background thread and starts content and cover downloads. Progress comes back through
 * update (observer notifications) and the public handleDownloadCompleted (cover results); both
 * share the counters and the activity's lock, and the collection opens once processed reaches
 * total.
 */
package com.allalin.twixlreader.controllers.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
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
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXDiskUsageKit;
import com.allalin.twixlreader.shared.kits.TWXDrawableKit;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXFileSystemKit;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.kits.TWXPicassoKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;
import com.allalin.twixlreader.views.base.TWXActivityIndicatorView;
import com.allalin.twixlreader.views.base.TWXExtraButton;
import com.allalin.twixlreader.views.base.TWXLabel;
import com.allalin.twixlreader.views.base.TWXLaunchImage;
import com.allalin.twixlreader.views.base.TWXProgressView;
import com.allalin.twixlreader.views.error.TWXErrorWithButtonView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Observable;
import java.util.Observer;

import needle.Needle;

/**
 * Observes the shared TWXObservableObject, registered in onCreate, to receive per-item download
 * notifications.
 */
public final class TWXProjectActivity extends TWXBaseActivity implements Observer {
    /**
     * Ids of the items chosen for keep-all-offline download, in order; each id's position is its
     * index in intArray, looked up through mapping. loadRootCollection rebuilds it, and empties it
     * when the whole set would exceed the cache limit.
     */
    private java.util.ArrayList<String> contentItems = new java.util.ArrayList<>();
    /**
     * Content progress per item, from 0 to 100, sized in keepAllDataOffline; 100 also marks an
     * item that needed no content download or whose download failed.
     */
    private int[] intArray;
    /**
     * Count of finished units, each a content download or a cover; completion fires when it equals
     * total.
     */
    private int processed = 0;
    /**
     * Expected units, two per item. It stays zero until keepAllDataOffline starts, and update
     * ignores every notification while it is zero.
     */
    private int total = 0;
    /**
     * Cover progress summed over all items, raised by 100 for each cover that finished or needed
     * no fetch.
     */
    private int progressCovers = 0;
    /**
     * Set in keepAllDataOffline; handleDownloadCompleted calls it with "OK" once processed equals
     * total.
     */
    private TWXCallbackCompletion completionCallback;
    /**
     * Maps an item id to its index in contentItems and intArray; filled in keepAllDataOffline.
     */
    private java.util.Map<String, Integer> mapping = new java.util.HashMap<>();

    /**
     * Read from the root collection; together with entitlementToken it decides whether the
     * entitlements screen must come before the offline download.
     */
    private boolean requiresEntitlement;
    private boolean entitlementToken;

    private TWXLabel twxLabel;
    private TWXLabel twxOfflineLabel;

    private TWXActivityIndicatorView twxActivityIndicatorView;
    private TWXErrorWithButtonView twxErrorWithButtonView;

    private TWXProgressView twxOfflineIndicatorView;

    private TWXExtraButton twxOfflineButton;

    private Activity context;

    /**
     * Bytes of content still to download for keep-all-offline, shown in the offline label;
     * loadRootCollection adds to it.
     */
    private long totalOfflineSize = 0L;

    /**
     * Copies of the root collection id and its open-as mode, kept for callbacks that navigate
     * after loadRootCollection has returned.
     */
    private String finalRootCollectionId;
    private String finalCollectionOpenCollectionAs;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        hideNavigationTools();

        // A light text style means a dark screen: the background and bar become black, and the
        // offline label, progress bar and settings icon turn white; any other style gives the
        // reverse.
        String launchScreenTextStyle = TWXReaderSettings.launchScreenTextStyle(this);

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        RelativeLayout layout = new RelativeLayout(this);
        if (launchScreenTextStyle.equals(TWXAppConstants.kTextStyleLight)) {
            layout.setBackgroundColor(Color.BLACK);
            TWXActivityKit.setBarBackgroundColor(this, this.getSupportActionBar(), Color.BLACK);
        }
        else
        {
            layout.setBackgroundColor(Color.WHITE);
            TWXActivityKit.setBarBackgroundColor(this, this.getSupportActionBar(), Color.WHITE);
        }

        TWXLaunchImage imageView = new TWXLaunchImage(this);
        layout.addView(imageView);

        // Registered before any download can start, so progress notifications reach update.
        TWXObservableObject.getInstance().addObserver(this);

        twxActivityIndicatorView = new TWXActivityIndicatorView(this);
        // The id lets the loading label be placed below the indicator.
        twxActivityIndicatorView.setId(R.id.my_indicator);
        RelativeLayout.LayoutParams paramsIndicator = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsIndicator.addRule(RelativeLayout.CENTER_IN_PARENT);
        TWXPixelKit.setScaledMargins(paramsIndicator, 0, 15, 0, 0, context);
        twxActivityIndicatorView.setLayoutParams(paramsIndicator);
        layout.addView(twxActivityIndicatorView);

        twxLabel = new TWXLabel(this, translate(R.string.loading_content));
        RelativeLayout.LayoutParams paramsTextview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsTextview.addRule(RelativeLayout.BELOW, R.id.my_indicator);
        paramsTextview.addRule(RelativeLayout.CENTER_HORIZONTAL);
        TWXPixelKit.setScaledMargins(paramsTextview, 0, 15, 0, 0, context);
        twxLabel.setLayoutParams(paramsTextview);
        twxLabel.setTextColor(Color.WHITE);
        layout.addView(twxLabel);

        // The offline label, button and progress bar start hidden; loadRootCollection shows the
        // label and button only on the keep-all-offline path.
        twxOfflineLabel = new TWXLabel(this, translate(R.string.loading_content));
        twxOfflineLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        twxOfflineLabel.setId(R.id.my_text);
        RelativeLayout.LayoutParams paramsOfflineview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsOfflineview.addRule(RelativeLayout.CENTER_IN_PARENT);
        paramsOfflineview.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        TWXPixelKit.setScaledMargins(paramsOfflineview, 0, 0, 0, 100, context);
        twxOfflineLabel.setLayoutParams(paramsOfflineview);
        if (launchScreenTextStyle.equals(TWXAppConstants.kTextStyleLight)) {
            twxOfflineLabel.setTextColor(Color.WHITE);
        }
        else
        {
            twxOfflineLabel.setTextColor(Color.BLACK);
        }
        twxOfflineLabel.setVisibility(View.INVISIBLE);
        layout.addView(twxOfflineLabel);

        twxOfflineButton = new TWXExtraButton(this, TWXTranslationKit.translate(this, R.string.offline_button_download), launchScreenTextStyle);
        RelativeLayout.LayoutParams paramsOfflineButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsOfflineButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramsOfflineButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        TWXPixelKit.setScaledMargins(paramsOfflineButton, 0, 0, 0, 30, this);
        twxOfflineButton.setLayoutParams(paramsOfflineButton);
        twxOfflineButton.setVisibility(View.INVISIBLE);
        layout.addView(twxOfflineButton);

        twxOfflineIndicatorView = new TWXProgressView(this, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams progressLayoutParams = TWXPixelKit.layoutWithScaledSize(280,4,this.getApplicationContext());
        progressLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        progressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        TWXPixelKit.setScaledMargins(progressLayoutParams, 0, 0, 0, 60, context);
        twxOfflineIndicatorView.setLayoutParams(progressLayoutParams);
        if (launchScreenTextStyle.equals(TWXAppConstants.kTextStyleLight))
            twxOfflineIndicatorView.setBarTintColor(Color.WHITE);
        else
            twxOfflineIndicatorView.setBarTintColor(Color.BLACK);
        twxOfflineIndicatorView.setVisibility(View.INVISIBLE);
        layout.addView(twxOfflineIndicatorView);

        // Pressing the button swaps it for the progress bar and runs keepAllDataOffline off the
        // main thread, since that method reads the Realm and starts a request per item.
        twxOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twxOfflineButton.setVisibility(View.INVISIBLE);
                twxOfflineIndicatorView.setVisibility(View.VISIBLE);
                twxOfflineLabel.setText(R.string.downloading_progress);
                new Thread() {
                    @Override
                    public void run() {
                        keepAllDataOffline();
                    }
                }.start();
            }
        });

        // Retry hides the error and loads again without forcing a reload, so a root collection
        // stored in the meantime is used directly.
        twxErrorWithButtonView = new TWXErrorWithButtonView(this, translate(R.string.error_view_title), "", translate(R.string.error_view_retry), new TWXCallback() {
            @Override
            public void callback() {
                twxErrorWithButtonView.setVisibility(View.INVISIBLE);
                startLoading(false);
            }
        });
        twxErrorWithButtonView.setVisibility(View.INVISIBLE);
        layout.addView(twxErrorWithButtonView, lParams);
        
        ImageView settingsView = new ImageView(this);
        Drawable settingsDrawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_action_settings, null);
        if (launchScreenTextStyle.equals(TWXAppConstants.kTextStyleLight))
            TWXDrawableKit.setTintColor(settingsDrawable, Color.WHITE);
        else
            TWXDrawableKit.setTintColor(settingsDrawable, Color.BLACK);
        settingsView.setImageDrawable(settingsDrawable);
        
        RelativeLayout.LayoutParams settingsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TWXPixelKit.setScaledMargins(settingsParams, 0, 20, 20, 0, context);
        settingsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        settingsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen is opened with null as the project argument.
                TWXNavigator.navigateToSettingsForProject(null, context);
            }
        });
        layout.addView(settingsView, settingsParams);
        
        setContentView(layout, lParams);

        // Loading starts only after setContentView, since its failure paths show
        // twxErrorWithButtonView, which must already be in the layout.
        startLoading(false);
    }

    @Override public void update(Observable observable, final Object data) {
        // Notifications are moved to the main thread; the lock on the activity keeps this code
        // from reading mapping and intArray while keepAllDataOffline, which holds the same lock,
        // is still filling them.
        Needle.onMainThread().execute(new Runnable() {
            public void run() {
                synchronized (TWXProjectActivity.this) {
                // Zero until keepAllDataOffline runs, so notifications from normal browsing or
                // from offline-collection downloads are dropped.
                if (total > 0) {
                    TWXNotification notification = (TWXNotification)data;

                    // Only items of the current keep-all-offline set count; mapping has an entry
                    // for each of them.
                    if (contentItems.contains(notification.getItemId())) {
                        // A failed download still counts as finished, so a failure cannot stall
                        // the total; its slot is set to 100 just as for a success.
                        if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloaded) || notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloadFailed)) {
                            int pos = mapping.get(notification.getItemId());
                            intArray[pos] = 100;
                            processed++;
                            handleDownloadCompleted();
                        }
                        else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemProgress)) {
                            int pos = mapping.get(notification.getItemId());
                            // A progress notification carries the percent in its info string;
                            // processed is not touched, so only the bar moves.
                            intArray[pos] = Integer.parseInt(notification.getInfo());
                            handleDownloadCompleted();
                        }
                    }
                }
                }
            }
        });
    }

    /**
     * With reload true the project is always fetched from the API first; with false the API is
     * called only when no root collection is stored locally.
     */
    private void startLoading(boolean reload) {
        final String projectId = TWXReaderSettings.applicationId(context);
        // An analytics session starts on every call, including retries and the reload after
        // entitlements.
        TWXAnalytics.sharedAnalytics(context).startSessionForProjectId(projectId);
        if (reload) {
            TWXApplicationAPITask.reloadProject(projectId, context, new TWXCallbackCompletion() {
                @Override
                public void complete(final String error) {
                    // The API completion is posted to the main thread because both branches change
                    // views.
                    Needle.onMainThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            if (error == null)
                                loadRootCollection(projectId);
                            else {
                                TWXLogger.error(error);
                                twxErrorWithButtonView.configureWithError(error);
                                twxErrorWithButtonView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            });
        }
        else {
            // The Realm is closed before loadRootCollection opens its own, so only a flag leaves
            // this block.
            boolean rootCollectionAvailable = false;
            Realm realm = Realm.getDefaultInstance();
            TWXCollection rootCollection = TWXContentRepository.rootCollectionForProjectId(projectId, context, realm);
            if (rootCollection != null)
                rootCollectionAvailable = true;
            TWXContentRepository.closeRealm(realm);
            if (rootCollectionAvailable)
                loadRootCollection(projectId);
            else {
                TWXApplicationAPITask.reloadProject(projectId, context, new TWXCallbackCompletion() {
                    @Override
                    public void complete(final String error) {
                        Needle.onMainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null)
                                    loadRootCollection(projectId);
                                else {
                                    TWXLogger.error(error);
                                    twxErrorWithButtonView.configureWithError(error);
                                    twxErrorWithButtonView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Must run on the main thread, as it changes views and navigates. Without a root collection it
     * shows the error view; otherwise it opens the entitlements screen, shows the offline download
     * prompt, or opens the collection, queuing offline-collection downloads first when online.
     */
    private void loadRootCollection(String projectId) {
        Realm realm = Realm.getDefaultInstance();
        boolean rootCollectionAvailable = true;
        String rootCollectionId = null;
        String collectionOpenCollectionAs = null;
        TWXCollection rootCollection = TWXContentRepository.rootCollectionForProjectId(projectId, context, realm);
        if (rootCollection == null) {
            rootCollectionAvailable = false;
        }
        else {
            rootCollectionId = rootCollection.getId();
            collectionOpenCollectionAs = rootCollection.getOpenCollectionAs();
            requiresEntitlement = rootCollection.isRequiresEntitlements();
        }
        // Stays true only when the project asks for it and at least one item still needs content
        // or a cover.
        boolean keepAllDataOffline = false;
        if (rootCollectionAvailable) {
            final TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
            keepAllDataOffline = project.getKeepAllDataOffline();
            entitlementToken = project.hasEntitlementToken();
            if (keepAllDataOffline) {
                // Reads every content item in the Realm, not only those of the root collection.
                RealmResults<TWXContentItem> items = realm.where(TWXContentItem.class).findAll();
                if (items.size() > 0) {
                    // totalSize starts from what is already stored: with 400 MB stored, 700 MB
                    // pending and a 1 GB limit the sum of 1.1 GB exceeds it. A limit of zero or
                    // less turns the check off.
                    long maxSize = TWXReaderSettings.maxCacheSize(context);
                    long totalSize = TWXFileKit.fileSize(TWXContentRepository.localPath(context));

                    contentItems = new java.util.ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        TWXContentItem item = items.get(i);
                        // An item is picked when its content is missing, non-empty and its id
                        // equals its targetId, or when its cover URL differs from the one last
                        // stored offline; only the first case adds to the sizes.
                        if ((!item.isDownloaded(context) && (item.getRealContentSize(context) > 0) && item.getId().equals(item.getTargetId())) || !item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                            contentItems.add(item.getId());
                            if (!item.isDownloaded(context) && (item.getRealContentSize(context) > 0)  && item.getId().equals(item.getTargetId())) {
                                totalSize += item.getRealContentSize(context);
                                totalOfflineSize += item.getRealContentSize(context);
                            }
                        }
                    }
                    // Nothing is kept offline when the whole set would exceed the cache limit
                    if (maxSize > 0 && totalSize > maxSize)
                        contentItems.clear();
                }
                // An empty list, from no pending items or from the cache check, turns
                // keep-all-offline off so the normal path below runs.
                if (contentItems.size() == 0)
                    keepAllDataOffline = false;
            }
        }
        // Once the Realm is closed, only the plain copies taken above are used.
        TWXContentRepository.closeRealm(realm);

        if (!rootCollectionAvailable) {
            twxErrorWithButtonView.configureWithError(translate(R.string.error_content_unavailable));
            twxErrorWithButtonView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Stored in fields because the alert callback and keepAllDataOffline's completion
            // navigate after this method returns.
            finalRootCollectionId = rootCollectionId;
            finalCollectionOpenCollectionAs = collectionOpenCollectionAs;
            if (keepAllDataOffline && requiresEntitlement && !entitlementToken) {
                // onActivityResult reloads the project when the entitlements request comes back
                // with RESULT_OK.
                TWXNavigator.navigateToEntitlementsForProject(projectId, true, this);
            }
            else if (keepAllDataOffline) {
                twxActivityIndicatorView.setVisibility(View.INVISIBLE);
                twxLabel.setVisibility(View.INVISIBLE);
                twxOfflineLabel.setVisibility(View.VISIBLE);
                twxOfflineButton.setVisibility(View.VISIBLE);
                // Nothing downloads until the user presses the button; the label shows
                // totalOfflineSize in readable form.
                twxOfflineLabel.setText(getResources().getString(R.string.downloading_title, TWXDiskUsageKit.readableFileSize(totalOfflineSize)));
            }
            else
            {
                // Without a connection no downloads are queued and the root collection opens at
                // once.
                if (TWXHttpKit.isReachable(context)) {
                    Realm offlineRealm = Realm.getDefaultInstance();

                    long maxSize = TWXReaderSettings.maxCacheSize(context);
                    // Counts what is stored plus what the offline download queue already holds;
                    // the size this pass would fetch is added below.
                    long totalSize = TWXFileKit.fileSize(TWXContentRepository.localPath(context)) + TWXOfflineDownloadQueue.fileSize;

                    long totalNewSize = 0;
                    int imageCount = 0;
                    java.util.ArrayList<String> offlineContentItems = new java.util.ArrayList<>();
                    RealmResults<TWXCollection> collections = TWXContentRepository.allCollectionsOffline(offlineRealm);
                    if (collections != null && collections.size() > 0) {
                        for (int i = 0; i < collections.size(); i++) {
                            TWXCollection collection  = collections.get(i);
                            RealmResults<TWXContentItem> items = TWXContentRepository.allContentItemsForCollectionId(collection.getId(), context, offlineRealm);
                            if (items.size() > 0) {
                                for(int j = 0; j < items.size(); j++) {
                                    TWXContentItem item = items.get(j);
                                    // Unlike the keep-all-offline selection there is no targetId
                                    // test here; missing non-empty content and stale covers are
                                    // counted apart, so size and image count stay separate.
                                    if ((!item.isDownloaded(context) && (item.getRealContentSize(context) > 0)) || !item.getCoverImageUrl().equals(item.getCoverImageUrlOffline())) {
                                        offlineContentItems.add(item.getId());
                                        if (!item.isDownloaded(context) && (item.getRealContentSize(context) > 0))
                                            totalNewSize += item.getRealContentSize(context);
                                        if (!item.getCoverImageUrl().equals(item.getCoverImageUrlOffline()))
                                            imageCount++;
                                    }
                                }
                            }
                        }
                        totalSize += totalNewSize;
                    }

                    TWXContentRepository.closeRealm(offlineRealm);

                    // Room is required at twice the content size: 300 MB stored, 50 MB queued and
                    // 150 MB new give 500 MB and a need of 1000 MB, which fails against an 800 MB
                    // limit. The doubled figure is checked against the cache limit; free disk
                    // space is only logged.
                    long neededFreeSpace = totalSize * 2;

                    TWXLogger.info("Free disk space: " + TWXFileKit.formattedFileSize(TWXFileSystemKit.freeDiskSpace()) + ", total content size: " + TWXFileKit.formattedFileSize(totalSize) + ", needed disk space: " + TWXFileKit.formattedFileSize(neededFreeSpace));
                    if (maxSize > 0 && neededFreeSpace > maxSize) {
                        TWXLogger.error(context.getResources().getString(R.string.offline_no_space, TWXDiskUsageKit.readableFileSize(totalSize)));
                        // When there is too little room nothing is queued; the root collection
                        // opens only after the alert is dismissed, through the stored fields, and
                        // the return skips the navigation below.
                        TWXAlerter.showError(context.getResources().getString(R.string.offline_no_space, TWXDiskUsageKit.readableFileSize(totalSize)), context, new TWXCallback() {
                            @Override public void callback() {
                                TWXNavigator.navigateToViewControllerForCollection(finalRootCollectionId, null, context, finalCollectionOpenCollectionAs, false, 0);
                            }
                        });
                        return;
                    }

                    if (offlineContentItems.size() > 0) {
                        // The queue is told how many covers to expect before any fetch starts.
                        TWXOfflineDownloadQueue.addImages(context, imageCount);

                        for (int i = 0; i < offlineContentItems.size(); i++) {
                            // Each item is read again through its own Realm, since the one used
                            // for counting is already closed.
                            Realm itemRealm = Realm.getDefaultInstance();
                            TWXContentItem contentItem = TWXContentRepository.contentItemById(offlineContentItems.get(i), context, itemRealm);

                            String coverUrl = contentItem.getCoverImageUrl();
                            if (!contentItem.isDownloaded(context) && (contentItem.getRealContentSize(context) > 0))
                                TWXDownloadAPITask.reloadContentItem(offlineContentItems.get(i), TWXDownloadManager.kDownloadTypeOffline, context, true);
                            if (!contentItem.getCoverImageUrl().equals(contentItem.getCoverImageUrlOffline()))
                                TWXPicassoKit.fetchImageForOffline(context, coverUrl, offlineContentItems.get(i));
                            TWXContentRepository.closeRealm(itemRealm);
                        }
                    }
                }
                // Reached both after queuing and when offline; queued downloads go on after the
                // collection opens.
                TWXNavigator.navigateToViewControllerForCollection(rootCollectionId, null, context, collectionOpenCollectionAs, false, 0);
            }
        }
    }

    /**
     * Runs on the thread started by the offline button and holds the activity's lock throughout,
     * so update and the public handleDownloadCompleted wait until every slot and mapping entry
     * exists.
     */
    private synchronized void keepAllDataOffline() {
        // Every item is counted twice: once for its content and once for its cover image
        total = contentItems.size() * 2;
        // With 3 items, total is 6 and there are three content slots; an item whose content is
        // already present and whose cover is unchanged adds 2 to processed at once.
        intArray = new int[contentItems.size()];
        completionCallback = new TWXCallbackCompletion() {
            // Only "OK", sent by handleDownloadCompleted, leads anywhere; the navigation is posted
            // to the UI thread because completion may be reached on another thread.
            @Override public void complete(final String success) {
                if (success.equals("OK")) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            TWXNavigator.navigateToViewControllerForCollection(finalRootCollectionId, null, context, finalCollectionOpenCollectionAs, false, 0);
                        }
                    });
                }
            }
        };
        for (int i = 0; i < contentItems.size(); i++) {
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItems.get(i), context, realm);
            final String coverUrl = contentItem.getCoverImageUrl();
            // The mapping entry is written before any request starts, so a result naming this id
            // finds its slot.
            mapping.put(contentItems.get(i), i);
            // Same test as in loadRootCollection; an item that downloaded in the meantime counts
            // as done here.
            if (!contentItem.isDownloaded(context) && (contentItem.getRealContentSize(context) > 0) && contentItem.getId().equals(contentItem.getTargetId())) {
                intArray[i] = 0;
                // Uses the high-priority download type; the results come back through update.
                TWXDownloadAPITask.reloadContentItem(contentItems.get(i), TWXDownloadManager.kDownloadTypeHigh, context, true);
            }
            else {
                intArray[i] = 100;
                processed++;
            }
            if (!contentItem.getCoverImageUrl().equals(contentItem.getCoverImageUrlOffline())) {
                // Passes this activity to the fetch; cover results are counted by the public
                // handleDownloadCompleted(String, String).
                TWXPicassoKit.fetchImageForKeepDataOffline(context, coverUrl, contentItems.get(i), this);
            }
            else
            {
                progressCovers += 100;
                processed++;
            }
            TWXContentRepository.closeRealm(realm);
        }
    }

    /**
     * Records one cover result. Only the string "success" stores the cover URL as the offline URL,
     * so that cover is not picked again later; any other value still counts the cover as finished,
     * so the total can be reached.
     */
    public synchronized void handleDownloadCompleted(String contentItemId, String success) {
        if (success.equals("success")) {
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
            realm.beginTransaction();
            // A missing item skips the change, but the transaction is still committed, keeping
            // begin and commit paired.
            if (contentItem != null)
                contentItem.setCoverImageUrlOffline(contentItem.getCoverImageUrl());
            realm.commitTransaction();
            TWXContentRepository.closeRealm(realm);
        }
        progressCovers += 100;
        processed++;
        handleDownloadCompleted();
    }

    /**
     * Not synchronized itself; both callers, update and the public overload, already hold the
     * activity's lock.
     */
    private void handleDownloadCompleted() {
        int processedTotal = 0;
        for (int i = 0; i < intArray.length; i++) {
            processedTotal += intArray[i];
        }
        // Percent over content and covers together: 2 items give total 4 and a denominator of 400;
        // content at 100 and 50 plus one finished cover give 250/400, and 62.5 rounds to 63.
        final int progress = Math.round(((float)(processedTotal + progressCovers) / (float)(total * 100)) * 100);
        // The bar is set on the UI thread, since the public overload may be called on another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                twxOfflineIndicatorView.setProgress(progress);
            }
        });
        // Checked after every unit; completion fires when processed equals total exactly.
        if (processed == total) {
            completionCallback.complete("OK");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful entitlements result acts: the project is fetched again from the API
        // instead of reusing the stored root collection, and loadRootCollection then runs afresh.
        if (resultCode == RESULT_OK) {
            if (requestCode == TWXActivityKit.kEntitlementsRequestCode) {
                startLoading(true);
            }
        }
    }
}

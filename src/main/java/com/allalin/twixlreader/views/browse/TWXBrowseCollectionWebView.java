/*
 * Shows one content item in a web view, with a download progress display if needed. The
 * constructor reads the item from the default Realm. If the item is already downloaded and has a
 * content URL, it loads the local file at once. Otherwise it shows a spinner and a percentage
 * label and requests a reload with the high download type. Notifications passed to
 * consumeNotification are filtered by item id and handled on the main thread: they update the
 * label, or call startLoading once the download is done.
 */
package com.allalin.twixlreader.views.browse;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.views.base.TWXActivityIndicatorView;
import com.allalin.twixlreader.views.base.TWXBoldLabel;
import com.allalin.twixlreader.views.base.TWXWebView;

import io.realm.Realm;

import needle.Needle;

public final class TWXBrowseCollectionWebView extends RelativeLayout {

    /**
     * Used to re-query the item in startLoading and to pick out this item's notifications.
     */
    private String contentItemId;
    /**
     * Read once in the constructor, before any download starts; startLoading loads this stored
     * value rather than re-reading it.
     */
    private String contentItemLocalUrl;
    /**
     * Stays null when the item was already downloaded at construction, so both notification
     * handlers check it before writing.
     */
    private TWXBoldLabel progressLabel;
    private Activity context;

    public TWXWebView twxWebView;

    public TWXBrowseCollectionWebView(final Activity context, String contentItemId) {

        super(context);
        this.context = context;
        this.contentItemId = contentItemId;

        // The Realm is held only long enough to copy the needed values into locals, and is closed
        // before any view is built.
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
        boolean contentItemDownloaded = contentItem.isDownloaded(context);
        String contentContentUrlString = contentItem.getContentUrlString();
        contentItemLocalUrl = contentItem.localURL(context);
        TWXContentRepository.closeRealm(realm);

        this.twxWebView = new TWXWebView(context);
        // Colour 0 is fully transparent ARGB, so the parent shows through until the page draws.
        this.twxWebView.setBackgroundColor(0);

        // A downloaded item with no content URL also takes the download path.
        if (contentItemDownloaded && contentContentUrlString != null) {
            this.startLoading();
        } else {

            LinearLayout loadingLinearLayout = new LinearLayout(context);
            loadingLinearLayout.setOrientation(LinearLayout.VERTICAL);
            loadingLinearLayout.setGravity(Gravity.CENTER);

            loadingLinearLayout.setBackgroundColor(0);

            LinearLayout.LayoutParams loadingLinearLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            TWXActivityIndicatorView twxActivityIndicatorView = new TWXActivityIndicatorView(context);

            // Starts at "0 %" until the first progress notification replaces it; for example, info
            // "42" becomes "42%".
            progressLabel = new TWXBoldLabel(context, "0 %");
            progressLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            TWXPixelKit.setScaledPadding(progressLabel, 0F, 10F, 0F, 0F, context);


            loadingLinearLayout.addView(twxActivityIndicatorView);
            loadingLinearLayout.addView(progressLabel);

            this.addView(loadingLinearLayout, loadingLinearLayoutParams);

            // The result comes back asynchronously through consumeNotification, not as a return
            // value.
            TWXDownloadAPITask.reloadContentItem(
                    contentItemId,
                    TWXDownloadManager.kDownloadTypeHigh,
                    context.getApplicationContext(),
                    false);

        }
    }

    /**
     * Runs from the constructor, or again when the downloaded notification arrives; each call
     * clears the children and re-adds the web view.
     */
    protected void startLoading() {
        // The download's spinner and progress give way to the web view
        this.removeAllViews();

        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // A failure to attach is only logged, so validation and loading still go ahead.
        try {
            this.addView(this.twxWebView, lParams);
        } catch (Exception e) {
            TWXLogger.error(e);
        }

        // Re-reads the item so validation reflects its state after any download.
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
        String validationError = contentItem.validationErrors(context);
        TWXContentRepository.closeRealm(realm);

        // If validation reports an error or there is no local path, the web view stays attached
        // but blank.
        if (validationError == null && contentItemLocalUrl != null) {

            this.twxWebView.loadUrl("file://" + contentItemLocalUrl);

        }
    }

    public void consumeNotification(final TWXNotification notification) {

        // Notifications for other items are ignored.
        if (notification.getItemId().equals(contentItemId)) {
            // Posts the work so view updates run on the main thread, whatever thread delivered the
            // notification.
            Needle.onMainThread().execute(new Runnable() {
                @Override
                public void run() {

                    if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemProgress)) {
                        if (progressLabel != null) {
                            progressLabel.setText(notification.getInfo() + "%");
                        }
                    } else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloaded)) {
                        startLoading();
                    } else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloadFailed)) {
                        if (progressLabel != null) {
                            // On failure the label shows the info text in place of the percentage.
                            progressLabel.setText(notification.getInfo());
                        }
                    }
                }
            });
        }
    }
}

package com.allalin.twixlreader.controllers.reader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.controllers.base.TWXBaseActivity;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.networking.TWXObservableObject;
import com.allalin.twixlreader.views.base.TWXBoldLabel;
import com.allalin.twixlreader.views.base.TWXLabel;
import com.allalin.twixlreader.views.base.TWXProgressView;

import io.realm.Realm;

import java.util.Observable;
import java.util.Observer;

import needle.Needle;

/*!
 * @discussion This class provides a view controller to download a pdf.
 */
public final class TWXPDFDownloadProgressActivity extends TWXBaseActivity implements Observer {

    private String contentItemId;
    private String contentItemCollectionId;
    private String contentItemTitle;

    private TWXLabel descriptionLabel;
    private TWXProgressView downloadProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent myIntent = getIntent();

        contentItemId = myIntent.getStringExtra("contentItemId");

        Realm realm = Realm.getDefaultInstance();
        // All values are copied into locals before the realm is closed, because a Realm-managed
        // object cannot be read once its realm is closed. New fields must be read here, above
        // closeRealm.
        final TWXContentItem contentItem_ = TWXContentRepository.contentItemById(contentItemId, this, realm);
        String contentItemTocTitleText = contentItem_.getTocTitleText();
        String contentItemProjectId = contentItem_.getProjectId();
        String titleText = contentItem_.getTitleText();
        contentItemTitle = contentItem_.getTitle();
        contentItemCollectionId = contentItem_.getCollectionId();
        String contentItemProjectAppTintColor = contentItem_.getProject().getAppTintColor();

        String contentItemCellStyleCoverScaling = contentItem_.getCellStyle().getCoverScaling();
        String contentItemCoverImageUrl = contentItem_.getCoverImageUrl();
        boolean contentItemPurchased = contentItem_.isPurchased(getApplicationContext());

        // CLOSE REALM
        TWXContentRepository.closeRealm(realm);

        setBarTitle(contentItemTocTitleText);

        configureWithProjectId(contentItemProjectId, true);

        // -------------------- LAYOUT -------------------- //
        // Create Root view
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setBackgroundColor(Color.WHITE);

        // RelativeLayout for the progress view
        RelativeLayout loadingRelativeLayout = new RelativeLayout(this);

        // Create Linear Layout for progress view items
        LinearLayout loadingLinearLayout = new LinearLayout(this);
        loadingLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // Create the Article thumbnail image view
        ImageView articleThumbnailView = new ImageView(this);
        LinearLayout.LayoutParams thumbnailLayoutParams = new LinearLayout.LayoutParams(TWXPixelKit.scaledPixel(TWXAppConstants.kArticleThumbnailSize, this),
                TWXPixelKit.scaledPixel(TWXAppConstants.kArticleThumbnailSize, this));
        thumbnailLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        articleThumbnailView.setLayoutParams(thumbnailLayoutParams);
        articleThumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);



        // Create the Article title label view
        TWXBoldLabel titleLabel = new TWXBoldLabel(this, !contentItemTocTitleText.isEmpty() ? contentItemTocTitleText : titleText);
        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        TWXPixelKit.setScaledPadding(titleLabel, 0, 10,  0, 0, this);

        // Create the Article description label view
        descriptionLabel = new TWXLabel(this, translate(R.string.preparing_download));
        descriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        // Create the download progress view
        downloadProgressBar = new TWXProgressView(this,  null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams progressLayoutParams = TWXPixelKit.layoutWithScaledSize(280, 4, getApplicationContext());
        downloadProgressBar.setLayoutParams(progressLayoutParams);
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
        // progress starts.
        downloadProgressBar.setVisibility(View.INVISIBLE);
        downloadProgressBar.setBarTintColor(TWXColorKit.parseColor(contentItemProjectAppTintColor));

        // Load the cover image unless cover scaling is "none"
        if (!contentItemCellStyleCoverScaling.equals("none")) {
            Picasso.with(this).load(contentItemCoverImageUrl).into(articleThumbnailView);
        }

        // Place all the items together
        loadingLinearLayout.addView(articleThumbnailView);
        loadingLinearLayout.addView(titleLabel);
        loadingLinearLayout.addView(descriptionLabel);
        loadingLinearLayout.addView(downloadProgressBar);

        // Add the progress items to the centered container
        loadingRelativeLayout.addView(loadingLinearLayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Add the layout params with the view
        relativeLayout.addView(loadingRelativeLayout, params);
        setContentView(relativeLayout, lParams);

        // Add this object as an observer to TWXObservableObject
        TWXObservableObject.getInstance().addObserver(this);

        // An unpurchased item shows a paywall that cannot be closed without a result. The download
        // starts only after the paywall reports success in onActivityResult.
        if (!contentItemPurchased) {
            actionShowPaywall(false);
        } else {
            TWXDownloadAPITask.reloadContentItem(contentItemId, TWXDownloadManager.kDownloadTypeHigh,
                    getApplicationContext(), false);
        }
    }

    /*!
     * @discussion Called when should show paywall.
     * @param allowClose, boolean value set if paywall can be closed without purchase
     */
    private void actionShowPaywall(boolean allowClose) {
        TWXNavigator.navigateToPayWall("contentitem", contentItemId, contentItemTitle, allowClose, false, false, contentItemCollectionId, this);
    }

    /*!
     * @discussion Called when activity returns a result.
     * @param requestCode, the request code associated with the launched intent
     * @param resultCode, the result code
     * @param data, the intent return data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == TWXActivityKit.kPaywallRequestCode) {
                // With RESULT_OK, data and its "message" extra must be non-null, or this throws.
                // Messages other than FINISH and OK are ignored.
                String message = data.getStringExtra("message");
                // "FINISH" must match exactly, while "OK" is matched ignoring case.
                if (message.equals("FINISH")) {
                    finish();

                } else if (message.equalsIgnoreCase("OK")) {
                    // The item is read again from a fresh realm because the purchase state may
                    // have changed while the paywall was open.
                    Realm realm = Realm.getDefaultInstance();
                    TWXContentItem _contentItem = TWXContentRepository.contentItemById(contentItemId, this, realm);
                    boolean contentItemPurchased = _contentItem.isPurchased(getApplicationContext());
                    // CLOSE REALM
                    TWXContentRepository.closeRealm(realm);

                    if (!contentItemPurchased) {
                        // If the item is still not purchased, the paywall reopens. This repeats
                        // until a purchase or FINISH.
                        actionShowPaywall(false);
                    } else {
                        TWXDownloadAPITask.reloadContentItem(contentItemId, TWXDownloadManager.kDownloadTypeHigh,
                                getApplicationContext(), false);
                    }
                }
            }
        }
    }

    /*!
     * @discussion Called when this activity becomes visible
     */
    @Override
    protected void onStart() {
        super.onStart();
        TWXObservableObject.getInstance().addObserver(this);
    }

    /*!
     * @discussion Called when this activity is no longer visible
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here stops a stopped activity from receiving UI updates.
        TWXObservableObject.getInstance().deleteObserver(this);
    }

    /*!
     * @discussion Called when changes occur.
     * @param observable, the Observable object
     * @param data, data that is sent to the Observer, can be any type of Object
     */
    @Override
    public void update(Observable observable, Object data) {
        // Notifications may come from a background thread, and the views can only be changed on
        // the main thread. Any payload that is not a TWXNotification throws a ClassCastException
        // on the main thread.
        Needle.onMainThread().execute(new Runnable() {
            @Override
            public void run() {
                consumeNotification((TWXNotification) data);
            }
        });

    }

    /*!
     * @discussion Method to process TWXNotification objects from TWXObservableObject
     * @param notification, the TWXNotification object
     */
    private void consumeNotification(TWXNotification notification) {

        // All items share one singleton observable, so notifications for other content items are
        // ignored.
        if (!notification.getItemId().equals(contentItemId)) {
            return;
        }

        if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemProgress)) {
            // The "preparing download" text is cleared and the bar shown on the first progress
            // notification.
            descriptionLabel.setText("");
            downloadProgressBar.setVisibility(View.VISIBLE);
            // Progress notifications must carry an integer string in info. Anything else throws a
            // NumberFormatException.
            downloadProgressBar.setProgress(Integer.parseInt(notification.getInfo()));

        } else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloaded)) {
            // The PDF opens at page 0, and finish removes this screen so Back does not return to
            // it.
            TWXNavigator.navigateToPDFControllerForContentItem(contentItemId, 0, this);
            finish();

        } else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloadFailed)) {
            // A failed download only shows the error. The screen stays open with its last
            // progress.
            TWXAlerter.showError(notification.getInfo(), this);
        }
    }

    /*!
     * @discussion This method handles action taken in the option menu.
     * @param item, the MenuItem object for the option menu
     * @return the result of TWXActivityKit.onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return TWXActivityKit.onOptionsItemSelected(this, item, null, contentItemId);
    }
}

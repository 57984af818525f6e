/*
 * A fragment for one detail page, with two overlapping centred panels built in onCreateView. The
 * loading panel holds a thumbnail, title, description and progress bar; the error panel holds a
 * thumbnail, title, description and a report button. prepareForReuse, makeEmptyForContent,
 * didUpdateProgress and failedProcessingContentItem switch between the panels by visibility. The
 * protected contentItem* fields are never assigned in this class and must be set before the
 * methods that read them run. Every TWXDetailPageDelegate call is forwarded to pageDelegate when
 * one is set.
 */
package com.allalin.twixlreader.views.detail;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.views.base.TWXBoldLabel;
import com.allalin.twixlreader.views.base.TWXButton;
import com.allalin.twixlreader.views.base.TWXLabel;
import com.allalin.twixlreader.views.base.TWXProgressView;

public class TWXDetailPage extends Fragment implements TWXDetailPageDelegate {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment instance and its fields across configuration changes such as
        // rotation; onCreateView still runs again and rebuilds every view.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.layout_detail_page, container, false);
        // Cached for building the views, the report button's click handler and Picasso; it is null
        // before the first onCreateView.
        context = inflater.getContext();

        loadingLinearLayout = new LinearLayout(context);
        loadingLinearLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLinearLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams loadingLinearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        errorLinearLayout = new LinearLayout(context);
        errorLinearLayout.setOrientation(LinearLayout.VERTICAL);
        errorLinearLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams errorLinearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        articleThumbnailView = new ImageView(context);
        // A square of kArticleThumbnailSize scaled to pixels. The same params object is later
        // given to the error thumbnail, so both thumbnails share one size.
        LinearLayout.LayoutParams thumbnailLayoutParams = new LinearLayout.LayoutParams(
                TWXPixelKit.scaledPixel(TWXAppConstants.kArticleThumbnailSize, context),
                TWXPixelKit.scaledPixel(TWXAppConstants.kArticleThumbnailSize, context));
        thumbnailLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        articleThumbnailView.setLayoutParams(thumbnailLayoutParams);
        // The loading thumbnail shows the whole image (FIT_CENTER), while the error thumbnail uses
        // CENTER_CROP and fills its square.
        articleThumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        titleLabel = new TWXBoldLabel(context, "");
        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        TWXPixelKit.setScaledPadding(titleLabel, 0F, 10F, 0F, 0F, context);

        descriptionLabel = new TWXLabel(context, "");
        descriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        downloadProgressBar = new TWXProgressView(context, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams progressLayoutParams = TWXPixelKit.layoutWithScaledSize(280F, 4F, context);
        progressLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        downloadProgressBar.setLayoutParams(progressLayoutParams);
        // Stays hidden until didUpdateProgress shows it.
        downloadProgressBar.setVisibility(View.INVISIBLE);

        articleErrorThumbnailView = new ImageView(context);
        articleErrorThumbnailView.setLayoutParams(thumbnailLayoutParams);
        articleErrorThumbnailView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        errorLabel = new TWXBoldLabel(context, "");
        errorLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        errorDescriptionLabel = new TWXLabel(context, "");
        errorDescriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        errorButton = new TWXButton(context, R.string.detail_page_report_a_problem_button_title);
        errorButton.setGravity(Gravity.CENTER_HORIZONTAL);
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads contentItemProjectId when clicked, so it uses whatever value is set at
                // that moment.
                TWXNavigator.navigateToReportAProblemForProject(contentItemProjectId, context);
            }
        });

        loadingLinearLayout.addView(articleThumbnailView);
        loadingLinearLayout.addView(titleLabel);
        loadingLinearLayout.addView(descriptionLabel);
        loadingLinearLayout.addView(downloadProgressBar);

        errorLinearLayout.addView(articleErrorThumbnailView);
        errorLinearLayout.addView(errorLabel);
        errorLinearLayout.addView(errorDescriptionLabel);
        errorLinearLayout.addView(errorButton);

        // Both panels start hidden. Because both are added full size to the same parent,
        // visibility alone decides which one shows.
        loadingLinearLayout.setVisibility(View.INVISIBLE);
        errorLinearLayout.setVisibility(View.INVISIBLE);

        rl.addView(loadingLinearLayout, loadingLinearLayoutParams);
        rl.addView(errorLinearLayout, errorLinearLayoutParams);

        return rl;
    }

    /**
     * Details of the current content item, read by the colour, error and progress methods.
     */
    protected String contentItemProjectId;
    protected String contentItemId;
    protected String contentItemToctitleText;
    protected String contentItemTitleText;
    protected String contentContentUrlString;
    protected String contentItemCoverImageUrl;
    /**
     * The value "none" skips loading the cover into the error thumbnail. It must be non-null when
     * failedProcessingContentItem runs.
     */
    protected String contentItemCellStyleCoverScaling;
    protected boolean contentItemDownloaded;
    protected String contentItemLocalFolder;
    /**
     * Parsed in configureColors to decide whether the labels get white or gray text.
     */
    protected String contentItemCollectionStyleBackgroundColor;
    /**
     * configureColors parses it only when it is non-null, while startProcessingContentItem and
     * didUpdateProgress parse it without a check.
     */
    protected String contentItemProjectAppTintColor;

    /**
     * When null, every delegate method does nothing, and onLoadURL returns false.
     */
    private TWXDetailPageDelegate pageDelegate;

    protected TWXBoldLabel titleLabel;
    protected TWXLabel descriptionLabel;

    protected boolean processOnInstantiateItem;

    protected ImageView articleThumbnailView;
    protected ImageView articleErrorThumbnailView;

    protected TWXProgressView downloadProgressBar;
    protected LinearLayout loadingLinearLayout;
    protected LinearLayout errorLinearLayout;

    private Context context;

    private TWXBoldLabel errorLabel;
    private TWXLabel errorDescriptionLabel;
    private TWXButton errorButton;

    //==============================================================================
    // Helper methods
    //==============================================================================

    protected String translate(@StringRes int messageId) {

        // Resolves the string against the fragment's current context, not the cached one.
        return TWXTranslationKit.translate(getContext(), messageId);

    }

    /**
     * Uses white text, or gray when the background is light. For example, a dark background keeps
     * the labels white. Any exception is logged, and colours not yet set at that point are left
     * unchanged.
     */
    protected void configureColors() {

        try {
            //Text color
            int textColor = Color.WHITE;
            int backgroundColor = TWXColorKit.parseColor(this.contentItemCollectionStyleBackgroundColor);

            if (TWXColorKit.colorIsLight(backgroundColor)) {
                textColor = Color.GRAY;
            }

            titleLabel.setTextColor(textColor);
            descriptionLabel.setTextColor(textColor);
            errorLabel.setTextColor(textColor);

            // Tint color
            if (this.contentItemProjectAppTintColor != null) {
                errorButton.setTextColor(TWXColorKit.parseColor(this.contentItemProjectAppTintColor));
            }
        } catch (Exception error) {
            TWXLogger.error(error);
        }
    }

    /**
     * Returns to the loading state: clears both titles, hides the progress bar, shows the
     * description and the loading panel, and hides the error panel.
     */
    protected void prepareForReuse() {
        titleLabel.setText("");
        errorLabel.setText("");
        downloadProgressBar.setVisibility(View.INVISIBLE);
        descriptionLabel.setVisibility(View.VISIBLE);
        loadingLinearLayout.setVisibility(View.VISIBLE);
        errorLinearLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides both panels so that neither covers the page.
     */
    protected void makeEmptyForContent() {

        loadingLinearLayout.setVisibility(View.INVISIBLE);
        errorLinearLayout.setVisibility(View.INVISIBLE);
    }

    //==============================================================================
    // Load content
    //==============================================================================

    protected void startLoading() {
    }

    /**
     * Only tints the progress bar here.
     */
    public void startProcessingContentItem() {

        downloadProgressBar.setBarTintColor(TWXColorKit.parseColor(this.contentItemProjectAppTintColor));
    }

    /**
     * Does nothing here.
     */
    public void stopProcessingContentItem() {
    }

    public void consumeNotification(TWXNotification notification) {
    }

    /**
     * Logs the item id with the error, then shows the error panel in place of the loading panel.
     */
    public void failedProcessingContentItem(String errorString, String errorTitle) {

        TWXLogger.error(contentItemId + " | " + errorString);

        // Resets the labels and the progress bar first. That also shows the loading panel, so the
        // next line hides it again.
        prepareForReuse();
        loadingLinearLayout.setVisibility(View.INVISIBLE);

        if (!contentItemCellStyleCoverScaling.equals("none")) {
            // Picasso loads the cover into the error thumbnail asynchronously.
            Picasso.with(context).load(contentItemCoverImageUrl).into(articleErrorThumbnailView);
        }

        errorLabel.setText(errorTitle);
        errorDescriptionLabel.setText(errorString);
        errorLinearLayout.setVisibility(View.VISIBLE);

        // The report button is hidden when the message equals the localized "content not
        // available" string, ignoring case, and shown for any other message.
        if (errorString.equalsIgnoreCase(this.getResources().getString(R.string.error_content_not_available))) {
            errorButton.setVisibility(View.INVISIBLE);
        } else {
            errorButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the loading panel with the progress bar in place of the description. For example, 40
     * sets the bar to 40 of its maximum.
     */
    public void didUpdateProgress(int progressValue) {

        loadingLinearLayout.setVisibility(View.VISIBLE);
        descriptionLabel.setVisibility(View.INVISIBLE);

        downloadProgressBar.setBarTintColor(TWXColorKit.parseColor(this.contentItemProjectAppTintColor));
        downloadProgressBar.setVisibility(View.VISIBLE);

        downloadProgressBar.setProgress(progressValue);
    }

    //==============================================================================
    // Getters and setters
    //==============================================================================

    public String getContentItemId() {
        return contentItemId;
    }

    public String getContentItemProjectId() {
        return contentItemProjectId;
    }

    public String getContentItemLocalFolder() {
        return contentItemLocalFolder;
    }

    public TWXDetailPageDelegate getPageDelegate() {
        return pageDelegate;
    }

    public void setPageDelegate(TWXDetailPageDelegate pageDelegate) {
        this.pageDelegate = pageDelegate;
    }

    /**
     * Does nothing here.
     */
    public void scrollToPage(int page) {
    }

    //==============================================================================
    // TWXDetailPageDelegate methods
    //==============================================================================

    @Override
    public void onDetailPageShowNavigationTools() {

        // Each delegate method below forwards the call only when a pageDelegate is set.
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

        if (pageDelegate != null) {
            // Returns the delegate's answer, or false below when there is no delegate.
            return pageDelegate.onLoadURL(url);
        }

        return false;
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

package com.allalin.twixlreader.views.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;

import io.realm.Realm;

/*!
 * @discussion Detail page for a "movie" content item: plays the downloaded movie, or streams it from its content url.
 */
public final class TWXDetailPageMovie extends TWXDetailPage {

    private VideoView videoView;

    private Context context;

    // create a new instance
    public static TWXDetailPageMovie newInstance(String contentItemId, boolean processOnInstantiateItem) {
        TWXDetailPageMovie fragment = new TWXDetailPageMovie();
        Bundle args = new Bundle();
        args.putString("contentItemId", contentItemId);
        args.putBoolean("processOnInstantiateItem", processOnInstantiateItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        //  set context
        context = inflater.getContext();

        // set config
        contentItemId = getArguments().getString("contentItemId");

        // locals
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);

        // set local vars
        contentItemProjectId = contentItem.getProject().getId();
        contentItemCollectionStyleBackgroundColor = contentItem.getCollection().getCollectionStyle().getBackgroundColor();
        contentItemProjectAppTintColor = contentItem.getProject().getAppTintColor();
        contentItemCellStyleCoverScaling = contentItem.getCellStyle().getCoverScaling();
        contentItemCoverImageUrl = contentItem.getCoverImageUrl();
        contentItemDownloaded = contentItem.isDownloaded(context);
        contentContentUrlString = contentItem.getContentUrlString();
        contentItemToctitleText = contentItem.getTocTitleText();
        contentItemTitleText = contentItem.getTitleText();
        contentItemLocalFolder = contentItem.localFolder(context);

        // close realm
        TWXContentRepository.closeRealm(realm);

        // init view
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");

        // build my video view, centered in the page
        videoView = new VideoView(context);
        MediaController mediaController = new MediaController(context);
        videoView.setMediaController(mediaController);
        videoView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.addView(videoView, params);

        // set colors
        configureColors();

        // return view
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop playing
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // process contentitem
        if (processOnInstantiateItem) {
            // do not process next time
            processOnInstantiateItem = false;

            // then start processing item
            startProcessingContentItem();
        }
    }

    @Override
    public void startProcessingContentItem() {
        super.startProcessingContentItem();

        // check if downloaded and content isn't null
        if (contentItemDownloaded && contentContentUrlString != null) {
            // show it already
            makeEmptyForContent();

            // load it
            startLoading();
        }
        else {
            // title label
            titleLabel.setText(contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);

            // description text
            descriptionLabel.setText(translate(R.string.preparing_download));

            // show header if not hidden
            if (!contentItemCellStyleCoverScaling.equals("none")) {
                Picasso.with(context).load(contentItemCoverImageUrl).into(articleThumbnailView);
            }

            // set progress
            loadingLinearLayout.setVisibility(View.VISIBLE);

            // queue contentItem the highest priority (a movie that is not kept offline gets its streaming url)
            TWXDownloadAPITask.reloadContentItem(contentItemId, TWXDownloadManager.kDownloadTypeHigh, context.getApplicationContext(), false);
        }
    }

    @Override
    public void stopProcessingContentItem() {
        // stop playing and hide the movie
        videoView.stopPlayback();
        videoView.setVisibility(View.INVISIBLE);

        // reset the page
        prepareForReuse();
    }

    @Override
    protected void startLoading() {
        // the downloaded movie file, or else the content url set by the download
        Realm realm = Realm.getDefaultInstance();
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
        boolean downloaded = contentItem.isDownloaded(context);
        String moviePath = contentItem.localPath(context);
        contentContentUrlString = contentItem.getContentUrlString();

        // close connection
        TWXContentRepository.closeRealm(realm);

        if (downloaded) {
            videoView.setVideoPath(moviePath);
        } else {
            videoView.setVideoPath(contentContentUrlString);
        }

        // show and play it
        videoView.setVisibility(View.VISIBLE);
        videoView.start();
    }

    @Override
    public void consumeNotification(TWXNotification notification) {
        // does the notification belong to our item?
        String notificationItemId = notification.getItemId();
        if (notificationItemId.equals(contentItemId)) {
            // check what we got, dispatch events
            if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemProgress)) {
                didUpdateProgress(Integer.parseInt(notification.getInfo()));
            }
            else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloaded)) {
                // show the content area
                makeEmptyForContent();

                // start loading
                startLoading();
            }
            else if (notification.getType().equals(TWXAppConstants.kNotificationsContentItemDownloadFailed)) {
                // show the failure
                failedProcessingContentItem(notification.getInfo(), contentItemToctitleText.isEmpty() ? contentItemTitleText : contentItemToctitleText);
            }
        }
    }
}

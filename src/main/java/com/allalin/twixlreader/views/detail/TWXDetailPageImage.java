package com.allalin.twixlreader.views.detail;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;

import io.realm.Realm;

import java.io.File;

/*!
 * @discussion Detail page for an "image" content item: shows the downloaded image, a tap toggles the navigation tools.
 */
public final class TWXDetailPageImage extends TWXDetailPage {

    private String contentItemLocalPath;

    private ImageView imageView;

    private Context context;

    // create a new instance
    public static TWXDetailPageImage newInstance(String contentItemId, boolean processOnInstantiateItem) {
        TWXDetailPageImage fragment = new TWXDetailPageImage();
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

        // image specific vars
        contentItemLocalPath = contentItem.localPath(context);

        // close realm
        TWXContentRepository.closeRealm(realm);

        // init view
        processOnInstantiateItem = getArguments().getBoolean("processOnInstantiateItem");

        // build my image view
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setVisibility(View.INVISIBLE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDetailPageToggleNavigationTools();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.addView(imageView, params);

        // set colors
        configureColors();

        // return view
        return view;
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

            // queue contentItem the highest priority
            TWXDownloadAPITask.reloadContentItem(contentItemId, TWXDownloadManager.kDownloadTypeHigh, context.getApplicationContext(), false);
        }
    }

    @Override
    public void stopProcessingContentItem() {
        // hide and release the image
        imageView.setVisibility(View.INVISIBLE);
        Picasso.with(context).cancelRequest(imageView);
        imageView.setImageDrawable(null);

        // reset the page
        prepareForReuse();
    }

    @Override
    protected void startLoading() {
        // load the downloaded image, scaled down to the view
        Picasso.with(context).load(new File(contentItemLocalPath)).fit().centerInside().into(imageView);

        // show it
        imageView.setVisibility(View.VISIBLE);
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

/*
 * Shows a button's image in a view and swaps it between the normal and click images. The
 * constructor resets the button model and starts an asynchronous load of the normal image. When
 * the showInteractiveElements setting is on, it also highlights the view's area. toggle requests
 * the other image and then flips the model's state. Images whose path ends in .pdf are rendered at
 * the size scaled by the page scale; other images load at the model's unscaled width and height.
 */
package com.allalin.twixlreader.views.detail.article.uibase;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.bitmap.TWXDrawableLoadImageFromPdfWorkerTask;
import com.allalin.twixlreader.views.detail.article.bitmap.TWXDrawableLoadImageWorkerTask;
import com.allalin.twixlreader.views.detail.article.model.TWXButton;

/**
 * A basic ImageView for a TWXButton
 *
 */
public class TWXUIButton extends ImageView {

    Context mContext;

    private TWXButton mButton;
    private TWXDetailPageArticle mDetailPage;

    public TWXUIButton(Context context, TWXButton button, TWXDetailPageArticle detailPage) {
        super(context);
        mContext = context;
        mButton = button;
        mDetailPage = detailPage;
        // reset is called before any image load is started, so toggle begins from the model's
        // reset state.
        mButton.reset();

        setLayerType(View.LAYER_TYPE_NONE, null);

        if(TWXReaderSettings.showInteractiveElements(context)){
            // Semi-transparent magenta (alpha 125 of 255) marks the button's bounds when
            // interactive elements are set to be shown.
            setBackgroundColor(Color.argb(125, 255, 0, 255));
        }

        if (!button.getNormal().equals("")) {

            // PDF sources use the width and height scaled by the detail page scale; other images
            // use the raw width and height.
            if (mButton.getNormal().endsWith(".pdf")) {
                TWXDrawableLoadImageFromPdfWorkerTask task = new TWXDrawableLoadImageFromPdfWorkerTask(mDetailPage, this, 0, button.getScaledW(mDetailPage.scale), button.getScaledH(mDetailPage.scale), true);
                task.execute(mButton.getNormal());
            } else {
                TWXDrawableLoadImageWorkerTask task = new TWXDrawableLoadImageWorkerTask(mDetailPage, this, 0, button.getW(), button.getH(), true);
                task.execute(mButton.getNormal());
            }

        }

        if (!mButton.getNormal().equals("")) {
            // A button with an empty normal image gets no tag at all.
            setTag(mButton.getNormal());
        }
    }

    /**
     * Method to toggle the button image views to the click state
     */
    public void toggle() {
        // Nothing happens without a click image, or without a normal image to return to; in those
        // cases the model is not toggled either.
        if (mButton == null || mButton.getClick() == null || mButton.getClick().equals("")) {
            return;
        }
        if (mButton.getNormal().equals("")) {
            return;
        }


        // reload an alternate image
        if (mButton.normalIsVisible()) {
            if(mButton.getClick().endsWith(".pdf")){
                TWXDrawableLoadImageFromPdfWorkerTask task = new TWXDrawableLoadImageFromPdfWorkerTask(mDetailPage, this, 0, mButton.getScaledW(mDetailPage.scale), mButton.getScaledH(mDetailPage.scale), true);
                task.execute(mButton.getClick());
            } else {
                TWXDrawableLoadImageWorkerTask task = new TWXDrawableLoadImageWorkerTask(mDetailPage, this, 0, mButton.getW(), mButton.getH(), true);
                task.execute(mButton.getClick());
            }
        } else {
            if (mButton.getNormal().endsWith(".pdf")) {
                TWXDrawableLoadImageFromPdfWorkerTask task = new TWXDrawableLoadImageFromPdfWorkerTask(mDetailPage, this, 0, mButton.getScaledW(mDetailPage.scale), mButton.getScaledH(mDetailPage.scale), true);
                task.execute(mButton.getNormal());
            } else {
                TWXDrawableLoadImageWorkerTask task = new TWXDrawableLoadImageWorkerTask(mDetailPage, this, 0, mButton.getW(), mButton.getH(), true);
                task.execute(mButton.getNormal());
            }

        }
        // The model is flipped after the load is started, so normalIsVisible describes the image
        // that was just requested.
        mButton.toggle();

    }
}

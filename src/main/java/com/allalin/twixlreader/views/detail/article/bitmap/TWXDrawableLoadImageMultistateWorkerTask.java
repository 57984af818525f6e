/*
 * Loads an image from a path relative to the article's file on a worker thread. Once the image is
 * set on the ImageView, it calls postExecute on ms with the stored type string. The view is held
 * weakly. ms and type are kept from the constructor for that final call.
 */
package com.allalin.twixlreader.views.detail.article.bitmap;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.uibase.multistate.TWXMultistateViewFlipper;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;

import java.lang.ref.WeakReference;

/**
 * Loads an image onto an imageView and notifies the multistate flipper
 */
    public class TWXDrawableLoadImageMultistateWorkerTask extends AsyncTask<String, Void, Drawable> {
    private final WeakReference<ImageView> imageViewReference;
    private TWXDetailPageArticle twxDetailPageArticle;
    private TWXMultistateViewFlipper ms;
    private String type;

    public TWXDrawableLoadImageMultistateWorkerTask(TWXDetailPageArticle twxDetailPageArticle, ImageView imageView, int pageNumber, double width, double height, boolean transparency, TWXMultistateViewFlipper ms, String type) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.ms = ms;
        this.type = type;
        this.twxDetailPageArticle = twxDetailPageArticle;
    }

    @Override
    protected Drawable doInBackground(String... params) {
        String file = params[0];
        Drawable drawable = null;

        // An empty path skips loading and yields null. A null result from TWXFile.loadImage is
        // treated the same way.
        if (!file.equals("")) drawable = TWXFile.loadImage(file, twxDetailPageArticle.articleFile);

        return drawable;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        // When there is no drawable, ms.postExecute is not called either.
        if ((imageViewReference == null) || (drawable == null)) {
            return;
        }

        ImageView imageView = imageViewReference.get();
        // if the ImageView is no longer in memory then do nothing
        if (imageView == null) {
            return;
        }

        imageView.setImageDrawable(drawable);
        // ms.postExecute is called only after the drawable is set. It is skipped if the view has
        // been collected.
        ms.postExecute(type);
    }
}

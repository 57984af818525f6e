package com.allalin.twixlreader.views.detail.article.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.allalin.twixlreader.shared.core.TWXLogger;

import java.lang.ref.WeakReference;

/*!
 * @discussion Decodes a region of a large image (left, top, right, bottom; right and bottom inclusive) into an image view.
 */
public class TWXBitmapDecoderWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private final BitmapRegionDecoder decoder;
    private final BitmapFactory.Options options;
    private final WeakReference<ImageView> imageViewReference;

    public TWXBitmapDecoderWorkerTask(ImageView imageView, BitmapRegionDecoder decoder, BitmapFactory.Options options) {
        if (imageView != null) imageView.setImageBitmap(null);
        imageViewReference = new WeakReference<>(imageView);

        this.decoder = decoder;
        this.options = options;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        int left = params[0];
        int top = params[1];
        int right = params[2];
        int bottom = params[3];

        Bitmap bitmap = null;

        try {
            // The decoder is recycled when the view is cleaned up
            if (decoder != null && !decoder.isRecycled() && !isCancelled()) {
                bitmap = decoder.decodeRegion(new Rect(left, top, right + 1, bottom + 1), options);
            }
        } catch (Exception e1) {
            TWXLogger.error(e1);
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled() || bitmap == null) {
            return;
        }
        ImageView imageView = imageViewReference.get();
        // if the ImageView is no longer in memory then do nothing
        if (imageView == null) {
            return;
        }
        imageView.setImageBitmap(bitmap);
    }
}

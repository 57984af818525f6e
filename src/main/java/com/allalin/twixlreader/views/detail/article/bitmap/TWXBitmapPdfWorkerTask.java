/*
 * Renders a rectangle of the first page of an in-memory PDF into a new bitmap on a worker thread,
 * then shows it in an ImageView if that view still exists. The constructor clears the view and
 * holds it only through a weak reference. doInBackground reads six integers in a fixed order and
 * always draws page index 0. onPostExecute runs on the UI thread and sets the result.
 */
package com.allalin.twixlreader.views.detail.article.bitmap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.twixlreader.shared.core.TWXLogger;

import java.lang.ref.WeakReference;

public class TWXBitmapPdfWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    private byte[] data;
    private double opacity;
    private final WeakReference<ImageView> imageViewReference;

    public TWXBitmapPdfWorkerTask(ImageView imageView, byte[] data, double opacity) {
        // Clears the view right away so its old image is not shown while the new patch renders.
        if (imageView != null) imageView.setImageBitmap(null);
        imageViewReference = new WeakReference<>(imageView);

        this.data = data;
        this.opacity = opacity;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // params must hold at least six values in this order: page width, page height, patch x,
        // patch y, patch width, patch height. These reads are outside the try, so a shorter array
        // throws.
        int pageW = params[0];
        int pageH = params[1];
        int patchX = params[2];
        int patchY = params[3];
        int patchW = params[4];
        int patchH = params[5];

        Bitmap bitmap = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);

        try {
            PDFDocument doc = new PDFDocument(data, data.length, "");
            // The page is scaled to pageW by pageH, and only the patchW by patchH area starting at
            // patchX, patchY lands in the bitmap. For example, 2000, 3000, 500, 0, 256, 256 gives
            // the 256-pixel square at x 500 of a 2000 by 3000 page.
            doc.drawPage(0, bitmap, pageW, pageH, patchX, patchY, patchW, patchH, opacity);

            if ((doc != null) && !doc.wasReleased()) {
                doc.release();
            }
        } catch (Exception e1) {
            TWXLogger.error(e1);
        }
        // If opening or drawing throws, the error is logged and the empty or partly drawn bitmap
        // is still returned, so onPostExecute still shows it.
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageViewReference == null || bitmap == null) {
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

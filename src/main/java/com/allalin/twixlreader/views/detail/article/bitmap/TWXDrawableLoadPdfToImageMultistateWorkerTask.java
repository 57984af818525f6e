/*
 * Resolves a PDF file relative to the article's file and renders one whole page into a fixed-size
 * bitmap on a worker thread. It shows the bitmap in a weakly held ImageView, then calls
 * postExecute on ms with the stored type. The page number, size, transparency and the ms/type pair
 * all come from the constructor. ms is reached only when a bitmap was produced and the view still
 * exists.
 */
package com.allalin.twixlreader.views.detail.article.bitmap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.uibase.multistate.TWXMultistateViewFlipper;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Renders a PDF page directly on a imageView
 */
public class TWXDrawableLoadPdfToImageMultistateWorkerTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Weak so a pending render does not keep the view alive after it leaves the screen.
     */
    private final WeakReference<ImageView> imageViewReference;
    private int pageNumber;
    private TWXDetailPageArticle twxDetailPageArticle;
    private double width;
    private double height;
    private boolean transparency;
    private TWXMultistateViewFlipper ms;
    private String type;

    public TWXDrawableLoadPdfToImageMultistateWorkerTask(TWXDetailPageArticle twxDetailPageArticle, ImageView imageView, int pageNumber, double width, double height, boolean transparency, TWXMultistateViewFlipper ms, String type) {
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.twxDetailPageArticle = twxDetailPageArticle;
        this.pageNumber = pageNumber;
        this.width = width;
        this.height = height;
        this.transparency = transparency;
        this.ms = ms;
        this.type = type;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String file = params[0];
        Bitmap bitmap = null;

        if (!file.equals("")) {
            // The transparency flag becomes the last drawPage argument: true gives 0.0 and false
            // gives 255.0.
            double opacity = transparency ? 0.0 : 255.0;
            try {

                // The lookup sits inside the try, so a failure while resolving the path is logged
                // like any read or render failure.
                File imageUrlFile = TWXFileLocator.getPathForUrl(file, twxDetailPageArticle.articleFile);

                // A missing file leaves bitmap null, and neither the view nor ms is touched.
                if (imageUrlFile.exists()) {
                    byte[] data = Allalin.readFileAsBytes(imageUrlFile.getAbsolutePath());
                    TWXLogger.debug("Rendering PDF file: " + imageUrlFile.toString());
                    // The casts drop fractions, so a 1024.7 by 768.2 target yields a 1024 by 768
                    // bitmap.
                    bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

                    PDFDocument doc = new PDFDocument(data, data.length, "");
                    // The page size and the patch both equal the bitmap size at origin 0, 0, so
                    // the full page is scaled into the bitmap.
                    doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), opacity);

                    if ((doc != null) && (!doc.wasReleased())) {
                        TWXLogger.debug("Releasing PDF file: " + imageUrlFile.toString());
                        doc.release();
                    }
                }
            } catch (Exception e1) {
                // If the bitmap already existed when the exception was thrown, it is still
                // returned, shown and reported to ms.
                TWXLogger.error("Failed to read: <assets>/" + (file), e1);
            }
        }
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
        // Called after the bitmap is set, so ms sees the view already updated.
        ms.postExecute(type);
    }

}

/*
 * An image view that shows one page of an article, loading it in the background from a local file
 * found through the article's publication XML. render chooses a path from the page's full
 * reference: references ending in ".pdf" are drawn into a bitmap with the PDF library at the
 * article's scale, and any other reference is turned into a file URL and loaded by Picasso. Both
 * paths set imageLoaded and notify the listener only after an image is shown. Calling render when
 * imageLoaded is already set just notifies. reset clears the image and the flag and cancels the
 * pending work for the matching path, so the page can be rendered again.
 */
package com.allalin.twixlreader.views.detail.article.uibase.articlescroll;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXPage;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import java.io.File;

public class TWXPageImageView extends AppCompatImageView {
    private ImageView mImageView;
    /**
     * Set only after an image has been displayed. render checks it to avoid reloading, and reset
     * clears it.
     */
    public boolean imageLoaded = false;
    private TWXPage page;
    /**
     * Each task is kept so that reset can cancel it. asyncTask serves the Picasso path and
     * asyncBitmapTask the PDF path.
     */
    private AsyncTask<Void, Void, String> asyncTask;
    private AsyncTask<Void, Void, Bitmap> asyncBitmapTask;
    private TWXDetailPageArticle twxDetailPageArticle;

    public TWXPageImageView(Context context, TWXPage page, TWXDetailPageArticle twxDetailPageArticle) {
        super(context);

        this.page = page;

        setLayerType(View.LAYER_TYPE_NONE, null);

        // The view is its own target, so the anonymous tasks and Picasso draw into this instance.
        mImageView = this;
        this.twxDetailPageArticle = twxDetailPageArticle;
    }

    public void render(final ArticleLoadingListener articleLoadingListener) {
        if (!imageLoaded) {
            // The suffix decides the path. A reference such as page3.pdf is drawn from the PDF,
            // and any other suffix goes through Picasso.
            if (page.getFull(twxDetailPageArticle.publicationsettings.getPublicationXml()).endsWith(".pdf")) {
                //CUSTOM RENDERING STEP
                asyncBitmapTask = new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // A null bitmap leaves imageLoaded false and the listener uncalled, so a
                        // later render tries again.
                        if (bitmap != null) {
                            mImageView.setImageBitmap(bitmap);
                            imageLoaded = true;
                            if (articleLoadingListener != null) {
                                articleLoadingListener.articleLoaded();
                            }
                        }
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = null;
                        String imageUrl = page.getFull(twxDetailPageArticle.publicationsettings.getPublicationXml());
                        // Page numbers are one-based strings, while the PDF page index is
                        // zero-based, so "3" draws index 2.
                        int pageNumber = Integer.parseInt(page.getNumber()) - 1;
                        // The bitmap size is the page size times the article scale, truncated. A
                        // width of 595 at scale 1.5 gives 892.
                        int width = (int) (page.getWidth() * twxDetailPageArticle.scale);
                        int height = (int) (page.getHeight() * twxDetailPageArticle.scale);

                        File file = TWXFileLocator.getPathForUrl(imageUrl, twxDetailPageArticle.articleFile);
                        try {
                            // If the file is absent, no bitmap is made and null is returned.
                            if (file.exists()) {
                                byte[] pdfdata = Allalin.readFileAsBytes(file.getAbsolutePath());
                                TWXLogger.debug("Rendering PDF file: " + file.toString());
                                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                PDFDocument doc = new PDFDocument(pdfdata, pdfdata.length, "");
                                // Draws the page across the whole bitmap, starting at offset 0,0.
                                doc.drawPage(pageNumber, bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), 255.0);
                                // The document is released once drawn. The pixels stay in the
                                // bitmap.
                                if (doc != null && !doc.wasReleased())
                                {
                                    TWXLogger.debug("Releasing PDF file: " + file.toString());
                                    doc.release();
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure is logged, and the method returns whatever bitmap
                            // exists. If drawing failed after the bitmap was created, that
                            // unpainted bitmap is still returned and shown.
                            TWXLogger.error("Failed to read: <assets>/" + imageUrl, ex);
                        }
                        return bitmap;
                    }

                }.execute();
            } else {
                //Default rendering step
                asyncTask = new AsyncTask<Void, Void, String>() {
                    @Override
                    protected void onPostExecute(final String imageUrl) {
                        try {
                            // Any earlier Picasso request on this view is cancelled first, so an
                            // older load cannot replace the new image.
                            Picasso
                                    .with(twxDetailPageArticle.getContext())
                                    .cancelRequest(mImageView);
                            Picasso
                                    .with(twxDetailPageArticle.getContext())
                                    .load(imageUrl)
                                    .into(mImageView, new Callback()
                                    {
                                        @Override
                                        public void onSuccess()
                                        {
                                            imageLoaded = true;
                                            // The placeholder background is removed once the real
                                            // image is in place.
                                            setBackgroundResource(0);
                                            if (articleLoadingListener != null) {
                                                articleLoadingListener.articleLoaded();
                                            }
                                        }

                                        @Override
                                        public void onError()
                                        {
                                            // imageLoaded stays false here, so a later render
                                            // retries the load.
                                            TWXLogger.error("Failed to load: " + imageUrl);
                                        }
                                    });
                        }catch(Exception e) {
                            TWXLogger.error("something wrong when rendering the image");
                        }
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        // The file path is resolved off the main thread and turned into a file URL
                        // that Picasso can load.
                        File fileLocation = TWXFileLocator.getPathForUrl(page.getFull(twxDetailPageArticle.publicationsettings.getPublicationXml()), twxDetailPageArticle.articleFile);
                        return "file:///" + fileLocation.toString();
                    }
                }.execute();
            }
        }
        else {
            // The image is already showing, so the listener is told at once without loading
            // anything.
            if (articleLoadingListener != null) {
                articleLoadingListener.articleLoaded();
            }
        }
    }

    public TWXPage getPage() {
        return page;
    }

    public void reset() {
        imageLoaded = false;
        setImageBitmap(null);
        // Uses the same suffix test as render, so only the task for the path that was started is
        // cancelled.
        if (page.getFull(twxDetailPageArticle.publicationsettings.getPublicationXml()).endsWith(".pdf")) {
            if (asyncBitmapTask != null) {
                asyncBitmapTask.cancel(true);
                asyncBitmapTask = null;
            }
        } else {
            if (asyncTask != null) {
                asyncTask.cancel(true);
                asyncTask = null;
            }
            // The Picasso request may still be running after asyncTask has finished, so it is
            // cancelled separately.
            Picasso.with(twxDetailPageArticle.getContext()).cancelRequest(mImageView);
        }
    }

    /**
     * Called on the main thread once the page image is displayed, or straight away if it was
     * already loaded.
     */
    public interface ArticleLoadingListener {
        void articleLoaded();
    }
}

/*
 * Shows a scrollable's content inside a fixed frame on the article page and lets the user pan it
 * and, when the zoom range allows, pinch-zoom it. The content is one container with a layer of
 * image tiles under a layer of movies and web viewers. Panning and zooming only change that
 * container's scale and translation, which applyTransform keeps inside the content bounds. The
 * constructor builds the layout, starts loadBackground, which opens the image or PDF in the
 * background and then starts one decoding task per tile, and adds the interactive items; cleanUp
 * cancels the tasks and turns gestures off.
 */
package com.allalin.twixlreader.views.detail.article.uibase.scrollable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.bitmap.TWXBitmapDecoderWorkerTask;
import com.allalin.twixlreader.views.detail.article.bitmap.TWXBitmapPdfWorkerTask;
import com.allalin.twixlreader.views.detail.article.model.TWXMovie;
import com.allalin.twixlreader.views.detail.article.model.TWXScrollable;
import com.allalin.twixlreader.views.detail.article.model.TWXSound;
import com.allalin.twixlreader.views.detail.article.model.TWXWebviewer;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUISound;
import com.allalin.twixlreader.views.detail.article.uibase.movie.TWXMovieArea;
import com.allalin.twixlreader.views.detail.article.uibase.pdf.TWXUIPdfView;
import com.allalin.twixlreader.views.detail.article.uibase.webview.TWXUIWebview;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*!
 * @discussion A scrollable whose content can be panned in both directions and, when zooming is enabled, pinch-zoomed.
 * It places itself on the page (frame size and margins) because its callers add it without layout params.
 */
@SuppressLint("ViewConstructor")
public class TWXScrollableZoomView extends FrameLayout {

    /**
     * Tile edge in scaled page pixels; each background tile is at most this wide and high, so no
     * single bitmap covers the whole content.
     */
    private static final int TILE_SIZE = 1000;

    private Context mContext;
    private TWXDetailPageArticle twxDetailPageArticle;
    private TWXScrollable s;
    private RelativeLayout contentContainer;
    private TWXScrollableBackgroundContainer backgroundContainer;
    public TWXScrollableInteractiveContainer interactiveContainer;
    /**
     * One ImageView per tile, added when loading finishes and emptied by cleanUp.
     */
    private List<ImageView> images = new ArrayList<ImageView>();
    /**
     * Kept so cleanUp can cancel them; image tiles go into tasks and PDF tiles into taskspdf, and
     * since pdfBased is fixed at construction only one list is filled.
     */
    private List<TWXBitmapDecoderWorkerTask> tasks = new ArrayList<TWXBitmapDecoderWorkerTask>();
    private List<TWXBitmapPdfWorkerTask> taskspdf = new ArrayList<TWXBitmapPdfWorkerTask>();
    /**
     * Opened in the background for image files and shared by every image tile task; recycled by
     * cleanUp or when loadTask is cancelled.
     */
    private BitmapRegionDecoder bitmapDecoder;
    private AsyncTask<Void, Void, String> loadTask;
    private BitmapFactory.Options bitmapOptions;
    /**
     * PDF bytes read in the background and handed to every PDF tile task.
     */
    private byte[] data;
    /**
     * Size of the PDF's first page; stays null when the PDF is missing or unreadable, and then no
     * tiles are made.
     */
    private PointF pt;
    private boolean pdfBased = false;
    private double opacity = 0;
    private int frameWidth;
    private int frameHeight;
    private int pageWidth;
    private int pageHeight;
    /**
     * Distance a finger may move from the down point before the gesture counts as a drag.
     */
    private int mTouchSlop;
    /**
     * Scale applied to contentContainer; starts at 1, which always lies within minZoom..maxZoom,
     * and onScale keeps it in that range.
     */
    private float zoom = 1;
    private float minZoom;
    private float maxZoom;
    /**
     * Offset in scaled pixels of the frame's top-left corner into the zoomed content;
     * applyTransform clamps it to 0..content size times zoom minus frame size.
     */
    private float panX;
    private float panY;
    private float mDownX;
    private float mDownY;
    /**
     * Set by dispatchTouchEvent and read by onInterceptTouchEvent to decide when to take the
     * touches from the children.
     */
    private boolean isDragging;
    private boolean isScaling;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    public TWXScrollableZoomView(Context context, final TWXDetailPageArticle twxDetailPageArticle, TWXScrollable scrollable) {
        super(context);

        this.s = scrollable;

        // A case-sensitive file-name suffix picks the PDF path; every other file goes through
        // BitmapRegionDecoder.
        if (s.getFile().endsWith(".pdf")) {
            this.pdfBased = true;
        }

        this.mContext = context;
        this.twxDetailPageArticle = twxDetailPageArticle;
        this.mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The frame is the visible window on the page and the page is the full content, both
        // scaled by the article scale.
        this.frameWidth = s.getScaledW(twxDetailPageArticle.scale);
        this.frameHeight = s.getScaledH(twxDetailPageArticle.scale);
        this.pageWidth = s.getScaledContentW(twxDetailPageArticle.scale);
        this.pageHeight = s.getScaledContentH(twxDetailPageArticle.scale);

        // Zoom range: the full visible scale (1 when zooming is disabled) up to the scaled content size
        float defaultScale = s.getFullVisibleScale();
        // When the full visible scale is 1 the range collapses to 1 and onScaleBegin refuses every
        // pinch.
        this.minZoom = Math.min(defaultScale, 1);
        this.maxZoom = Math.max(defaultScale, 1);

        // Place the frame on the page
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(frameWidth, frameHeight);
        frameParams.setMargins(s.getScaledX(twxDetailPageArticle), s.getScaledY(twxDetailPageArticle.scale), 0, 0);
        setLayoutParams(frameParams);

        this.backgroundContainer = new TWXScrollableBackgroundContainer(context);
        this.interactiveContainer = new TWXScrollableInteractiveContainer(context);
        this.interactiveContainer.setTag("default");

        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(pageWidth, pageHeight);
        contentContainer = new RelativeLayout(mContext);
        contentContainer.addView(backgroundContainer, contentParams);
        // Added after the background container, so movies and web viewers draw over the tiles.
        contentContainer.addView(interactiveContainer, contentParams);
        // A top-left pivot makes screen x equal content x times zoom minus panX, which the tap and
        // zoom math below relies on.
        contentContainer.setPivotX(0);
        contentContainer.setPivotY(0);
        addView(contentContainer, new FrameLayout.LayoutParams(pageWidth, pageHeight));

        // Initial position: the content offset of the scrollable
        panX = (float) (s.getContentX() * twxDetailPageArticle.scale);
        panY = (float) (s.getContentY() * twxDetailPageArticle.scale);
        // Needs contentContainer to exist; it also clamps the initial offset into the allowed pan
        // range.
        applyTransform();

        // Started only after backgroundContainer exists, because loading ends by adding the tiles
        // to it.
        loadBackground();

        checkScrollableContent(s, interactiveContainer, defaultScale);

        class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Undoes the transform to get content coordinates: with zoom 2 and panX 100, a tap
                // at x 50 maps to content x 75.
                int contentX = (int) ((e.getX() + panX) / zoom);
                int contentY = (int) ((e.getY() + panY) / zoom);
                // If no interactive item takes the tap, it goes to the page in page coordinates:
                // article offset plus the scrollable's scaled position plus the tap within the
                // frame.
                if (!twxDetailPageArticle.tapCheckScrollable(s, interactiveContainer, contentX, contentY)) {
                    twxDetailPageArticle.tapCheck(twxDetailPageArticle.offsetX + e.getX() + (s.getX() * twxDetailPageArticle.scale), twxDetailPageArticle.offsetY + e.getY() + (s.getY() * twxDetailPageArticle.scale));
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Keeps the parent from intercepting while the gesture is decided; onScroll may
                // hand the touches back.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true keeps the detector tracking the rest of the gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // While pinching, onScale already moves the content with the focus point, so
                // scrolling as well would move it twice.
                if (isScaling) {
                    return true;
                }
                float oldPanX = panX;
                panX += distanceX;
                panY += distanceY;
                applyTransform();

                // At the left or right border: let the page swiping take over
                if (panX == oldPanX && Math.abs(distanceX) > Math.abs(distanceY)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        }

        class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false when the range is a single value makes the detector ignore the
                // pinch.
                isScaling = minZoom < maxZoom;
                return isScaling;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                isScaling = false;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales by the pinch factor within the range: zoom 1 times factor 1.5 with a
                // maximum of 1.2 gives 1.2.
                float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                // Keep the focus point in place
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // The content point under the focus, (pan + focus) / zoom, must land under the
                // focus again at newZoom: zoom 1, pan 0, focus 100 and newZoom 2 give pan 100.
                panX = (panX + focusX) / zoom * newZoom - focusX;
                panY = (panY + focusY) / zoom * newZoom - focusY;
                zoom = newZoom;
                applyTransform();
                return true;
            }
        }

        gestureDetector = new GestureDetector(mContext, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(mContext, new ScaleListener());
    }

    private void applyTransform() {
        // Largest offset that keeps the frame filled, or 0 when the zoomed content is no larger
        // than the frame, which then stays at the top-left; page width 1500 at zoom 1 in a 1000
        // frame gives 500.
        float maxPanX = Math.max(0, pageWidth * zoom - frameWidth);
        float maxPanY = Math.max(0, pageHeight * zoom - frameHeight);
        panX = Math.max(0, Math.min(maxPanX, panX));
        panY = Math.max(0, Math.min(maxPanY, panY));

        contentContainer.setScaleX(zoom);
        contentContainer.setScaleY(zoom);
        contentContainer.setTranslationX(-panX);
        contentContainer.setTranslationY(-panY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // After cleanUp the detector is null and gestures stop.
        if (gestureDetector != null) {
            // Tracked here rather than in onInterceptTouchEvent so it also runs for events the
            // children consume.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    isDragging = false;
                    isScaling = false;
                    break;
                // A second finger means a pinch, so the touches are taken from the children at
                // once.
                case MotionEvent.ACTION_POINTER_DOWN:
                    isDragging = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop) {
                        isDragging = true;
                    }
                    break;
            }
            // Both detectors see every event before the children do; onTouchEvent must not feed
            // them again, since super.dispatchTouchEvent may call it for the same event.
            scaleGestureDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Once this returns true the children get a cancel event and the rest of the gesture goes to
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Panning and zooming take the touches away from the embedded content
        return isDragging || isScaling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming the events keeps the gesture coming to this view; the gesture work already
        // happened in dispatchTouchEvent.
        return gestureDetector != null;
    }

    private void loadBackground() {
        loadTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onCancelled(String retVal) {
                // Runs when cleanUp cancels the load; recycles the decoder if the background work
                // had already created it.
                if (bitmapDecoder != null) bitmapDecoder.recycle();
            }

            @Override
            protected void onPostExecute(String retVal) {
                int imageWidth;
                int imageHeight;

                // Source size comes from the PDF's first page or the image's pixels; a missing
                // value means loading failed, and no tiles are made.
                if (pdfBased) {
                    if (pt == null) return;
                    imageWidth = (int) pt.x;
                    imageHeight = (int) pt.y;
                }
                else {
                    if (bitmapDecoder == null) return;
                    imageWidth = bitmapDecoder.getWidth();
                    imageHeight = bitmapDecoder.getHeight();
                }

                // One options object shared by every image tile task.
                bitmapOptions = new BitmapFactory.Options();

                // Chop up into image tiles to allow proper memory usage per image tile
                for (int y = 0; y < pageHeight; y += TILE_SIZE) {
                    for (int x = 0; x < pageWidth; x += TILE_SIZE) {
                        // Edge tiles take what is left: a 2500 x 1200 page gives columns 1000,
                        // 1000 and 500 wide and rows 1000 and 200 high, six tiles in all.
                        int tileW = Math.min(TILE_SIZE, pageWidth - x);
                        int tileH = Math.min(TILE_SIZE, pageHeight - y);

                        ImageView img = new ImageView(mContext);
                        img.setLayerType(View.LAYER_TYPE_NONE, null);
                        img.setScaleType(ImageView.ScaleType.FIT_XY);
                        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(tileW, tileH);
                        // Each tile sits at its page offset inside the background container, so it
                        // zooms and pans with the content.
                        rl.setMargins(x, y, 0, 0);
                        img.setLayoutParams(rl);
                        backgroundContainer.addView(img);
                        images.add(img);

                        if (pdfBased) {
                            TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(img, data, opacity);
                            task.execute(pageWidth, pageHeight, x, y, tileW, tileH);
                            taskspdf.add(task);
                        }
                        else {
                            // Maps the tile proportionally onto image pixels, multiplying in long
                            // so the product cannot overflow int: an image 5000 wide on a page
                            // 2500 wide gives the tile at x 2000, width 500, image columns 4000 to
                            // 5000.
                            int left = (int) ((long) x * imageWidth / pageWidth);
                            int top = (int) ((long) y * imageHeight / pageHeight);
                            int right = (int) ((long) (x + tileW) * imageWidth / pageWidth);
                            int bottom = (int) ((long) (y + tileH) * imageHeight / pageHeight);
                            TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(img, bitmapDecoder, bitmapOptions);
                            // The decoder task treats right and bottom as inclusive and adds 1
                            // back, so the exclusive ends are passed minus 1.
                            task.execute(left, top, right - 1, bottom - 1);
                            tasks.add(task);
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String scrollableFile = s.getFile();

                try {
                    // Resolves the scrollable's file relative to the article file.
                    File file = TWXFileLocator.getPathForUrl(scrollableFile, twxDetailPageArticle.articleFile);

                    if (pdfBased) {
                        // A missing PDF leaves pt null, so no tiles are made.
                        if (file.exists()) {
                            // The bytes stay in data for the PDF tile tasks; the document is
                            // opened only to read the first page's size and is then released.
                            data = Allalin.readFileAsBytes(file.getAbsolutePath());
                            TWXLogger.debug("Rendering PDF file: " + file.toString());
                            PDFDocument pdfdoc = new PDFDocument(data, data.length, "");
                            pt = pdfdoc.getPageSize(0);
                            if (pdfdoc != null && !pdfdoc.wasReleased()) {
                                pdfdoc.release();
                            }
                        }
                    } else {
                        bitmapDecoder = BitmapRegionDecoder.newInstance(file.toString(), true);
                    }
                    // onPostExecute ignores this string and tests pt or bitmapDecoder instead, so
                    // a failure shows as those staying null.
                    return "OK";

                } catch (Exception ex) {
                    TWXLogger.error("Failed to read: <assets>/" + scrollableFile, ex);
                    return "NOK";
                }
            }
        }.execute();
    }

    /**
     * Call after construction, since it looks up the movie views that checkScrollableContent
     * added.
     */
    public void runAutoPlay() {
        float defaultScale = s.getFullVisibleScale();
        runScrollableAutoPlay(s, interactiveContainer, defaultScale);
    }

    private void checkScrollableContent(TWXScrollable s, RelativeLayout childContainer, float defaultScale) {
        // Each movie view is tagged with its movie id so runScrollableAutoPlay and
        // stopMovieBecauseSoundStarted can find it.
        for (int j = 0; j < s.getMovies().size(); j++) {
            TWXMovie m = s.getMovies().get(j);

            TWXMovieArea movieArea = new TWXMovieArea(getContext(), m, TWXMovieArea.MovieLayoutType.SCROLLABLE, this.twxDetailPageArticle);
            movieArea.setTag("movie" + m.getId());
            childContainer.addView(movieArea);
        }

        for (int j = 0; j < s.getWebviewers().size(); j++) {
            TWXWebviewer wv = s.getWebviewers().get(j);
            addWebViewer(childContainer, wv);
        }
    }

    private void runScrollableAutoPlay(TWXScrollable s, RelativeLayout childContainer, float defaultScale) {
        // Only the first auto-playing movie starts, and sounds are checked only when no movie
        // auto-plays, so at most one item starts.
        boolean autoPlay = false;

        for (int j = 0; j < s.getMovies().size(); j++) {
            if (!autoPlay) {
                TWXMovie m = s.getMovies().get(j);
                if (m.isAutoplay()) {
                    autoPlay = true;
                    TWXMovieArea movieArea = (TWXMovieArea) childContainer.findViewWithTag("movie" + m.getId());
                    movieArea.startMovie(false);
                }
            }
        }

        for (int j = 0; j < s.getSounds().size(); j++) {
            if (!autoPlay) {
                TWXSound sound = s.getSounds().get(j);
                if (sound.isAuto()) {
                    autoPlay = true;
                    // The sound's delay is cut to an int before the sound is created through the
                    // article.
                    TWXUISound.createAudio(this.twxDetailPageArticle, sound, (int) sound.getDelay());
                }
            }
        }
    }

    public void stopAutoPlay() {
    }

    /**
     * Stops every movie of this scrollable whose id differs from mid; the movie with id mid keeps
     * playing.
     */
    public void stopMovieBecauseSoundStarted(int mid) {
        for (int j = 0; j < s.getMovies().size(); j++) {
            TWXMovie m = s.getMovies().get(j);
            if (m.getId() != mid) {
                TWXMovieArea movieArea = (TWXMovieArea) interactiveContainer.findViewWithTag("movie" + m.getId());
                movieArea.stopMovie();
            }
        }
    }

    private void addWebViewer(RelativeLayout childContainer, TWXWebviewer wv) {
        // Position and size are multiplied by the article scale and rounded, and the view goes
        // into the content, so it zooms and pans with it.
        int webviewerx = (int) Math.round(this.twxDetailPageArticle.scale * wv.getX());
        int webviewery = (int) Math.round(this.twxDetailPageArticle.scale * wv.getY());
        int webviewerw = (int) Math.round(this.twxDetailPageArticle.scale * wv.getW());
        int webviewerh = (int) Math.round(this.twxDetailPageArticle.scale * wv.getH());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
        lp.setMargins(webviewerx, webviewery, 0, 0);

        // A URL containing .pdf anywhere, not only at the end, opens in a PDF view from the local
        // path the URL resolves to under the content item's folder; any other URL gets a web view.
        if (wv.getUrl().contains(".pdf")) {
            TWXUIPdfView pv = new TWXUIPdfView(this.getContext(), Uri.parse(TWXFile.getWebviewUrl(wv.getUrl(), new File(this.twxDetailPageArticle.getContentItemLocalFolder()))).getPath(), "");
            childContainer.addView(pv, lp);
        }
        else {
            TWXUIWebview tmwv = new TWXUIWebview(mContext, this.twxDetailPageArticle, wv, childContainer, this.twxDetailPageArticle.mCustomViewContainer);
            childContainer.addView(tmwv.getLayout(), lp);
        }
    }

    /**
     * Tears the view down: cancels every tile task with interruption, empties the tiles, stops the
     * loading, recycles the shared decoder and cleans up the interactive items.
     */
    public void cleanUp() {
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).cancel(true);
        }
        for (int i = 0; i < taskspdf.size(); i++) {
            taskspdf.get(i).cancel(true);
        }
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i) != null) images.get(i).setImageBitmap(null);
        }
        if (loadTask != null) loadTask.cancel(true);
        // A tile task that runs after this sees the recycled decoder and decodes nothing.
        if (bitmapDecoder != null) bitmapDecoder.recycle();
        if (interactiveContainer != null) interactiveContainer.cleanup();

        // Turns gestures off: dispatchTouchEvent skips the detectors and onTouchEvent returns
        // false.
        gestureDetector = null;

        System.gc();
    }
}

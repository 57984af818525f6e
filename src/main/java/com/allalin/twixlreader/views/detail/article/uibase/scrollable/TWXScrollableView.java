/*
 * Shows a tall scrollable image, or the first page of a PDF, inside a ScrollView and places movies
 * and web views over it. The image is decoded in horizontal tiles on background tasks. The
 * constructor starts an AsyncTask that opens the source: a region decoder for images, or the PDF
 * bytes plus the first page's size. Its onPostExecute then lays out one ImageView per tile two
 * thirds of the article height tall, renders the first three, and renders a shorter remainder
 * tile. onScrollChanged moves a three-tile window by one tile whenever the scroll offset crosses
 * its bounds, starting each tile's render at most once as recorded in imagesRendered. A touch
 * listener decides when the outer views may take over a gesture and, with paging enabled, snaps to
 * whole-viewport offsets; runAutoPlay and stopMovieBecauseSoundStarted rely on the movie views the
 * constructor adds.
 */
package com.allalin.twixlreader.views.detail.article.uibase.scrollable;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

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

public class TWXScrollableView extends ScrollView {

    private Context mContext;
    private TWXDetailPageArticle twxDetailPageArticle;
    /**
     * Model of this scrollable; its file name picks PDF or bitmap rendering, and its scaled sizes
     * drive tiling, paging and the border checks.
     */
    private TWXScrollable s;
    /**
     * Top layer for movies and web views, drawn above the tiles because it is added to the wrapper
     * after backgroundContainer; movie views in it are found by the tag "movie" plus their id.
     */
    public TWXScrollableInteractiveContainer interactiveContainer;
    /**
     * Bottom layer holding the tile ImageViews, each placed by its top margin.
     */
    private TWXScrollableBackgroundContainer backgroundContainer;
    /**
     * Full-height tiles in top-to-bottom order; index i sits at offset SPLIT_HEIGHT * i, and
     * imagesRendered always has the same size.
     */
    private List<ImageView> images = new ArrayList<ImageView>();
    /**
     * True once a render task was started for the tile at the same index, so scrolling back and
     * forth never decodes a tile twice.
     */
    private List<Boolean> imagesRendered = new ArrayList<Boolean>();
    /**
     * Shorter tile for the rows left below the last full tile; it is not in images, so the scroll
     * window never renders it again.
     */
    private ImageView imageviewlatest;
    /**
     * Opened in doInBackground for non-PDF sources and shared by every bitmap tile task; recycled
     * on cancel and in cleanUp.
     */
    private BitmapRegionDecoder bitmapDecoder;
    private BitmapFactory.Options bitmapOptions;
    /**
     * Whole PDF file read into memory and kept, so each PDF tile task renders its slice from the
     * same bytes.
     */
    private byte[] data;
    /**
     * Tile height in source image pixels that corresponds to SPLIT_HEIGHT in view pixels; see the
     * worked example in onPostExecute.
     */
    private int IMAGE_SPLIT_HEIGHT;
    private int SPLIT_HEIGHT;
    /**
     * Number of full tiles; it is raised by one when the remainder tile is added, while
     * maxImagePosition keeps the full-tile count.
     */
    private int totalItems;
    private int imageHeight;
    private int imageWidth;
    private int pageWidth;
    private int pageHeight;
    /**
     * Vertical travel, taken from the overfling distance, that a move must exceed to count as a
     * vertical swipe for border hand-off and paging.
     */
    private int mTouchSlop;
    /**
     * View-pixel height of the remainder tile, pageHeight modulo SPLIT_HEIGHT.
     */
    private double latestVerticalHeight;
    /**
     * Source-pixel height of the remainder tile, taken as what is left after the full tiles, so it
     * also absorbs the rounding in IMAGE_SPLIT_HEIGHT.
     */
    private double latestVerticalImageHeight;
    /**
     * Scroll offsets that move the tile window: scrolling up below lowImageY shifts it up,
     * scrolling down past highImageY shifts it down, each time by SPLIT_HEIGHT.
     */
    private int lowImageY;
    private int highImageY;
    /**
     * Labels from 1 to 3 that rotate as the window shifts; only these assignments differ among the
     * three branches in each direction of onScrollChanged.
     */
    private int lowImage = 1;
    private int highImage = 1;
    /**
     * One-based positions of the window's first and last tile; the tile just below the window is
     * images index highImagePosition and the one just above is index lowImagePosition-2.
     */
    private int lowImagePosition = 1;
    private int highImagePosition = 1;
    /**
     * Full-tile count; the window stops shifting down once highImagePosition reaches it.
     */
    private int maxImagePosition;
    private Handler mHandler = new Handler();
    private float mLastTouchY;
    private float mLastTouchX;
    /**
     * Set by onScrollChanged at the scroll limits; the touch listener uses them to give the outer
     * views a swipe that pulls past the top or pushes past the bottom.
     */
    private boolean hitBorderTop;
    private boolean hitBorderBottom;
    /**
     * Target scroll offset for paging, moved by one scaled viewport height per accepted swipe.
     */
    private int pagingPos1;
    private boolean pdfBased = false;
    /**
     * Size of the PDF's first page, null until read; onPostExecute stops early while it is still
     * null.
     */
    private PointF pt;
    /**
     * Kept so cleanUp can cancel loading before it finishes.
     */
    private AsyncTask<Void, Void, String> loadTask;
    /**
     * Passed unchanged to every PDF tile task.
     */
    private double opacity = 0;

    /**
     * Sets up tiling sizes and the two layers, starts loading in the background, adds movies and
     * web views, and installs touch handling. The overlays exist at once, while tiles appear only
     * after loading completes on the main thread.
     */
    public TWXScrollableView(Context context, final TWXDetailPageArticle twxDetailPageArticle, TWXScrollable scrollable) {
        super(context);

        this.s = scrollable;

        if(s.getFile().endsWith(".pdf")) {
            this.pdfBased = true;
        }

        this.mContext = context;
        this.twxDetailPageArticle = twxDetailPageArticle;

        // Example: an article height of 900 gives tiles 600 view pixels tall.
        this.SPLIT_HEIGHT = (int) (this.twxDetailPageArticle.height*2.0/3.0);
        this.pagingPos1 = 0;
        this.mTouchSlop = ViewConfiguration.get(context).getScaledOverflingDistance();
        // Starts at the top, so a downward pull can go to the parent until a scroll event says
        // otherwise.
        this.hitBorderTop = true;
        this.hitBorderBottom = false;

        this.backgroundContainer = new TWXScrollableBackgroundContainer(context);
        this.interactiveContainer = new TWXScrollableInteractiveContainer(context);
        this.interactiveContainer.setTag("default");

        loadTask = new AsyncTask<Void, Void, String>() {

            // Runs instead of onPostExecute when cleanUp cancels the task, so the decoder opened
            // in the background is released and no tiles are created.
            @Override
            protected void onCancelled(String retVal) {
                if(bitmapDecoder != null) bitmapDecoder.recycle();
            }

            @Override
            protected void onPostExecute(String retVal) {

                pageWidth = s.getScaledContentW(twxDetailPageArticle.scale);
                pageHeight = s.getScaledContentH(twxDetailPageArticle.scale);

                // Both branches return without tiles when loading failed, leaving the background
                // empty while the overlays still work.
                if(pdfBased) {
                    if (pt == null) return;
                    imageWidth = (int) pt.x;
                    imageHeight = (int) pt.y;
                }
                else {
                    if(bitmapDecoder == null) return;
                    imageWidth = bitmapDecoder.getWidth();
                    imageHeight = bitmapDecoder.getHeight();
                }
                // Integer arithmetic, and pageHeight must be nonzero. Example: pageHeight 2000 and
                // SPLIT_HEIGHT 600 give 3 full tiles and a remainder of 200; an image height of
                // 4000 gives IMAGE_SPLIT_HEIGHT 4000*600/2000 = 1200 and a remainder of 4000-3600
                // = 400 source rows.
                IMAGE_SPLIT_HEIGHT = (imageHeight*SPLIT_HEIGHT)/ pageHeight;

                bitmapOptions = new BitmapFactory.Options();

                //Chop up into image tiles for 2/3 of screen size to allow proper memory usage per image tile
                totalItems = pageHeight/SPLIT_HEIGHT;
                // Floor division, so a page shorter than one tile gets no full tiles and only the
                // remainder tile.
                for(int i=0; i<totalItems; i++) {
                    ImageView img = new ImageView(mContext);
                    img.setLayerType(View.LAYER_TYPE_NONE, null);
                    img.setScaleType(ImageView.ScaleType.FIT_XY);
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    rl.setMargins(0, SPLIT_HEIGHT * i, 0, 0);
                    img.setLayoutParams(rl);
                    backgroundContainer.addView(img);
                    images.add(img);
                    imagesRendered.add(false);
                }

                latestVerticalHeight = pageHeight%SPLIT_HEIGHT;
                latestVerticalImageHeight = imageHeight - totalItems*IMAGE_SPLIT_HEIGHT;

                // The window starts over tiles 1 to 3 with its down trigger one tile below the
                // top; with fewer tiles highImagePosition stays at the count set below, so it
                // never exceeds maxImagePosition.
                maxImagePosition = totalItems;
                lowImageY = 0;
                highImageY = SPLIT_HEIGHT;

                // Renders up to three tiles at once. Bitmap tasks receive source-pixel corner
                // coordinates; PDF tasks receive the page size followed by the tile's view-pixel
                // offset and size.
                if(totalItems > 0) {
                    imagesRendered.set(0, true);
                    if(pdfBased) {
                        TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(images.get(0), data, opacity);
                        task.execute(pageWidth, pageHeight, 0, 0, pageWidth, SPLIT_HEIGHT);
                    }
                    else {
                        TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(images.get(0), bitmapDecoder, bitmapOptions);
                        task.execute(0, 0, imageWidth - 1, IMAGE_SPLIT_HEIGHT - 1);
                    }
                }
                if(totalItems > 1) {
                    imagesRendered.set(1, true);
                    if(pdfBased) {
                        TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(images.get(1), data, opacity);
                        task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT, pageWidth, SPLIT_HEIGHT);
                    }
                    else {
                        TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(images.get(1), bitmapDecoder, bitmapOptions);
                        task.execute(0, IMAGE_SPLIT_HEIGHT, imageWidth - 1, (IMAGE_SPLIT_HEIGHT * 2) - 1);
                    }
                    // The window's last position follows the number of tiles actually started.
                    highImage = 2;
                    highImagePosition = 2;
                }
                if(totalItems > 2) {
                    imagesRendered.set(2, true);
                    if(pdfBased) {
                        TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(images.get(2), data, opacity);
                        task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * 2, pageWidth, SPLIT_HEIGHT);
                    }
                    else {
                        TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(images.get(2), bitmapDecoder, bitmapOptions);
                        task.execute(0, IMAGE_SPLIT_HEIGHT * 2, imageWidth - 1, (IMAGE_SPLIT_HEIGHT * 3) - 1);
                    }
                    highImage = 3;
                    highImagePosition = 3;
                }
                // Remainder tile from the source rows after the last full tile; in the example,
                // rows 3600 to 3999 stretched into a 200 pixel view at offset 1800.
                if(latestVerticalHeight>0) {
                    imageviewlatest = new ImageView(mContext);

                    if(pdfBased) {
                        TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageviewlatest, data, opacity);
                        task.execute(pageWidth, pageHeight, 0, totalItems*SPLIT_HEIGHT, pageWidth, (int) latestVerticalHeight);
                    }
                    else {
                        TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageviewlatest, bitmapDecoder, bitmapOptions);
                        task.execute(0, totalItems * IMAGE_SPLIT_HEIGHT, imageWidth - 1, (int) (totalItems * IMAGE_SPLIT_HEIGHT + latestVerticalImageHeight) - 1);
                    }
                    imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(pageWidth, (int) latestVerticalHeight);
                    rl.setMargins(0, totalItems*SPLIT_HEIGHT, 0, 0);
                    imageviewlatest.setLayoutParams(rl);
                    backgroundContainer.addView(imageviewlatest);
                    // Counts the remainder tile; the scroll window still uses maxImagePosition, so
                    // it never touches this view.
                    totalItems++;
                }

            }

            @Override
            protected String doInBackground(Void... params) {
                // Runs on a worker thread; the fields it fills are read by onPostExecute on the
                // main thread.
                String scrollableFile = s.getFile();

                final File videoAssetsLocation = TWXFileLocator.getPathForUrl(scrollableFile, twxDetailPageArticle.articleFile);

                try {

                    // A missing PDF still returns "OK" with pt left null, which onPostExecute
                    // treats as nothing to show.
                    if (pdfBased) {
                        if (videoAssetsLocation.exists()) {
                            data = Allalin.readFileAsBytes(videoAssetsLocation.getAbsolutePath());
                            TWXLogger.debug("Rendering PDF file: " + videoAssetsLocation.toString());
                            // Only the first page's size is needed here; the document is released
                            // right away and tiles are rendered later from data.
                            PDFDocument pdfdoc = new PDFDocument(data, data.length, "");
                            pt = pdfdoc.getPageSize(0);
                            if (pdfdoc != null && !pdfdoc.wasReleased()) {
                                pdfdoc.release();
                            }
                        }
                    } else {
                        File imageFile = TWXFileLocator.getPathForUrl(s.getFile(), twxDetailPageArticle.articleFile);
                        bitmapDecoder = BitmapRegionDecoder.newInstance(imageFile.toString(), true);
                    }
                    return "OK";

                } catch (Exception ex) {
                    TWXLogger.error("Failed to read: <assets>/" + scrollableFile, ex);
                    return "NOK";
                }
            }
        }.execute();

        setVerticalScrollBarEnabled(s.isShowScrollbars());
        setHorizontalScrollBarEnabled(s.isShowScrollbars());

        // Both layers share the full scaled content size and stack inside one RelativeLayout,
        // which serves as the ScrollView's single child.
        RelativeLayout rv = new RelativeLayout(mContext);

        RelativeLayout.LayoutParams scrollableLp = new RelativeLayout.LayoutParams(s.getScaledContentW(this.twxDetailPageArticle.scale), s.getScaledContentH(this.twxDetailPageArticle.scale));

        rv.addView(backgroundContainer, scrollableLp);
        rv.addView(interactiveContainer, scrollableLp);
        addView(rv, scrollableLp);

        setLayoutParams(scrollableLp);

        twxDetailPageArticle.getScrollView();

        float defaultScale = s.getFullVisibleScale();

        // Adds movie and web views now; runAutoPlay and stopMovieBecauseSoundStarted must come
        // later because they find movies by the tags set here.
        checkScrollableContent(s, interactiveContainer, defaultScale);

        class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                // Scrollable hit-testing uses content coordinates, so the scroll offset is added;
                // if no area takes the tap, it goes to the page with the page offsets and the
                // scrollable's scaled origin added.
                if( !twxDetailPageArticle.tapCheckScrollable(s, interactiveContainer, (int)e.getX(), (int)e.getY()+getScrollY()) ) {
                    twxDetailPageArticle.tapCheck(twxDetailPageArticle.offsetX + e.getX() + (s.getX() * twxDetailPageArticle.scale), twxDetailPageArticle.offsetY + e.getY()+(s.getY()*twxDetailPageArticle.scale));
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Every press first stops the third ancestor from intercepting, so vertical drags
                // scroll this view; the touch listener may hand the gesture back later.
                getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        }

        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureListener());
        // Runs before the detector on each event. The differences are from the last ACTION_DOWN
        // position, so on a down event they still refer to the previous gesture and go unused.
        OnTouchListener gestureTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();

                int yDiff = (int) Math.abs(y - mLastTouchY);
                int xDiff = (int) Math.abs(x - mLastTouchX);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // A horizontal drift beyond one third of the visible width gives the
                        // gesture back to the ancestor.
                        if ( xDiff >  s.getScaledW(twxDetailPageArticle.scale)/3)
                            getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                        if (yDiff > mTouchSlop) {
                            // Past the slop, a pull down at the top or a push up at the bottom
                            // goes to the ancestor, since this view cannot scroll further that
                            // way.
                            if(hitBorderTop && y-mLastTouchY > 0) getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                            else if(hitBorderBottom && y-mLastTouchY < 0) getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;

                    case MotionEvent.ACTION_DOWN:
                        mLastTouchX = event.getX();
                        mLastTouchY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A swipe of at least half the visible height moves pagingPos1 one page; a
                        // shorter one scrolls back to the current page. Example: with a visible
                        // height of 800, a 300 pixel swipe snaps back, while a 500 pixel upward
                        // swipe targets pagingPos1 + 800.
                        if(s.isEnablePaging()) {
                            if (yDiff > mTouchSlop) {
                                if (y-mLastTouchY < 0) {
                                    if(yDiff < s.getScaledH(twxDetailPageArticle.scale)/2)
                                        scrollSmooth(0,pagingPos1);
                                    else {
                                        pagingPos1 += s.getScaledH(twxDetailPageArticle.scale);
                                        scrollSmooth(0,pagingPos1);
                                    }
                                }
                                else if (y-mLastTouchY > 0) {
                                    if(yDiff < s.getScaledH(twxDetailPageArticle.scale)/2)
                                        scrollSmooth(0,pagingPos1);
                                    else {
                                        pagingPos1 -= s.getScaledH(twxDetailPageArticle.scale);
                                        scrollSmooth(0,pagingPos1);
                                    }
                                }
                            }
                        }
                        break;
                }

                return gestureDetector.onTouchEvent(event);
            }
        };
        setOnTouchListener(gestureTouchListener);
    }

    /**
     * Starts at most one auto-playing item; the movie views it needs are added in the constructor.
     */
    public void runAutoPlay() {
        float defaultScale = s.getFullVisibleScale();
        runScrollableAutoPlay(s, interactiveContainer, defaultScale);
    }

    /**
     * Posts the scroll to the handler, so it runs after the current touch event finishes rather
     * than inside the listener.
     */
    private void scrollSmooth(final int x, final int y) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(x, y);
            }
        });
    }

    /**
     * Adds one movie area per movie, tagged "movie" plus its id, and one viewer per web viewer
     * entry.
     */
    private void checkScrollableContent(TWXScrollable s, RelativeLayout childContainer, float defaultScale) {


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

    /**
     * Starts only the first movie flagged for autoplay, and a sound only when no movie started, so
     * at most one item plays. findViewWithTag must find the movie's view, or startMovie is called
     * on null.
     */
    private void runScrollableAutoPlay(TWXScrollable s, RelativeLayout childContainer, float defaultScale) {
        boolean autoPlay = false;

        for (int j = 0; j < s.getMovies().size(); j++) {
            if(!autoPlay) {
                TWXMovie m = s.getMovies().get(j);
                if(m.isAutoplay()) {
                    autoPlay = true;
                    TWXMovieArea movieArea = (TWXMovieArea) childContainer.findViewWithTag("movie" + m.getId());
                    movieArea.startMovie(false);
                }
            }
        }

        for (int j = 0; j < s.getSounds().size(); j++) {
            if(!autoPlay) {
                TWXSound sound = s.getSounds().get(j);
                if(sound.isAuto()) {
                    autoPlay = true;
                    TWXUISound.createAudio(this.twxDetailPageArticle, sound, (int) sound.getDelay());
                }
            }
        }


    }

    public void stopAutoPlay() {
    }

    /**
     * Stops each movie whose id differs from mid; every movie needs its tagged view in
     * interactiveContainer, which checkScrollableContent provides.
     */
    public void stopMovieBecauseSoundStarted(int mid) {
        for (int j = 0; j < s.getMovies().size(); j++) {
            TWXMovie m = s.getMovies().get(j);
            if(m.getId() != mid) {
                TWXMovieArea movieArea = (TWXMovieArea) interactiveContainer.findViewWithTag("movie" + m.getId());
                movieArea.stopMovie();
            }
        }
    }

    /**
     * Scales the viewer's model rectangle by the article scale and rounds; for example, scale 1.5
     * and x 101 give a left margin of 152 (151.5 rounded). URLs that contain ".pdf" anywhere get a
     * PDF view of the local file, and all others get a web view wrapper.
     */
    private void addWebViewer(RelativeLayout childContainer, TWXWebviewer wv) {

        int webviewerx = (int)Math.round(this.twxDetailPageArticle.scale * wv.getX());
        int webviewery = (int)Math.round(this.twxDetailPageArticle.scale * wv.getY());
        int webviewerw = (int)Math.round(this.twxDetailPageArticle.scale * wv.getW());
        int webviewerh = (int)Math.round(this.twxDetailPageArticle.scale * wv.getH());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
        lp.setMargins(webviewerx, webviewery, 0, 0);

        if(wv.getUrl().contains(".pdf")) {
            TWXUIPdfView pv = new TWXUIPdfView(this.getContext(), Uri.parse(TWXFile.getWebviewUrl(wv.getUrl(), new File(this.twxDetailPageArticle.getContentItemLocalFolder()))).getPath(),"");
            childContainer.addView(pv,lp);
        }
        else {
            TWXUIWebview tmwv = new TWXUIWebview(mContext, this.twxDetailPageArticle, wv, childContainer, this.twxDetailPageArticle.mCustomViewContainer);
            childContainer.addView(tmwv.getLayout(),lp);
        }
    }


    /**
     * Updates the border flags for the touch listener, then shifts the tile window by at most one
     * tile per call, so a long jump catches up over later scroll events.
     */
    @Override
            protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            super.onScrollChanged(x, y, oldX, oldY);

            if(y <= 0) {
                hitBorderTop = true;
                mLastTouchY = y;
            }
            else if(y >= s.getScaledContentH(this.twxDetailPageArticle.scale)-s.getScaledH(this.twxDetailPageArticle.scale)) {
                hitBorderBottom = true;
                mLastTouchY = y;
            }
            else {
                hitBorderTop = false;
                hitBorderBottom = false;
            }


        // Scrolling up: once the offset drops below lowImageY, the tile just above the window is
        // rendered if needed, and the window and both triggers move up one tile. Example: from
        // window 2 to 4 with lowImageY 600, an offset of 590 renders index 0 and gives window 1 to
        // 3, lowImageY 0, highImageY 600.
        if(y-oldY < 0) {
            if(lowImagePosition>1 && y<lowImageY) {
                // The three branches render and shift alike and differ only in how they rotate the
                // labels.
                if(highImage == 1) {
                    if(!imagesRendered.get(lowImagePosition-2)) {
                        imagesRendered.set(lowImagePosition-2, true);
                        ImageView imageview1 = images.get(lowImagePosition-2);

                        if(pdfBased) {
                            TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageview1, data,opacity);
                            task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*(lowImagePosition-2), pageWidth, SPLIT_HEIGHT);
                        }
                        else {
                            TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
                            task.execute(0, IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), imageWidth-1, IMAGE_SPLIT_HEIGHT*(lowImagePosition-1)-1);
                        }
                    }
                    highImage = 3;
                    lowImage = 1;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY -= SPLIT_HEIGHT;
                    highImageY -= SPLIT_HEIGHT;
                }
                else if(highImage == 2) {
                    if(!imagesRendered.get(lowImagePosition-2)) {
                        imagesRendered.set(lowImagePosition-2, true);
                        ImageView imageview1 = images.get(lowImagePosition-2);

                        if(pdfBased) {
                            TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageview1, data,opacity);
                            task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*(lowImagePosition-2), pageWidth, SPLIT_HEIGHT);
                        }
                        else {
                            TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
                            task.execute(0, IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), imageWidth-1, IMAGE_SPLIT_HEIGHT*(lowImagePosition-1)-1);
                        }
                    }
                    highImage = 1;
                    lowImage = 2;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY -= SPLIT_HEIGHT;
                    highImageY -= SPLIT_HEIGHT;
                }
                else if(highImage == 3) {
                    if(!imagesRendered.get(lowImagePosition-2)) {
                        imagesRendered.set(lowImagePosition-2, true);
                        ImageView imageview1 = images.get(lowImagePosition-2);

                        if(pdfBased) {
                            TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageview1, data,opacity);
                            task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*(lowImagePosition-2), pageWidth, SPLIT_HEIGHT);
                        }
                        else {
                            TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
                            task.execute(0, IMAGE_SPLIT_HEIGHT*(lowImagePosition-2), imageWidth-1, IMAGE_SPLIT_HEIGHT*(lowImagePosition-1)-1);
                        }
                    }
                    highImage = 2;
                    lowImage = 3;
                    lowImagePosition--;
                    highImagePosition--;
                    lowImageY -= SPLIT_HEIGHT;
                    highImageY -= SPLIT_HEIGHT;
                }
            }
        }
        else if (maxImagePosition>highImagePosition && y>highImageY) {
            if(lowImage == 1) {
                if(!imagesRendered.get(highImagePosition)) {
                    imagesRendered.set(highImagePosition, true);
                    ImageView imageview1 = images.get(highImagePosition);

                    if(pdfBased) {
                        TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageview1, data,opacity);
                        task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*highImagePosition, pageWidth, SPLIT_HEIGHT);
                    }
                    else {
                        TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
                        task.execute(0, IMAGE_SPLIT_HEIGHT*highImagePosition, imageWidth-1, IMAGE_SPLIT_HEIGHT*(highImagePosition+1)-1);
                    }
                }
                highImage = 1;
                lowImage = 2;
                lowImagePosition++;
                highImagePosition++;
                lowImageY += SPLIT_HEIGHT;
                highImageY += SPLIT_HEIGHT;
            }
            else if(lowImage == 2) {
                if(!imagesRendered.get(highImagePosition)) {
                    imagesRendered.set(highImagePosition, true);
                    ImageView imageview1 = images.get(highImagePosition);

                    if(pdfBased) {
                        TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageview1, data,opacity);
                        task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*highImagePosition, pageWidth, SPLIT_HEIGHT);
                    }
                    else {
                        TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
                        task.execute(0, IMAGE_SPLIT_HEIGHT*highImagePosition, imageWidth-1, IMAGE_SPLIT_HEIGHT*(highImagePosition+1)-1);
                    }
                }
                highImage = 2;
                lowImage = 3;
                lowImagePosition++;
                highImagePosition++;
                lowImageY += SPLIT_HEIGHT;
                highImageY += SPLIT_HEIGHT;
            }
            else if(lowImage == 3) {
                if(!imagesRendered.get(highImagePosition)) {
                    imagesRendered.set(highImagePosition, true);
                    ImageView imageview1 = images.get(highImagePosition);

                    if(pdfBased) {
                        TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageview1, data,opacity);
                        task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*highImagePosition, pageWidth, SPLIT_HEIGHT);
                    }
                    else {
                        TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageview1, bitmapDecoder, bitmapOptions);
                        task.execute(0, IMAGE_SPLIT_HEIGHT*highImagePosition, imageWidth-1, IMAGE_SPLIT_HEIGHT*(highImagePosition+1)-1);
                    }
                }
                highImage = 3;
                lowImage = 1;
                lowImagePosition++;
                highImagePosition++;
                lowImageY += SPLIT_HEIGHT;
                highImageY += SPLIT_HEIGHT;
            }
        }

    }

    public void scrollToTop() {
        // Posted to the view's queue, so the full scroll runs after the current pass instead of
        // inside the caller.
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    public void scrollToBottom() {
        post(new Runnable() {
            @Override
            public void run() {
                fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Frees tile bitmaps, stops loading, releases the decoder and overlay resources, and drops the
     * touch listener.
     */
    public void cleanUp() {
        for(int i=0; i<images.size(); i++) {
            if(images.get(i) != null) images.get(i).setImageBitmap(null);
        }
        if(imageviewlatest != null) imageviewlatest.setImageBitmap(null);
        // Cancelling before the load finishes runs onCancelled instead of onPostExecute, so no
        // tiles are laid out later.
        if(loadTask != null) loadTask.cancel(true);
        if(bitmapDecoder != null) bitmapDecoder.recycle();
        if(interactiveContainer != null) interactiveContainer.cleanup();

        setOnTouchListener(null);

        // Only asks the runtime to collect the bitmaps released above.
        System.gc();
    }


}

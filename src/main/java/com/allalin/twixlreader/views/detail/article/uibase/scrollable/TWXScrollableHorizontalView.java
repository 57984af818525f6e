/*
 * Builds a horizontally scrolling view for one scrollable area of an article page, stacking a
 * background layer under an interactive layer inside one container sized to the area's content at
 * the page scale. The background is the area's image, or page 0 of its PDF, loaded off the UI
 * thread and added back on it, split into tiles when a side exceeds 2048 px. The interactive layer
 * gets movie areas and web or PDF viewers. Taps try the page's scrollable tap check first, then
 * the page-level check; runAutoPlay starts at most one movie or sound.
 */
package com.allalin.twixlreader.views.detail.article.uibase.scrollable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Deprecation warnings are suppressed for the whole class, which covers
 * BitmapFactory.Options.inPurgeable set in the image loader.
 */
@SuppressWarnings("deprecation")
@SuppressLint("ViewConstructor")
public class TWXScrollableHorizontalView extends HorizontalScrollView {

    /**
     * Y of the last ACTION_DOWN; each ACTION_MOVE compares against it, not against the previous
     * move, to measure vertical drift.
     */
    private float mLastTouchY;

    private TWXDetailPageArticle twxDetailPageArticle;

    /**
     * Model of this area: source file, content size, position on the page and embedded movies, web
     * viewers and sounds; every method reads it.
     */
    private TWXScrollable s;
    private Context mContext;
    private Handler mHandler = new Handler();

    private TWXScrollableBackgroundContainer backgroundContainer;
    /**
     * Holds movie areas tagged "movie" plus the movie id; runScrollableAutoPlay and
     * stopMovieBecauseSoundStarted find them by that tag.
     */
    public TWXScrollableInteractiveContainer interactiveContainer;

    /**
     * Holds the scaled overfling distance from ViewConfiguration; four times this value is the
     * vertical drift that hands the gesture back.
     */
    private int mTouchSlop;


    /**
     * The article must already carry its scale and file here, because the background loader
     * started below reads them from another thread and all layout params come from the same scale.
     */
    public TWXScrollableHorizontalView (Context c, TWXDetailPageArticle twxDetailPageArticle, TWXScrollable sc) {
        super(c);
        this.s = sc;
        this.mContext = c;
        this.twxDetailPageArticle = twxDetailPageArticle;
        this.mTouchSlop = ViewConfiguration.get(c).getScaledOverflingDistance();

        this.backgroundContainer = new TWXScrollableBackgroundContainer(c);
        this.interactiveContainer = new TWXScrollableInteractiveContainer(c);
        this.interactiveContainer.setTag("default");
        this.addContentToScrollable();

        this.setVerticalScrollBarEnabled(s.isShowScrollbars());
        this.setHorizontalScrollBarEnabled(s.isShowScrollbars());

        RelativeLayout container = new RelativeLayout(mContext);
        // One params object, sized to the content width and height at the page scale, is shared by
        // both layers, the container and this view, so all four get the same size.
        RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams(s.getScaledContentW(twxDetailPageArticle.scale),s.getScaledContentH(twxDetailPageArticle.scale));

        container.addView(backgroundContainer,fullPageParams);
        // Added after the background so it is drawn above it and receives touches first.
        container.addView(interactiveContainer,fullPageParams);

        this.addView(container,fullPageParams);
        this.setLayoutParams(fullPageParams);

        float defaultScale = s.getFullVisibleScale();
        // check for embedded content
        this.checkScrollableContent(s, interactiveContainer, defaultScale);


        class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Adding the scroll offsets turns the view-relative touch into a position inside
                // the scrolled content; a tap at x 40 with scrollX 600 is checked at x 640.
                if (!twxDetailPageArticle.tapCheckScrollable(s, interactiveContainer, (int)e.getX()+getScrollX(), (int)e.getY()+getScrollY())) {
                    // Fallback when no scrollable item took the tap: page offset plus touch plus
                    // area origin times page scale, e.g. offsetX 0, touch x 50, area x 100 and
                    // scale 2 give 250; the scroll offset is not added here.
                    twxDetailPageArticle.tapCheck(twxDetailPageArticle.offsetX + e.getX() + TWXScrollableHorizontalView.this.s.getX() * twxDetailPageArticle.scale, twxDetailPageArticle.offsetY + e.getY() + TWXScrollableHorizontalView.this.s.getY() * twxDetailPageArticle.scale);
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDown(MotionEvent event) {
                // On every down the ancestor three levels up is told not to intercept, so this
                // view keeps the gesture until the touch listener sees enough vertical drift.
                TWXScrollableHorizontalView.this.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true reports the down as handled; the touch listener passes the
                // detector's result back as its own.
                return true;
            }
        }

        final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureListener());

        OnTouchListener gestureTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float pointY = event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLastTouchY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        // Measured from the down position: with an overfling distance of 6 px the
                        // threshold is 24, so a 30 px vertical drift lets the ancestor take over
                        // the vertical gesture.
                        final int yDif = (int) Math.abs(pointY - mLastTouchY);

                        if (yDif > (mTouchSlop * 4)) {
                            TWXScrollableHorizontalView.this.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        break;
                    }
                }

                // Every event, including moves that changed interception, still reaches the
                // detector so taps and downs are recognised.
                return gestureDetector.onTouchEvent(event);
            }
        };

        this.setOnTouchListener(gestureTouchListener);
    }

    /**
     * A name ending in ".pdf" (case-sensitive) has page 0 rendered in an AsyncTask; anything else
     * is decoded as an image on a plain thread. Both paths add one ImageView or, when a scaled
     * side exceeds 2048, the tiles from superglue, posting the addView calls to the UI thread.
     */
    private void addContentToScrollable() {
        if (s.getFile().endsWith(".pdf")) {
            // render the pdf image
            AsyncTask<Void,Void,Bitmap> loadpdf = new AsyncTask<Void,Void,Bitmap>() {
                // Runs on the UI thread; a null bitmap, from a missing file or a failed render,
                // adds nothing.
                protected void onPostExecute (Bitmap b) {
                    if (b!=null) {
                        // Tile layout scale from the model, separate from the page scale that
                        // sized the bitmap.
                        float scale = s.getFullVisibleScale();
                        final int scaledWidth = s.getScaledContentW(twxDetailPageArticle.scale);
                        final int scaledHeight = s.getScaledContentH(twxDetailPageArticle.scale);

                        // Tiling threshold: a 1500 by 3000 px content is tiled because its height
                        // exceeds 2048, while 1500 by 2000 is shown as one image.
                        if (scaledWidth>2048||scaledHeight>2048) {

                            // tile the oversized bitmap
                            RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(
                                    scaledWidth,
                                    scaledHeight);
                            lp_ivBackground.setMargins(0, 0, 0, 0);
                            RelativeLayout bigImage = new RelativeLayout(mContext);

                            bigImage.setLayoutParams(lp_ivBackground);

                            final ArrayList<View> bigviews = superglue(b,s,scale);
                            try {
                                // The Thread object serves only as a Runnable: runOnUiThread calls
                                // its run method on the UI thread and the thread itself is never
                                // started.
                                twxDetailPageArticle.getActivity().runOnUiThread(new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (View view : bigviews) {
                                            backgroundContainer.addView(view);
                                        }
                                    }
                                }));
                            } catch (Exception e) {
                                TWXLogger.error(e);
                            }
                        }
                        else {
                            // calculate scrollable view size based on device scale
                            RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(
                                    scaledWidth,
                                    scaledHeight);
                            lp_ivBackground.setMargins(0, 0, 0, 0);

                            final ImageView ivbackground = new ImageView(mContext);
                            ivbackground.setLayerType(View.LAYER_TYPE_NONE, null);
                            ivbackground.setImageBitmap(b);


                            // add bg
                            try {
                                twxDetailPageArticle.getActivity().runOnUiThread(new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        backgroundContainer.addView(ivbackground, lp_ivBackground);
                                    }
                                }));
                            } catch (Exception e) {
                                TWXLogger.error(e);
                            }
                        }
                    }
                }
                // Reads the whole PDF into memory and renders page index 0 into an ARGB_8888
                // bitmap already at the scaled content size, so no rescale follows; returns null
                // when the file is missing or an exception comes before the bitmap exists.
                protected Bitmap doInBackground(Void... params) {
                    Bitmap b = null;
                    String url = s.getFile();
                    int pageNumber = 0;
                    int width = s.getScaledContentW(twxDetailPageArticle.scale);
                    int height = s.getScaledContentH(twxDetailPageArticle.scale);
                    File imageUrlFile = TWXFileLocator.getPathForUrl(url, twxDetailPageArticle.articleFile);
                    byte[] data;

                    try {
                        if (imageUrlFile.exists()) {

                            data = Allalin.readFileAsBytes(imageUrlFile.getAbsolutePath());

                            TWXLogger.debug("Rendering PDF file: " + imageUrlFile.toString());

                            // createBitmap needs a positive width and height, so a zero scaled
                            // size throws here and the method returns null after logging.
                            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            PDFDocument doc = new PDFDocument(data, data.length, "");
                            doc.drawPage(pageNumber, b, b.getWidth(), b.getHeight(), 0, 0, b.getWidth(),
                                    b.getHeight(), 0);
                            // Frees the native document after drawing; the wasReleased check skips
                            // a second release.
                            if (doc != null && !doc.wasReleased()) {
                                TWXLogger.debug("Releasing PDF file: " + imageUrlFile.toString());
                                doc.release();
                            }
                        }
                    } catch (Exception ex) {
                        TWXLogger.error("Failed to read: <assets>/" + url, ex);
                    }

                    return b;
                }
            };
            loadpdf.execute();

        } else {
            // Unlike the PDF path this is a plain thread, so the ImageViews and tiles are created
            // here and only the addView calls are posted to the UI thread.
            Thread bgt = new Thread () {
                public void run() {
                    Bitmap b = null;
                    float scale = s.getFullVisibleScale();

                    try {
                        File file = TWXFileLocator.getPathForUrl(s.getFile(), twxDetailPageArticle.articleFile);
                        InputStream fis = new FileInputStream(file);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inMutable asks for a mutable decoded bitmap.
                        options.inPurgeable = true;
                        options.inMutable = true;

                        // decodeStream yields null for data it cannot decode, leaving b null so
                        // nothing is added; only IOException is caught, which covers a missing
                        // file.
                        b = BitmapFactory.decodeStream(fis,null,options);

                    } catch (IOException e) {
                        TWXLogger.error(e.toString());
                    }

                    if (b != null) {

                        // calculate scrollable view size based on device scale
                        final int scaledWidth  = s.getScaledContentW(twxDetailPageArticle.scale);
                        final int scaledHeight = s.getScaledContentH(twxDetailPageArticle.scale);

                        // Rescales to the exact scaled content size so the tile offsets in
                        // superglue match the layout; an 800 by 1600 image for content scaled to
                        // 1536 by 3072 is stretched, then tiled.
                        b = Bitmap.createScaledBitmap( b, scaledWidth, scaledHeight, true);
                        if (scaledWidth>2048||scaledHeight>2048) {

                            // tile the oversized bitmap
                            RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(
                                    scaledWidth,
                                    scaledHeight);
                            lp_ivBackground.setMargins(0, 0, 0, 0);
                            RelativeLayout bigImage = new RelativeLayout(mContext);

                            bigImage.setLayoutParams(lp_ivBackground);

                            final ArrayList<View> bigviews = superglue(b,s,scale);
                            twxDetailPageArticle.getActivity().runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (View view : bigviews) {
                                        backgroundContainer.addView(view);
                                    }
                                }
                            }));
                        }
                        else {
                            // calculate scrollable view size based on device scale
                            RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(
                                    scaledWidth,
                                    scaledHeight);
                            lp_ivBackground.setMargins(0, 0, 0, 0);

                            final ImageView ivbackground = new ImageView(mContext);
                            ivbackground.setLayerType(View.LAYER_TYPE_NONE, null);
                            ivbackground.setImageBitmap(b);


                            // add bg
                            twxDetailPageArticle.getActivity().runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    backgroundContainer.addView(ivbackground, lp_ivBackground);
                                }
                            }));
                        }
                    }
                }
            };
            bgt.start();
        }
    }

    /**
     * Cuts b into tiles of at most 1000 by 1000 px, ceiling(size / 1000) per side, and wraps each
     * in an ImageView whose size and top/left margins are the tile's pixel size and offset times
     * scale. b must be at least the scaled content size or createBitmap throws; both callers
     * prepare it at exactly that size.
     */
    private ArrayList<View> superglue(Bitmap b, final TWXScrollable s, final float scale) {
        final int SPLIT_HEIGHT = 1000;

        int deltaW, deltaH;
        int horizontalTimes, verticalTimes;

        // check whether the size is a multiple of SPLIT_HEIGHT; if not, there is a remainder

        deltaW = s.getScaledContentW(twxDetailPageArticle.scale) % SPLIT_HEIGHT;
        // Example: a width of 2500 leaves deltaW 500 and gives three columns of 1000, 1000 and 500
        // px; a width of 3000 leaves 0, so deltaW becomes 1000 and the last column is full size.
        deltaH = s.getScaledContentH(twxDetailPageArticle.scale) % SPLIT_HEIGHT;

        if (deltaW==0) {
            horizontalTimes = ( s.getScaledContentW(twxDetailPageArticle.scale) / SPLIT_HEIGHT);
            deltaW = SPLIT_HEIGHT;
        }
        else { //if there is a remainder, add one more tile for it
            horizontalTimes = 1 + ( s.getScaledContentW(twxDetailPageArticle.scale) / SPLIT_HEIGHT);
        }

        if (deltaH==0) {
            verticalTimes = ( s.getScaledContentH(twxDetailPageArticle.scale) / SPLIT_HEIGHT);
            deltaH = SPLIT_HEIGHT;
        }
        else { //if there is a remainder, add one more tile for it
            verticalTimes = 1 + ( s.getScaledContentH(twxDetailPageArticle.scale) / SPLIT_HEIGHT);
        }

        // split the big-boy bitmap up into LESS big-boy bitmaps cos we can't work with big-boy bitmaps that we can't do this and that to
        Bitmap[][] imgs = new Bitmap[horizontalTimes][verticalTimes];
        for (int h = 0; h < horizontalTimes; h++) {
            for (int v = 0; v < verticalTimes; v++) {
                //final edge piece
                if (h == horizontalTimes-1 && v == verticalTimes-1) {
                    imgs[h][v] = Bitmap.createBitmap(b, h * SPLIT_HEIGHT, v * SPLIT_HEIGHT, deltaW, deltaH);
                }
                //final hori edge piece
                else if (h == horizontalTimes-1) {
                    imgs[h][v] = Bitmap.createBitmap(b, h * SPLIT_HEIGHT, v * SPLIT_HEIGHT, deltaW, SPLIT_HEIGHT);
                }
                //final vert edge piece
                else if (v == verticalTimes-1) {
                    imgs[h][v] = Bitmap.createBitmap(b, h * SPLIT_HEIGHT, v * SPLIT_HEIGHT, SPLIT_HEIGHT, deltaH);
                }
                //regular image
                else {
                    imgs[h][v] = Bitmap.createBitmap(b, h * SPLIT_HEIGHT, v * SPLIT_HEIGHT, SPLIT_HEIGHT, SPLIT_HEIGHT);
                }
            }
        }

        ArrayList<View> bigviews = new ArrayList<>();
        for (int h = 0; h < horizontalTimes; h++) {
            for (int v = 0; v < verticalTimes; v++) {
                Bitmap tmp = imgs[h][v];
                if (tmp != null) {
                    // create imageview object for small sized bitmaps
                    ImageView iv = new ImageView(mContext);
                    iv.setLayerType(View.LAYER_TYPE_NONE, null);
                    iv.setImageBitmap(tmp);

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            Math.round(tmp.getWidth()*scale),
                            Math.round(tmp.getHeight()*scale));

                    // Margins place each tile at its scaled grid position; tile (1, 0) with scale
                    // 0.5 is laid out 500 px wide at left margin 500.
                    lp.setMargins(Math.round((h*SPLIT_HEIGHT)*scale), Math.round((v*SPLIT_HEIGHT)*scale), 0, 0);

                    iv.setLayoutParams(lp);
                    bigviews.add(iv);
                }
            }
        }
        return bigviews;
    }


    /**
     * Call after construction, since the movie areas it looks up by tag are added in the
     * constructor.
     */
    public void runAutoPlay() {
        float defaultScale = s.getFullVisibleScale();

        // start auto-play content
        this.runScrollableAutoPlay(s, interactiveContainer, defaultScale);
    }

    /**
     * Posts to the handler so the scroll runs after work already queued; smoothScrollTo takes
     * absolute target positions, not distances.
     */
    private void scrollSmooth(final int distanceX, final int distanceY){

        mHandler.post(new Runnable(){
            @Override
            public void run() {
                TWXScrollableHorizontalView.this.smoothScrollTo(distanceX,distanceY);
            }
        });
    }

    /**
     * Adds one movie area per movie, then one viewer per web viewer; movies come first, so web
     * viewers are drawn above them.
     */
    private void checkScrollableContent(TWXScrollable s, RelativeLayout childContainer, float defaultScale) {
        for (int j=0;j<s.getMovies().size();j++) {
            TWXMovie m = s.getMovies().get(j);
            TWXMovieArea movieArea = new TWXMovieArea(this.getContext(), m, TWXMovieArea.MovieLayoutType.SCROLLABLE, twxDetailPageArticle);
            // The tag is the lookup key for runScrollableAutoPlay and
            // stopMovieBecauseSoundStarted; two movies with one id share a tag, so only one of
            // their areas can be found.
            movieArea.setTag("movie" + m.getId());
            childContainer.addView(movieArea);
        }

        for (int j=0;j<s.getWebviewers().size();j++) {
            TWXWebviewer wv = s.getWebviewers().get(j);
            addWebViewer(childContainer, wv);
        }
    }

    /**
     * Starts at most one item: the first autoplay movie in list order, or, if none autoplays, the
     * first auto sound with its delay cast to int; movies [A, B autoplay] and sounds [S auto]
     * start only B.
     */
    private void runScrollableAutoPlay(TWXScrollable s, RelativeLayout childContainer, float defaultScale) {
        boolean autoPlay = false;

        // auto play?
        for (int j=0;j<s.getMovies().size();j++) {
            if (!autoPlay) {
                TWXMovie m = s.getMovies().get(j);
                if (m.isAutoplay()) {
                    autoPlay = true;
                    ((TWXMovieArea) childContainer.findViewWithTag("movie" + m.getId())).startMovie(false);
                }
            }
        }
        // should audio auto start?
        for (int j = 0; j< s.getSounds().size(); j++) {
            if (!autoPlay) {
                TWXSound sound = s.getSounds().get(j);
                if (sound.isAuto()) {
                    autoPlay = true;
                    TWXUISound.createAudio(twxDetailPageArticle, sound, (int) sound.getDelay());
                }
            }
        }
    }

    /**
     * Stops every movie whose id differs from mid; each such movie needs an area tagged in the
     * interactive layer.
     */
    public void stopMovieBecauseSoundStarted(int mid) {
        for (int j=0;j<s.getMovies().size();j++) {
            TWXMovie m = s.getMovies().get(j);
            if (m.getId() != mid) {
                TWXMovieArea movieArea = ((TWXMovieArea) interactiveContainer.findViewWithTag("movie" + m.getId()));
                movieArea.stopMovie();
            }
        }

    }

    public void stopAutoPlay() {
    }

    /**
     * Position and size are model values times the page scale, rounded, so x 100 at scale 1.5
     * gives margin 150. A URL containing ".pdf" anywhere gets a native PDF view, others a web view
     * wrapper whose layout is added.
     */
    private void addWebViewer(RelativeLayout layout, TWXWebviewer wv) {
        int webviewerx = (int) Math.round(twxDetailPageArticle.scale * wv.getX());
        int webviewery = (int) Math.round(twxDetailPageArticle.scale * wv.getY());

        int webviewerw = (int) Math.round(twxDetailPageArticle.scale * wv.getW());
        int webviewerh = (int) Math.round(twxDetailPageArticle.scale * wv.getH());

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
        lp.setMargins(webviewerx, webviewery, 0, 0);
        if (wv.getUrl().contains(".pdf")) {
            // The URL is resolved against the content item's local folder and Uri.getPath keeps
            // only the path part for opening the file.
            TWXUIPdfView pv = new TWXUIPdfView(this.getContext(), Uri.parse(TWXFile.getWebviewUrl(wv.getUrl(), new File(twxDetailPageArticle.getContentItemLocalFolder()))).getPath(),"");
            layout.addView(pv, lp);
        }
        else {
            TWXUIWebview tmwv = new TWXUIWebview(mContext, twxDetailPageArticle, wv, layout, twxDetailPageArticle.mCustomViewContainer);
            layout.addView(tmwv.getLayout(), lp);
        }
    }

    public void scrollToTop() {
        this.post(new Runnable() {
            public void run() {
                TWXScrollableHorizontalView.this.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    public void scrollToBottom() {
        this.post(new Runnable() {
            public void run() {
                TWXScrollableHorizontalView.this.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Clears bitmaps only of ImageViews inside a RelativeLayout child of the background layer,
     * then removes all children of this view, drops the touch listener and requests a garbage
     * collection.
     */
    public void cleanUp() {

        View v;
        RelativeLayout rl;
        for (int i=0;i<backgroundContainer.getChildCount();i++) {
            v = backgroundContainer.getChildAt(i);
            if ( v instanceof RelativeLayout) {
                rl = (RelativeLayout) v;
                for (int j=0;j<rl.getChildCount();j++) {
                    if (rl.getChildAt(j) instanceof ImageView) {
                        ((ImageView)rl.getChildAt(j)).setImageBitmap(null);
                    }
                }
            }
        }

        this.removeAllViews();
        this.removeAllViewsInLayout();

        this.setOnTouchListener(null);
        System.gc();
    }
}

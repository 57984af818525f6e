/*
 * Builds and manages the interactive overlay for one TWXPage: movies, sounds, web viewers or PDFs,
 * image sequences, scrollables, multistates and buttons, each placed by page coordinates scaled
 * through the owning TWXDetailPageArticle. render fills the container once; runAutoPlay,
 * stopAutoPlay, checkForMovieActions and stopMovieBecauseSoundStarted then reach the built
 * children, either by the tags render assigned ("movie" plus id, "scrollable" plus file) or by
 * their view type, and forward commands to them. cleanup releases each child, removes every view
 * and clears the loaded flag, so the next render call builds the page afresh.
 */
package com.allalin.twixlreader.views.detail.article.uibase.longpage;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXAction;
import com.allalin.twixlreader.views.detail.article.model.TWXButton;
import com.allalin.twixlreader.views.detail.article.model.TWXImageSequence;
import com.allalin.twixlreader.views.detail.article.model.TWXMovie;
import com.allalin.twixlreader.views.detail.article.model.TWXMultistate;
import com.allalin.twixlreader.views.detail.article.model.TWXPage;
import com.allalin.twixlreader.views.detail.article.model.TWXScrollable;
import com.allalin.twixlreader.views.detail.article.model.TWXSound;
import com.allalin.twixlreader.views.detail.article.model.TWXWebviewer;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUIButton;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUISound;
import com.allalin.twixlreader.views.detail.article.uibase.imagesequence.TWXUIImageSequence;
import com.allalin.twixlreader.views.detail.article.uibase.movie.TWXMovieArea;
import com.allalin.twixlreader.views.detail.article.uibase.multistate.TWXMultistateViewFlipper;
import com.allalin.twixlreader.views.detail.article.uibase.pdf.TWXUIPdfView;
import com.allalin.twixlreader.views.detail.article.uibase.scrollable.TWXScrollableHorizontalView;
import com.allalin.twixlreader.views.detail.article.uibase.scrollable.TWXScrollableView;
import com.allalin.twixlreader.views.detail.article.uibase.scrollable.TWXScrollableZoomView;
import com.allalin.twixlreader.views.detail.article.uibase.webview.TWXUIWebview;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;

import java.io.File;

public class TWXLongpageInteractiveContainer extends RelativeLayout {

    /**
     * Kept alongside getContext() and used for the reader-settings checks and for creating the
     * debug stub views.
     */
    private Context context;
    private TWXPage page;
    private TWXDetailPageArticle twxDetailPageArticle;
    /**
     * Guards render so the page is built once; render sets it before adding anything, and only
     * cleanup resets it.
     */
    private boolean contentLoaded;

    /**
     * Only stores its inputs; no child views exist until render is called.
     */
    public TWXLongpageInteractiveContainer(Context context, TWXPage page, TWXDetailPageArticle twxDetailPageArticle) {
        super(context);
        this.page = page;
        this.context = context;
        this.twxDetailPageArticle = twxDetailPageArticle;
    }

    public void render() {
        //Render the contents of the container without overriding the old content
        if (!contentLoaded) {
            // Set before building, so a repeated render call adds nothing and leaves the existing
            // children untouched until cleanup runs.
            contentLoaded = true;
            //movies
            for (int i = 0; i < page.getMovies().size(); i++) {
                TWXMovie m = page.getMovies().get(i);
                TWXMovieArea movieArea = new TWXMovieArea(getContext(), m, TWXMovieArea.MovieLayoutType.VANILLA, twxDetailPageArticle);
                // This tag is how runAutoPlay, checkForMovieActions and
                // stopMovieBecauseSoundStarted find the movie later, so it must stay "movie"
                // followed by the same id they build.
                movieArea.setTag("movie" + m.getId());
                addView(movieArea);

                // With interactive elements shown, a half-transparent cyan view is placed inside
                // the movie area over its scaled rectangle. X uses the article itself while the
                // other values use only its scale.
                if (TWXReaderSettings.showInteractiveElements(context)) {
                    final double moviex = m.getScaledX(twxDetailPageArticle);
                    final double moviey = m.getScaledY(twxDetailPageArticle.scale);
                    final double moview = m.getScaledW(twxDetailPageArticle.scale);
                    final double movieh = m.getScaledH(twxDetailPageArticle.scale);

                    // Create a simple view
                    View stub = new View(context);
                    stub.setBackgroundColor(Color.CYAN);
                    stub.setAlpha(0.5f);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            (int) moview,
                            (int) movieh
                    );
                    // Negative scaled offsets are clamped to zero so the stub stays inside the
                    // area: a scaled x of -12.7 casts to -12, and max gives 0.
                    layoutParams.setMargins(
                            Math.max(0, (int) moviex),
                            Math.max(0, (int) moviey),
                            0,
                            0
                    );
                    stub.setLayoutParams(layoutParams);
                    movieArea.addView(stub);
                }
            }
            //sounds
            for (int i = 0; i < page.getSounds().size(); i++) {
                TWXSound sound = page.getSounds().get(i);
                // Every sound gets a positioned plain view; it is only tinted green when
                // interactive elements are shown, otherwise it has no background and stays
                // invisible. Playback itself is started elsewhere, in runAutoPlay.
                View stub = new View(context);
                if (TWXReaderSettings.showInteractiveElements(context)) {
                    stub.setBackgroundColor(Color.GREEN);
                    stub.setAlpha(0.5f);
                }

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        sound.getScaledW(twxDetailPageArticle.scale),
                        sound.getScaledH(twxDetailPageArticle.scale)
                );
                final int soundy = sound.getScaledY(twxDetailPageArticle.scale);
                layoutParams.setMargins(
                        sound.getScaledX(twxDetailPageArticle),
                        soundy,
                        0,
                        0
                );
                stub.setLayoutParams(layoutParams);
                addView(stub);
            }
            //webviews
            for (int i = 0; i < page.getWebviewers().size(); i++) {
                TWXWebviewer w = page.getWebviewers().get(i);
                // Web viewer bounds are scaled here and rounded to the nearest pixel rather than
                // truncated; for example scale 1.5 times x 101 gives 151.5, which rounds to 152.
                final int webviewerx = (int) Math.round(twxDetailPageArticle.scale * w.getX());
                final int webviewery = (int) Math.round(twxDetailPageArticle.scale * w.getY());
                final int webviewerw = (int) Math.round(twxDetailPageArticle.scale * w.getW());
                final int webviewerh = (int) Math.round(twxDetailPageArticle.scale * w.getH());
                // The article builds the layout params from the rounded scaled rectangle, and the
                // same params serve both the PDF and the web branch.
                LayoutParams lp = twxDetailPageArticle.getRelativeParam(webviewerx, webviewery, webviewerw, webviewerh, false);

                // Any URL containing ".pdf" anywhere takes the PDF branch; the local file path
                // comes from resolving the URL against the content item's local folder and taking
                // the path of the resulting Uri.
                if (w.getUrl().contains(".pdf")) {
                    TWXUIPdfView pv = new TWXUIPdfView(getContext(), Uri.parse(TWXFile.getWebviewUrl(w.getUrl(), new File(twxDetailPageArticle.getContentItemLocalFolder()))).getPath(), "");
                    addView(pv, lp);

                } else {
                    // What gets added is the wrapper returned by getLayout, not the TWXUIWebview
                    // itself, which is why cleanup has to search nested layouts to unload the web
                    // view.
                    addView(new TWXUIWebview(twxDetailPageArticle.getContext(), twxDetailPageArticle, w, this, twxDetailPageArticle.mCustomViewContainer).getLayout(), lp);
                }
            }
            //image sequences
            for (int i = 0; i < page.getImagessequences().size(); i++) {
                // Each image sequence is sized and offset from its own scaled values, as are
                // sounds and buttons.
                TWXUIImageSequence is = new TWXUIImageSequence(twxDetailPageArticle.getContext(), page.getImagessequences().get(i), twxDetailPageArticle);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        page.getImagessequences().get(i).getScaledW(twxDetailPageArticle.scale),
                        page.getImagessequences().get(i).getScaledH(twxDetailPageArticle.scale)
                );
                final int imagesequencey = page.getImagessequences().get(i).getScaledY(twxDetailPageArticle.scale);
                layoutParams.setMargins(
                        page.getImagessequences().get(i).getScaledX(twxDetailPageArticle),
                        imagesequencey,
                        0,
                        0
                );
                addView(is, layoutParams);
            }
            //scrollables
            for (int i = 0; i < page.getScrollables().size(); i++) {
                final TWXScrollable s = page.getScrollables().get(i);
                // Because && binds tighter than ||, the zoom view is used when zooming is enabled,
                // or when the frame is under 95% of the content in both directions; for example a
                // 400 by 300 frame over 800 by 600 content gives 0.5 and 0.5, so it zooms.
                if (s.isEnableZooming() || (s.getW() / s.getContentW() < 0.95) && (s.getH() / s.getContentH() < 0.95)) {
                    final TWXScrollableZoomView advancedScrollable = new TWXScrollableZoomView(twxDetailPageArticle.getContext(), twxDetailPageArticle, s);
                    // Unlike the other two scrollable kinds, no layout params or margins are set
                    // here before adding.
                    advancedScrollable.setTag("scrollable" + s.getFile());
                    addView(advancedScrollable);
                } else if (s.getContentW() - s.getW() > s.getContentH() - s.getH()) {

                    // When the horizontal overflow is larger than the vertical one, the horizontal
                    // view is used: content 1200 wide over a 400 frame overflows by 800, against
                    // 200 for content 500 high over 300, so it scrolls horizontally. Equal
                    // overflow falls to the vertical view.
                    final TWXScrollableHorizontalView scrollableView = new TWXScrollableHorizontalView(twxDetailPageArticle.getContext(), twxDetailPageArticle, s);

                    // The initial offset can only take effect once the view has been laid out, so
                    // a one-shot layout listener applies it.
                    ViewTreeObserver vto = scrollableView.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // The content origin is scaled and truncated to pixels, the
                                    // same way for both axes.
                                    scrollableView.scrollTo(
                                            (int) (s.getContentX() * twxDetailPageArticle.scale),
                                            (int) (s.getContentY() * twxDetailPageArticle.scale)
                                    );
                                    try {
                                        // The listener removes itself after the first pass so
                                        // later layouts do not reset a position the reader has
                                        // scrolled to. It asks the view for a fresh observer
                                        // because the one captured earlier may no longer be alive;
                                        // a failure here is only logged.
                                        scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } catch (Exception e) {
                                        TWXLogger.error(e);
                                    }
                                }
                            }
                    );
                    scrollableView.setTag("scrollable" + s.getFile());
                    // Sized and offset from the scrollable's scaled frame, like sounds, image
                    // sequences and buttons.
                    RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(s.getScaledW(twxDetailPageArticle.scale), s.getScaledH(twxDetailPageArticle.scale));
                    final int scrollableviewy = s.getScaledY(twxDetailPageArticle.scale);
                    lp_ivBackground.setMargins(s.getScaledX(twxDetailPageArticle), scrollableviewy, 0, 0);
                    addView(scrollableView, lp_ivBackground);
                } else {
                    // Used when vertical overflow is at least as large as horizontal overflow and
                    // zooming was not chosen.
                    final TWXScrollableView scrollableView = new TWXScrollableView(twxDetailPageArticle.getContext(), twxDetailPageArticle, s);
                    ViewTreeObserver vto = scrollableView.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    // This branch uses the same one-shot listener: it scrolls to
                                    // the scaled content origin after the first layout, then
                                    // removes itself.
                                    scrollableView.scrollTo((int) (s.getContentX() * twxDetailPageArticle.scale), (int) (s.getContentY() * twxDetailPageArticle.scale));
                                    try {
                                        scrollableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } catch (Exception e) {
                                        TWXLogger.error(e);
                                    }
                                }
                            }
                    );
                    scrollableView.setTag("scrollable" + s.getFile());
                    RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(s.getScaledW(twxDetailPageArticle.scale), s.getScaledH(twxDetailPageArticle.scale));
                    final int scrollableviewy = s.getScaledY(twxDetailPageArticle.scale);
                    lp_ivBackground.setMargins(s.getScaledX(twxDetailPageArticle), scrollableviewy, 0, 0);
                    addView(scrollableView, lp_ivBackground);
                }
            }
            //multistates
            for (int i = 0; i < page.getMultistates().size(); i++) {
                // The flipper is inflated with no parent and is not added here; attendMultistate
                // receives this container along with the multistate data.
                TWXMultistateViewFlipper vf = (TWXMultistateViewFlipper) LayoutInflater.from(twxDetailPageArticle.getContext()).inflate(R.layout.layout_multistate, null);
                vf.attendMultistate(twxDetailPageArticle, page.getMultistates().get(i), this);
            }
            //buttons
            for (int i = 0; i < page.getButtons().size(); i++) {
                final TWXButton b = page.getButtons().get(i);
                // Buttons are added last, so in this RelativeLayout they are drawn above the
                // elements added before them.
                TWXUIButton btn = new TWXUIButton(twxDetailPageArticle.getContext(), b, twxDetailPageArticle);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        b.getScaledW(twxDetailPageArticle.scale),
                        b.getScaledH(twxDetailPageArticle.scale)
                );
                final int buttony = b.getScaledY(twxDetailPageArticle.scale);
                layoutParams.setMargins(
                        b.getScaledX(twxDetailPageArticle),
                        buttony,
                        0,
                        0
                );
                addView(btn, layoutParams);
            }
            // Raised on the article only after every element of the page has been built.
            twxDetailPageArticle.showMovieFullScreen = true;
        }
    }

    /**
     * Movies marked autoplay are started first. A sound then autoplays only if no movie did, and
     * only the first auto sound plays, because media turns true as soon as one starts. For
     * example, with no autoplay movie and two auto sounds, only the first is created, with its
     * delay truncated to whole units.
     */
    public void runAutoPlay(boolean fromFullScreen) {
        boolean media = false;
        for (int i = 0; i < page.getMovies().size(); i++) {
            TWXMovie m = page.getMovies().get(i);
            if (m.isAutoplay()) {
                media = true;
                // Relies on render having run; the lookup uses the tag render gave the movie area.
                TWXMovieArea movieArea = (TWXMovieArea) findViewWithTag("movie" + m.getId());
                movieArea.startMovie(fromFullScreen);
            }
        }

        for (int i = 0; i < page.getSounds().size(); i++) {
            TWXSound sound = page.getSounds().get(i);
            if (sound.isAuto() && !media) {
                media = true;
                TWXUISound.createAudio(twxDetailPageArticle, page.getSounds().get(i), (int) page.getSounds().get(i).getDelay());
            }
        }
        // Nested containers handle their own autoplay, so the call is passed to every scrollable,
        // multistate and image sequence child; the image sequence forwards it through its
        // imageSequenceView field.
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View childView = this.getChildAt(childIndex);
            if (childView instanceof TWXScrollableView) {
                ((TWXScrollableView) childView).runAutoPlay();
            } else if (childView instanceof TWXScrollableHorizontalView) {
                ((TWXScrollableHorizontalView) childView).runAutoPlay();
            } else if (childView instanceof TWXScrollableZoomView) {
                ((TWXScrollableZoomView) childView).runAutoPlay();
            } else if (childView instanceof TWXMultistateViewFlipper) {
                ((TWXMultistateViewFlipper) childView).runAutoPlay();
            } else if (childView instanceof TWXUIImageSequence) {
                ((TWXUIImageSequence) childView).imageSequenceView.runAutoPlay();
            }
        }
    }

    /**
     * Maps an action to a movie through the tag "movie" plus the action's movie value cast to int.
     * If no child has that tag, the action is ignored.
     */
    public void checkForMovieActions(TWXAction a) {
        String movieid = "movie" + (int) a.getMovie();
        TWXMovieArea movieArea = (TWXMovieArea) findViewWithTag(movieid);

        if (movieArea != null) {
            // START and PLAY both start playback without the full-screen flag, and option values
            // other than the five listed do nothing.
            if (a.getOption().equals(TWXMovie.START) || a.getOption().equals(TWXMovie.PLAY)) {
                movieArea.startMovie(false);
            } else if (a.getOption().equals(TWXMovie.PAUSE)) {
                movieArea.pauseMovie();
            } else if (a.getOption().equals(TWXMovie.STOP)) {
                movieArea.stopMovie();
            } else if (a.getOption().equals(TWXMovie.RESUME)) {
                movieArea.resumeMovie();
            }
        }
    }

    /**
     * Stops every direct movie child except the one tagged with mid, and passes mid on to the
     * nested containers so they can do the same. For example, with mid 7 the area tagged "movie7"
     * keeps playing while "movie3" is stopped.
     */
    public void stopMovieBecauseSoundStarted(int mid) {
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View childView = this.getChildAt(childIndex);
            if (childView != null) {
                if (childView instanceof TWXMovieArea) {
                    TWXMovieArea movieArea = (TWXMovieArea) childView;
                    if (!movieArea.getTag().equals("movie" + mid)) {
                        ((TWXMovieArea) childView).stopMovie();
                    }
                } else if (childView instanceof TWXMultistateViewFlipper) {
                    ((TWXMultistateViewFlipper) childView).stopMovieBecauseSoundStarted(mid);
                } else if (childView instanceof TWXScrollableView) {
                    ((TWXScrollableView) childView).stopMovieBecauseSoundStarted(mid);
                } else if (childView instanceof TWXScrollableHorizontalView) {
                    ((TWXScrollableHorizontalView) childView).stopMovieBecauseSoundStarted(mid);
                } else if (childView instanceof TWXScrollableZoomView) {
                    ((TWXScrollableZoomView) childView).stopMovieBecauseSoundStarted(mid);
                }
            }
        }
    }

    /**
     * Mirrors the forwarding part of runAutoPlay for the same child types; movies and sounds
     * started directly by runAutoPlay are not touched here.
     */
    public void stopAutoPlay() {
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View childView = this.getChildAt(childIndex);
            if (childView instanceof TWXScrollableView) {
                ((TWXScrollableView) childView).stopAutoPlay();
            } else if (childView instanceof TWXScrollableHorizontalView) {
                ((TWXScrollableHorizontalView) childView).stopAutoPlay();
            } else if (childView instanceof TWXScrollableZoomView) {
                ((TWXScrollableZoomView) childView).stopAutoPlay();
            } else if (childView instanceof TWXMultistateViewFlipper) {
                ((TWXMultistateViewFlipper) childView).stopAutoPlay();
            } else if (childView instanceof TWXUIImageSequence) {
                ((TWXUIImageSequence) childView).imageSequenceView.stopAutoPlay();
            }
        }
    }

    /**
     * Releases each direct child according to its type. Only the first matching branch runs for
     * each child, so the order of the instanceof checks decides which release a view gets.
     */
    public void cleanup() {
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View childView = this.getChildAt(childIndex);
            if (childView instanceof TWXMovieArea) {
                ((TWXMovieArea) childView).stopMovie();
            } else if (childView instanceof TWXScrollableView) {
                ((TWXScrollableView) childView).cleanUp();
            } else if (childView instanceof TWXScrollableHorizontalView) {
                ((TWXScrollableHorizontalView) childView).cleanUp();
            } else if (childView instanceof TWXScrollableZoomView) {
                ((TWXScrollableZoomView) childView).cleanUp();
            } else if (childView instanceof ImageView) {
                ((ImageView) childView).setImageBitmap(null);
            } else if (childView instanceof TWXMultistateViewFlipper) {
                ((TWXMultistateViewFlipper) childView).cleanUp();
            } else if (childView instanceof TWXUIImageSequence) {
                ((TWXUIImageSequence) childView).imageSequenceView.cleanUp();
            }else if(childView instanceof TWXUIPdfView){
                // The PDF view's drawing cache is discarded before the view itself is cleared.
                childView.destroyDrawingCache();
                ((TWXUIPdfView)childView).clear();
            } else if (childView instanceof FrameLayout) {
                // Web viewers are reached by walking exactly four levels down, FrameLayout then
                // FrameLayout then LinearLayout then FrameLayout, and unloading any TWXUIWebview
                // found there. A web view nested in any other shape is not unloaded by this walk.
                final FrameLayout rl = (FrameLayout) childView;
                for (int j = 0; j < rl.getChildCount(); j++) {
                    View child = rl.getChildAt(j);
                    if (child instanceof FrameLayout) {
                        final FrameLayout fl = (FrameLayout) child;
                        for (int k = 0; k < fl.getChildCount(); k++) {
                            View child2 = fl.getChildAt(k);
                            if (child2 instanceof LinearLayout) {
                                final LinearLayout ll = (LinearLayout) child2;
                                for (int l = 0; l < ll.getChildCount(); l++) {
                                    View child3 = ll.getChildAt(l);
                                    if (child3 instanceof FrameLayout) {
                                        final FrameLayout fl2 = (FrameLayout) child3;
                                        for (int m = 0; m < fl2.getChildCount(); m++) {
                                            View child4 = fl2.getChildAt(m);
                                            if (child4 instanceof TWXUIWebview) {
                                                ((TWXUIWebview) child4).unloadWebview();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Children are removed only after each one has been released in the loop above, since the
        // loop reads them by index.
        removeAllViews();
        // Resetting the flag lets the next render call rebuild the page from scratch.
        contentLoaded = false;
    }
}

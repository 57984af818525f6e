/*
 * Builds and tears down the interactive overlay of one article page. render walks the page model's
 * movies, sounds, webviewers, image sequences, scrollables, multistates and buttons, makes a view
 * for each and adds most of them to this RelativeLayout at margins taken from scaled page
 * coordinates. Movie areas get the tag "movie"+id and scrollables "scrollable"+file, and later
 * lookups find movie areas by that tag. runAutoPlay, stopAutoPlay, stopMovieBecauseSoundStarted
 * and cleanUp then walk the direct children and dispatch on their type. contentLoaded keeps render
 * from running twice until cleanUp removes every child and clears it.
 */
package com.allalin.twixlreader.views.detail.article.uibase.articlescroll;

import android.annotation.SuppressLint;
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

public class TWXPageInteractiveContent extends RelativeLayout {
    /**
     * Set to true as render begins and back to false only at the end of cleanUp; it is public, so
     * callers can tell whether the overlay views currently exist.
     */
    public boolean contentLoaded;
    private Context context;
    private TWXPage page;
    /**
     * Owning article view; it supplies the scale factor, the local content folder, the custom view
     * container and the showMovieFullScreen flag used below.
     */
    private TWXDetailPageArticle twxDetailPageArticle;

    /**
     * Only stores references; no child views exist until render is called.
     */
    public TWXPageInteractiveContent(TWXDetailPageArticle mTwixlArticle, Context context, TWXPage page) {
        super(context);
        this.context = context;
        this.page = page;
        this.twxDetailPageArticle = mTwixlArticle;
    }

    /**
     * Load interactive content of page.
     *
     * Initialize all content in page
     *
     */
    public void render() {
        // Without this guard a second call would add a second copy of every view on top of the
        // first, and tag lookups would find whichever copy comes first.
        if (contentLoaded) {
            return;
        }
        contentLoaded = true;

        // Each movie area is added without LayoutParams, so RelativeLayout's default params apply.
        // Its "movie"+id tag is what runAutoPlay, checkForMovieActions and
        // stopMovieBecauseSoundStarted search for, so the tag format must stay in step with those
        // methods.
        for (int i = 0; i < page.getMovies().size(); i++) {
            TWXMovie m = page.getMovies().get(i);
            TWXMovieArea movieArea1 = new TWXMovieArea(this.getContext(), m, TWXMovieArea.MovieLayoutType.VANILLA, twxDetailPageArticle);
            movieArea1.setTag("movie" + m.getId());
            this.addView(movieArea1);

            // When interactive elements are shown, a half-transparent cyan stub marks the movie's
            // scaled rectangle inside the movie area. Negative offsets are pinned to the edge,
            // e.g. a scaled x of -12.7 casts to -12 and max(0, -12) gives a margin of 0.
            if (TWXReaderSettings.showInteractiveElements(context)) {
                double moviex = m.getScaledX(twxDetailPageArticle);
                double moviey = m.getScaledY(twxDetailPageArticle.scale);
                double moview = m.getScaledW(twxDetailPageArticle.scale);
                double movieh = m.getScaledH(twxDetailPageArticle.scale);

                View stub = new View(context);
                stub.setBackgroundColor(Color.CYAN);
                stub.setAlpha(0.5f);
                RelativeLayout.LayoutParams layoutParams = new LayoutParams((int) moview, (int) movieh);
                layoutParams.setMargins(Math.max(0, (int) moviex), Math.max(0, (int) moviey), 0, 0);
                stub.setLayoutParams(layoutParams);
                movieArea1.addView(stub);
            }
        }

        // A sound gets only a placeholder View at its scaled rectangle. It is always added, but it
        // is coloured green only when interactive elements are shown, so otherwise it has no
        // background. No audio is created here; that happens in runAutoPlay.
        for (int i = 0; i < page.getSounds().size(); i++) {
            TWXSound sound = page.getSounds().get(i);
            View stub = new View(context);
            if (TWXReaderSettings.showInteractiveElements(context)) {
                stub.setBackgroundColor(Color.GREEN);
                stub.setAlpha(0.5f);
            }
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(sound.getScaledW(twxDetailPageArticle.scale), sound.getScaledH(twxDetailPageArticle.scale));
            int soundy = sound.getScaledY(twxDetailPageArticle.scale);
            layoutParams.setMargins(sound.getScaledX(twxDetailPageArticle), soundy, 0, 0);
            stub.setLayoutParams(layoutParams);
            this.addView(stub);
        }

        for (int i = 0; i < page.getWebviewers().size(); i++) {
            TWXWebviewer w = page.getWebviewers().get(i);
            // Coordinates are scaled and rounded, e.g. scale 1.5 and x 101 give 151.5, which
            // rounds to 152. Math.round on a double returns a long, hence the int cast.
            int webviewerx = (int) Math.round(twxDetailPageArticle.scale * w.getX());
            int webviewery = (int) Math.round(twxDetailPageArticle.scale * w.getY());
            int webviewerw = (int) Math.round(twxDetailPageArticle.scale * w.getW());
            int webviewerh = (int) Math.round(twxDetailPageArticle.scale * w.getH());
            RelativeLayout.LayoutParams lp = twxDetailPageArticle.getRelativeParam(webviewerx, webviewery, webviewerw, webviewerh, true);

            // Webviewer files can be PDF, or true Websites.. lets check...
            if (w.getUrl().contains(".pdf")) {
                // render PDF using the PDF view

                TWXUIPdfView pv = new TWXUIPdfView(this.getContext(), Uri.parse(TWXFile.getWebviewUrl(w.getUrl(), new File(twxDetailPageArticle.getContentItemLocalFolder()))).getPath(), "");
                // The URL only has to contain ".pdf" somewhere to take this branch. It is resolved
                // against the article's local content folder by TWXFile.getWebviewUrl and parsed
                // as a Uri, and only its path is passed to the PDF view.
                this.addView(pv, lp);
            } else {
                // render website using webviewhandler.
                this.addView(new TWXUIWebview(twxDetailPageArticle.getContext(), twxDetailPageArticle, w, this, twxDetailPageArticle.mCustomViewContainer).getLayout(), lp);
            }
        }

        // Placed in the same way as sounds: scaled width and height as the size, and scaled x and
        // y as the left and top margins.
        for (int i = 0; i < page.getImagessequences().size(); i++) {
            TWXUIImageSequence is = new TWXUIImageSequence(twxDetailPageArticle.getContext(), page.getImagessequences().get(i), twxDetailPageArticle);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(page.getImagessequences().get(i).getScaledW(twxDetailPageArticle.scale), page.getImagessequences().get(i).getScaledH(twxDetailPageArticle.scale));
            int imagesequencey = page.getImagessequences().get(i).getScaledY(twxDetailPageArticle.scale);
            layoutParams.setMargins(page.getImagessequences().get(i).getScaledX(twxDetailPageArticle), imagesequencey, 0, 0);
            this.addView(is, layoutParams);
        }

        for (int i = 0; i < page.getScrollables().size(); i++) {
            final TWXScrollable s = page.getScrollables().get(i);

            // && binds tighter than ||, so the zoom view is used when zooming is enabled, or when
            // both the width ratio and the height ratio are below 0.95. For example, W 500 over
            // content 1000 and H 400 over content 500 both pass, so that item zooms. The zoom view
            // is added without LayoutParams.
            if (s.isEnableZooming() || (s.getW() / s.getContentW() < 0.95) && (s.getH() / s.getContentH() < 0.95)) {
                final TWXScrollableZoomView advancedScrollable = new TWXScrollableZoomView(twxDetailPageArticle.getContext(), twxDetailPageArticle, s);
                advancedScrollable.setTag("scrollable" + s.getFile());
                this.addView(advancedScrollable);
            } else {

                // The axis with the larger overflow decides the direction. For example, content
                // 1200x700 in an 800x600 frame overflows by 400 horizontally and 100 vertically,
                // so it scrolls horizontally. A tie falls through to the vertical view.
                if ((s.getContentW() - s.getW()) > (s.getContentH() - s.getH())) {
                    // Horizontal Scrolling view

                    final TWXScrollableHorizontalView scrollableView = new TWXScrollableHorizontalView(
                            twxDetailPageArticle.getContext(), twxDetailPageArticle, s);
                    // The initial scroll offset waits for the first global layout pass, after the
                    // view and its content have been measured. The listener then removes itself so
                    // later layout passes don't keep jumping back to it. For example, contentX 200
                    // at scale 1.5 scrolls to x 300.
                    ViewTreeObserver vto = scrollableView.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            scrollableView.scrollTo((int) (s.getContentX() * twxDetailPageArticle.scale), (int) (s.getContentY() * twxDetailPageArticle.scale));
                            // removeOnGlobalLayoutListener needs API 16, hence the lint
                            // suppression. If removal throws, the error is only logged and the
                            // listener stays attached, so it scrolls back again on every later
                            // layout.
                            try {
                                scrollableView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } catch (Exception e) {
                                TWXLogger.error(e);
                            }
                        }
                    });
                    scrollableView.setTag("scrollable" + s.getFile());
                    // The frame is placed at the scrollable's scaled position and size; the
                    // content offset is handled by the scroll above, not by these margins.
                    RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(s.getScaledW(twxDetailPageArticle.scale), s.getScaledH(twxDetailPageArticle.scale));
                    int scrollableviewy = s.getScaledY(twxDetailPageArticle.scale);
                    lp_ivBackground.setMargins(s.getScaledX(twxDetailPageArticle), scrollableviewy, 0, 0);
                    this.addView(scrollableView, lp_ivBackground);
                } else {
                    // Mirrors the horizontal branch: the same deferred initial scroll, the same
                    // tag format and the same placement.
                    final TWXScrollableView scrollableView = new TWXScrollableView(
                            twxDetailPageArticle.getContext(), twxDetailPageArticle, s);
                    ViewTreeObserver vto = scrollableView.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @SuppressLint("NewApi")
                        @Override
                        public void onGlobalLayout() {
                            scrollableView.scrollTo((int) (s.getContentX() * twxDetailPageArticle.scale), (int) (s.getContentY() * twxDetailPageArticle.scale));
                            try {
                                scrollableView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } catch (Exception e) {
                                TWXLogger.error(e);
                            }
                        }
                    });
                    scrollableView.setTag("scrollable" + s.getFile());
                    RelativeLayout.LayoutParams lp_ivBackground = new RelativeLayout.LayoutParams(s.getScaledW(twxDetailPageArticle.scale), s.getScaledH(twxDetailPageArticle.scale));
                    int scrollableviewy = s.getScaledY(twxDetailPageArticle.scale);
                    lp_ivBackground.setMargins(s.getScaledX(twxDetailPageArticle), scrollableviewy, 0, 0);
                    this.addView(scrollableView, lp_ivBackground);


                }
            }
        }

        // The flipper is inflated with a null parent, so the layout root's own layout attributes
        // are not applied. attendMultistate receives the model and this container, and this loop
        // itself never adds vf as a child. The cast throws if the root of layout_multistate is
        // some other type.
        for (int i = 0; i < page.getMultistates().size(); i++) {
            // The viewflipper is embedded into the view layout_multistate.
            TWXMultistateViewFlipper vf = (TWXMultistateViewFlipper) LayoutInflater.from(twxDetailPageArticle.getContext()).inflate(R.layout.layout_multistate, null);
            vf.attendMultistate(twxDetailPageArticle, page.getMultistates().get(i), this);
        }

        // Buttons are added last, so without elevation they are drawn above and receive touches
        // before the views added earlier that overlap them.
        for (int i = 0; i < page.getButtons().size(); i++) {
            TWXButton b = page.getButtons().get(i);
            TWXUIButton btn = new TWXUIButton(twxDetailPageArticle.getContext(), b, twxDetailPageArticle);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(twxDetailPageArticle.scale), b.getScaledH(twxDetailPageArticle.scale));
            int buttony = b.getScaledY(twxDetailPageArticle.scale);
            layoutParams.setMargins(b.getScaledX(twxDetailPageArticle), buttony, 0, 0);
            this.addView(btn, layoutParams);
        }

        // Enable fullscreen movies again.
        twxDetailPageArticle.showMovieFullScreen = true;
    }

    /**
     * Start autoPlay for current page. (all media)
     * @param fromFullScreen
     *              passed on to the movie areas when they are started
     *
     */
    public void runAutoPlay(boolean fromFullScreen) {
        // Set by any autoplay movie. Once set, no auto sound starts, and only the first auto sound
        // starts at all. For example, with no autoplay movies and two auto sounds, only the first
        // is created, with its delay cast to int.
        boolean media = false;
        // Run autostart for movie areas
        for (int i = 0; i < page.getMovies().size(); i++) {
            TWXMovie m = page.getMovies().get(i);
            if (m.isAutoplay()) {
                media = true;
                // Returns null when render has not built this movie, e.g. after cleanUp, and in
                // that case the movie is skipped.
                TWXMovieArea movieArea = (TWXMovieArea) findViewWithTag("movie" + m.getId());
                if (movieArea != null) {
                    movieArea.startMovie(fromFullScreen);
                }
            }
        }

        for (int i = 0; i < page.getSounds().size(); i++) {
            TWXSound sound = page.getSounds().get(i);
            if (sound.isAuto()) {
                if (!media) {
                    media = true;
                    TWXUISound.createAudio(twxDetailPageArticle, page.getSounds().get(i), (int) page.getSounds().get(i).getDelay());
                }
            }
        }

        // Only direct children are dispatched. Movie areas are handled above, and buttons,
        // webviews and sound stubs have no autoplay here. Image sequences are reached through
        // their inner imageSequenceView.
        for (int i = 0; i < this.getChildCount(); i++) {
            View childAt = this.getChildAt(i);
            if (childAt instanceof TWXScrollableView) {
                ((TWXScrollableView) childAt).runAutoPlay();
            } else if (childAt instanceof TWXScrollableHorizontalView) {
                ((TWXScrollableHorizontalView) childAt).runAutoPlay();
            } else if (childAt instanceof TWXScrollableZoomView) {
                ((TWXScrollableZoomView) childAt).runAutoPlay();
            } else if (childAt instanceof TWXMultistateViewFlipper) {
                ((TWXMultistateViewFlipper) childAt).runAutoPlay();
            } else if (childAt instanceof TWXUIImageSequence) {
                ((TWXUIImageSequence) childAt).imageSequenceView.runAutoPlay();
            }
        }
    }

    /**
     * Stop all autoplays
     */
    public void stopAutoPlay() {
        // Only scrollables, multistates and image sequences are stopped. Movie areas and sounds
        // are not touched by this method.
        for (int i = 0; i < this.getChildCount(); i++) {
            View childAt = this.getChildAt(i);
            if (childAt instanceof TWXScrollableView) {
                ((TWXScrollableView) childAt).stopAutoPlay();
            } else if (childAt instanceof TWXScrollableHorizontalView) {
                ((TWXScrollableHorizontalView) childAt).stopAutoPlay();
            } else if (childAt instanceof TWXScrollableZoomView) {
                ((TWXScrollableZoomView) childAt).stopAutoPlay();
            } else if (childAt instanceof TWXMultistateViewFlipper) {
                ((TWXMultistateViewFlipper) childAt).stopAutoPlay();
            } else if (childAt instanceof TWXUIImageSequence) {
                ((TWXUIImageSequence) childAt).imageSequenceView.stopAutoPlay();
            }
        }
    }

    /**
     * Runs a movie action on a direct child of this page. The id is cast to int before the tag is
     * built, e.g. 7.0 becomes "movie7", so it must produce the same text as the tag set in render.
     * getOption must not be null because equals is called on it. START and PLAY both start without
     * the full-screen flag, and unknown options or missing movie areas are ignored.
     */
    public void checkForMovieActions(TWXAction a) {
        String movieid = "movie" + (int) a.getMovie();
        TWXMovieArea movieArea = (TWXMovieArea) this.findViewWithTag(movieid);
        if (movieArea != null) {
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
     * Every direct-child movie area whose tag differs from "movie"+mid is stopped, so the movie
     * with id mid keeps playing. Multistates and scrollables get mid passed on and handle their
     * own nested movies.
     */
    public void stopMovieBecauseSoundStarted(int mid) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View childAt = this.getChildAt(i);
            if (childAt != null) {
                if (childAt instanceof TWXMovieArea) {
                    if (!((TWXMovieArea) childAt).getTag().equals("movie" + mid)) {
                        ((TWXMovieArea) childAt).stopMovie();
                    }
                } else if (childAt instanceof TWXMultistateViewFlipper) {
                    ((TWXMultistateViewFlipper) childAt).stopMovieBecauseSoundStarted(mid);
                } else if (childAt instanceof TWXScrollableView) {
                    ((TWXScrollableView) childAt).stopMovieBecauseSoundStarted(mid);
                } else if (childAt instanceof TWXScrollableHorizontalView) {
                    ((TWXScrollableHorizontalView) childAt).stopMovieBecauseSoundStarted(mid);
                } else if (childAt instanceof TWXScrollableZoomView) {
                    ((TWXScrollableZoomView) childAt).stopMovieBecauseSoundStarted(mid);
                }
            }
        }
    }

    /**
     * Each child's resources are released while the children are still reachable, and only then
     * are all children removed. TWXPageImageView children are skipped rather than released. Each
     * child takes only the first branch whose type matches, so the order of these checks matters.
     */
    public void cleanUp() {
        for (int i = 0; i < this.getChildCount(); i++) {
            View childAt = this.getChildAt(i);
            if(childAt == null || childAt instanceof TWXPageImageView)
                continue;
            if(childAt instanceof TWXMovieArea) {
                ((TWXMovieArea) childAt).stopMovie();
            } else if(childAt instanceof TWXMultistateViewFlipper) {
                ((TWXMultistateViewFlipper) childAt).cleanUp();
            } else if(childAt instanceof TWXUIImageSequence) {
                ((TWXUIImageSequence) childAt).imageSequenceView.cleanUp();
            } else if(childAt instanceof TWXScrollableView) {
                ((TWXScrollableView) childAt).cleanUp();
            } else if(childAt instanceof TWXScrollableHorizontalView) {
                ((TWXScrollableHorizontalView) childAt).cleanUp();
            } else if(childAt instanceof TWXScrollableZoomView) {
                ((TWXScrollableZoomView) childAt).cleanUp();
            } else if(childAt instanceof ImageView) {
                ((ImageView) childAt).setImageBitmap(null);
            } else if(childAt instanceof TWXUIPdfView) {
                // The drawing cache is dropped before the PDF view's own clear.
                childAt.destroyDrawingCache();
                ((TWXUIPdfView) childAt).clear();
            } else if(childAt instanceof FrameLayout) {
                // Searches exactly four levels down (FrameLayout, FrameLayout, LinearLayout,
                // FrameLayout) for TWXUIWebview instances to unload. A webview nested in any other
                // way is not unloaded here.
                FrameLayout rl = (FrameLayout) childAt;
                for (int j = 0; j < rl.getChildCount(); j++) {
                    View child = rl.getChildAt(j);
                    if (child instanceof FrameLayout) {
                        FrameLayout fl = (FrameLayout) child;
                        for (int k = 0; k < fl.getChildCount(); k++) {
                            View child2 = fl.getChildAt(k);
                            if(child2 instanceof LinearLayout) {
                                LinearLayout ll = (LinearLayout) child2;
                                for (int l = 0; l < ll.getChildCount(); l++) {
                                    View child3 = ll.getChildAt(l);
                                    if(child3 instanceof FrameLayout) {
                                        FrameLayout fl2 = (FrameLayout) child3;
                                        for (int m = 0; m < fl2.getChildCount(); m++) {
                                            View child4 = fl2.getChildAt(m);
                                            if(child4 instanceof TWXUIWebview) {
                                                TWXUIWebview wv = (TWXUIWebview) child4;
                                                wv.unloadWebview();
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
        // Removes all children, including the placeholder stubs, which have no branch above.
        this.removeAllViews();

        // Cleared last so the next render rebuilds the whole overlay from the page model.
        this.contentLoaded = false;
    }
}

package com.allalin.twixlreader.views.detail.article.uibase.multistate;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.views.base.TWXProgressHUD;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.TWXDetailScrollView;
import com.allalin.twixlreader.views.detail.article.bitmap.TWXDrawableLoadImageMultistateWorkerTask;
import com.allalin.twixlreader.views.detail.article.bitmap.TWXDrawableLoadPdfToImageMultistateWorkerTask;
import com.allalin.twixlreader.views.detail.article.model.TWXAction;
import com.allalin.twixlreader.views.detail.article.model.TWXButton;
import com.allalin.twixlreader.views.detail.article.model.TWXMovie;
import com.allalin.twixlreader.views.detail.article.model.TWXMultistate;
import com.allalin.twixlreader.views.detail.article.model.TWXSound;
import com.allalin.twixlreader.views.detail.article.model.TWXState;
import com.allalin.twixlreader.views.detail.article.model.TWXWebviewer;
import com.allalin.twixlreader.views.detail.article.uibase.TWXCloseableUIView;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUIButton;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUISound;
import com.allalin.twixlreader.views.detail.article.uibase.articlescroll.TWXPageInteractiveContent;
import com.allalin.twixlreader.views.detail.article.uibase.longpage.TWXLongpageInteractiveContainer;
import com.allalin.twixlreader.views.detail.article.uibase.longpage.TWXLongpageScrollview;
import com.allalin.twixlreader.views.detail.article.uibase.movie.TWXMovieArea;
import com.allalin.twixlreader.views.detail.article.uibase.pdf.TWXUIPdfView;
import com.allalin.twixlreader.views.detail.article.uibase.webview.TWXUIWebview;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;
import com.allalin.twixlreader.views.detail.article.util.TWXUtil;

import java.io.File;
import java.util.Locale;

/**
 * Most methods dereference ms, vf and twxDetailPageArticle, which stay null until attendMultistate
 * runs, so the flipper is usable only after that call.
 */
public class TWXMultistateViewFlipper extends ViewFlipper {

    /**
     * Joined with the multistate id to tag the fullscreen close view, e.g. id 12 gives
     * "multistateCloseButton12", so goToNormaleModeMultistate can find and remove that view again.
     */
    public static String CLOSE_BUTTON_TAG_PREFIX = "multistateCloseButton";

    /**
     * Height of the dot indicator bar in pixels, set in attendMultistate to 36 times the screen
     * density, e.g. 72 at density 2.
     */
    private int indicatorBarHeight;

    /**
     * Posts the autoplay step. stopAutoPlay, cleanUp and both fullscreen switches remove the
     * callback here, so a queued advance does not fire afterwards.
     */
    private Handler refresh;
    private TWXMultistate ms;
    private Context context;
    private TWXDetailPageArticle twxDetailPageArticle;

    /**
     * Records that runAutoPlay was requested, so postExecute("start") can resume autoplay once the
     * first image has loaded; stopAutoPlay clears it.
     */
    private boolean autoplayTriggered;
    /**
     * Gate for all slide moves. It is cleared at the start of each move and during fullscreen
     * loads, and set again in postExecute or when the animation timer finishes. A move requested
     * while it is false is dropped, not queued.
     */
    private boolean moveAllowed;
    /**
     * Becomes true when postExecute receives "start" for the first state's image; autoplay is
     * never scheduled before that.
     */
    private boolean preloadingFinished;
    /**
     * Copied from the model's user-interaction flag at attach time; when false, onFling ignores
     * swipes.
     */
    private boolean swipeAllowed;
    
    /**
     * Autoplay step created at the end of attendMultistate; each run advances one slide.
     */
    private Runnable runnable;
    /**
     * Page size in pixels, captured at attach and used as the flipper size in fullscreen.
     */
    private int width;
    private int height;
    private GestureDetector mDetector;
    private GestureDetector.SimpleOnGestureListener mListener;
    private ScrollView scrollview;
    /**
     * Y of the last down event, compared in onTouchEvent to detect a vertical drag.
     */
    private float startTouchY;
    /**
     * Four times the system touch slop, so the scroll view only takes the gesture back after a
     * clearly vertical drag.
     */
    private int mTouchSlop;
    /**
     * Parent layout that receives the flipper, its indicator bar and the fullscreen close view.
     */
    private RelativeLayout interactiveContainer;
    /**
     * Points to this same flipper; set in attendMultistate and null before it.
     */
    private TWXMultistateViewFlipper vf;
    
	{
        // The instance initializer runs before either constructor body, so mListener already
        // exists when the constructors hand it to the GestureDetector.
        refresh = new Handler();

        mListener = new GestureDetector.SimpleOnGestureListener ()
        {
        	@Override
        	public boolean onDown(MotionEvent e)
        	{
                // Returning false for the down event, when the page is not in multistate
                // fullscreen and interaction is off, makes the detector report the down as
                // unhandled, so this view gets no more events of that gesture. Otherwise the view
                // pager is told not to intercept, so horizontal swipes flip states instead of
                // turning pages.
                if (twxDetailPageArticle != null)
                {
                    if (!twxDetailPageArticle.isMultistateFullscreen && !ms.isUserInteractionAllowed()) {
                        return false;
                    }
                    TWXDetailScrollView tdsv = (TWXDetailScrollView) twxDetailPageArticle.getActivity().findViewById(R.id.my_viewpager);
                    if (tdsv != null) {
                        tdsv.requestDisallowInterceptTouchEvent(true);
                    }
                }
                startTouchY = e.getY();
        		return true;
        	}
        	
            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
            	// Does anything only when the model allows fullscreen; the multistatefullscreen
            	// tag decides whether this double tap enters or leaves fullscreen.
            	if (ms.isShowFullscreen())
				{
					ScrollView scrollview = twxDetailPageArticle.getScrollView();
					final int currentIndex = (Integer) vf.getTag(R.id.currentslide);
	            	final int currentView = (Integer)vf.getTag(R.id.currentview);
	    			final ImageView ivzero = (ImageView)vf.findViewById(R.id.zero);
	            	final ImageView ivone = (ImageView)vf.findViewById(R.id.one);
	            	final ImageView ivtwo = (ImageView)vf.findViewById(R.id.two);
					RelativeLayout.LayoutParams lpvf;
					
					if ((Boolean)vf.getTag(R.id.multistatefullscreen)) {
						goToNormaleModeMultistate(interactiveContainer, ivzero, ivone, ivtwo, currentIndex, currentView);
					} else {
			        	// Moves and the autoplay timer stop while the full-size image loads.
			        	// postExecute with "goFullOrNormal" skips the flip but unlocks moves,
			        	// dismisses the loading message and may restart autoplay.
			        	moveAllowed = false;
						refresh.removeCallbacks(runnable);
						TWXProgressHUD.showMessage(translate(R.string.loading), context);
	
						
				        // On a long page the flipper must sit at the current scroll position, so
				        // its top margin is the long page's scroll Y; on other pages it stays 0.
				        int topOffset = 0;
						if (scrollview instanceof TWXLongpageScrollview) {
							TWXLongpageScrollview lpscrollview = (TWXLongpageScrollview) scrollview;
							topOffset += lpscrollview.getScrollY();
						}
						
						vf.setTag(R.id.multistatefullscreen, true);
						twxDetailPageArticle.isMultistateFullscreen = true;
						twxDetailPageArticle.currentFullscreenVF = vf;
						
						final TWXState current_state = ms.getStates().get(currentIndex);
						
						double screenwidth = twxDetailPageArticle.width;
						double screenheight = twxDetailPageArticle.height;
						
				        // Fits the box to the screen and keeps its aspect. With a 1080x1920
				        // screen, a 400x300 box and page scale 2: scalex is 1080/800 = 1.35,
				        // scaley is 1920/600 = 3.2 and scale is 1.35. The loader then gets fullw
				        // 540 and fullh 405 as target size.
				        double scalex = screenwidth / (ms.getW() * twxDetailPageArticle.scale);
				        double scaley = screenheight / (ms.getH() * twxDetailPageArticle.scale);
				        double scale = Math.min(scalex, scaley);
				        
				        double fullw = ms.getW() * scale;
				        double fullh = ms.getH() * scale;
						
						// All three image views span the whole screen and use FIT_CENTER, so the
						// loaded image is letterboxed on the fullscreen background color.
						RelativeLayout.LayoutParams fullivlp = new RelativeLayout.LayoutParams((int)screenwidth, (int)screenheight);
						ivzero.setScaleType(ImageView.ScaleType.FIT_CENTER);
						ivzero.setLayoutParams(fullivlp);
						ivone.setScaleType(ImageView.ScaleType.FIT_CENTER);
						ivone.setLayoutParams(fullivlp);
						ivtwo.setScaleType(ImageView.ScaleType.FIT_CENTER);
						ivtwo.setLayoutParams(fullivlp);
						
						// Only the visible view receives the full-resolution version (getFull) of
						// the current state; PDF paths go through the PDF-to-image task.
						if (currentView == 0) {
							if (current_state.getFull().endsWith(".pdf")) {
								TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, ivzero, 0, fullw, fullh, true, vf, "goFullOrNormal");
								task.execute(new String[] { current_state.getFull() });
							} else {
								TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, ivzero, 0, fullw, fullh, true, vf, "goFullOrNormal");
								task.execute(new String[] { current_state.getFull() });
							}
						} else if (currentView == 1) {
							if (current_state.getFull().endsWith(".pdf")) {
								TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, ivone, 0, fullw, fullh, true, vf, "goFullOrNormal");
								task.execute(new String[] { current_state.getFull() });
							} else {
								TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, ivone, 0, fullw, fullh, true, vf, "goFullOrNormal");
								task.execute(new String[] { current_state.getFull() });
							}
						} else {
							if (current_state.getFull().endsWith(".pdf")) {
								TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, ivtwo, 0, fullw, fullh, true, vf, "goFullOrNormal");
								task.execute(new String[] { current_state.getFull() });
							} else {
								TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, ivtwo, 0, fullw, fullh, true, vf, "goFullOrNormal");
								task.execute(new String[] { current_state.getFull() });
							}
						}
						
						// Rotation stays locked during fullscreen; goToNormaleModeMultistate
						// resets the orientation sensor.
						TWXUtil.lockRotation(twxDetailPageArticle);
						
						// width and height are the page size captured at attach, so the flipper
						// covers the screen, shifted down by topOffset.
						lpvf = new RelativeLayout.LayoutParams(width, height);
						lpvf.setMargins(0, topOffset, 0, 0);
						vf.setLayoutParams(lpvf);
						
						vf.setBackgroundColor(TWXUtil.getColorFromStringWithOpacity(ms.getFullScreenBackgroundColor(), 1.0));
						
						// Brought to front so it covers sibling elements; the close view added
						// below lies above it.
						interactiveContainer.bringChildToFront(vf);
						
						// Full-screen close overlay tagged with the prefix and multistate id. A
						// click returns to normal mode using the slide index and view index
						// captured at this double tap.
						TWXCloseableUIView close_button = new TWXCloseableUIView(twxDetailPageArticle, 0, 0, (int)twxDetailPageArticle.width, (int)twxDetailPageArticle.height, topOffset);
						close_button.setTag(CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));
						close_button.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								goToNormaleModeMultistate(interactiveContainer, ivzero, ivone, ivtwo, currentIndex, currentView);
							}
						});
						interactiveContainer.addView(close_button);
						
						if (ms.isShowScrollViewIndicator()) {
							// Found by the "multistate"+id tag from showMultistateIndicatorBar and
							// moved to the bottom of the screen. With height 1920, bar 72 and
							// topOffset 500, the top margin is 1848 + 500 = 2348.
							RelativeLayout multistate_inner_indicator = (RelativeLayout) interactiveContainer.findViewWithTag("multistate" + vf.getId());
							RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(width, indicatorBarHeight);
					        lpindicator.setMargins(0, (height * 0) + (height - indicatorBarHeight) + topOffset, 0, 0);
							multistate_inner_indicator.setLayoutParams(lpindicator);
							interactiveContainer.bringChildToFront(multistate_inner_indicator);
						}
					}
				}
            	return true;
            }
        	
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
            	// Swipes are ignored while a move is pending or when interaction is disallowed;
            	// returning true still consumes the fling.
            	if (!swipeAllowed || !moveAllowed) {
            		return true;
            	}
            	
                 float distanceX = e2.getX() - e1.getX();
                 float swipeVerticalDistance = e2.getY() - e1.getY();
                
                 // Counts as horizontal unless the vertical travel is strictly larger, e.g. dx -80
                 // with dy 40 is horizontal; a vertical fling does nothing here.
                 boolean swipeVertical = Math.abs(distanceX) < Math.abs(swipeVerticalDistance);
                 if (!swipeVertical) {
                	 doHorizontalMove(distanceX);
                 }
                return true;
            }
        	
        	@Override
        	public boolean onSingleTapConfirmed(MotionEvent e)
        	{
        		// Converts the tap from flipper coordinates to page coordinates by adding the page
        		// offset and the scaled box origin, e.g. offsetX 0, tap x 20, box X 100 at scale
        		// 1.5 give 170. The page then decides what was hit.
        		Double scale = twxDetailPageArticle.scale;
                twxDetailPageArticle.tapCheck(twxDetailPageArticle.offsetX + e.getX() + ms.getX()*scale, twxDetailPageArticle.offsetY + e.getY() + ms.getY()*scale);
                
                return true;
        	}
        };
    }

    public TWXMultistateViewFlipper(Context context)
	{
		// The context is kept for later view creation and translations; the detector is wired to
		// the listener built in the initializer.
		super(context);
		this.context = context;
		mDetector = new GestureDetector(context, mListener);
	}

    public TWXMultistateViewFlipper(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        this.context = context;
        mDetector = new GestureDetector(context, mListener);
	}

    /**
     * Binds this flipper to one multistate and must precede every other call. It fills the fields
     * and writes the currentslide, currentview, multistatefullscreen and multistate tags. It then
     * starts loading the initial state, sizes the three image views, places the flipper in the
     * container and adds the indicator and nested content.
     */
    @SuppressWarnings("ResourceType")
	public void attendMultistate(final TWXDetailPageArticle twxDetailPageArticle, final TWXMultistate ms, final RelativeLayout interactiveContainer)
	{
        this.ms = ms;
        this.interactiveContainer = interactiveContainer;
        this.width = (int)twxDetailPageArticle.width;
        this.height = (int)twxDetailPageArticle.height;

        this.twxDetailPageArticle = twxDetailPageArticle;
        this.vf = this;
        indicatorBarHeight = (int) (36 * twxDetailPageArticle.screenDensity);
        scrollview = twxDetailPageArticle.getScrollView();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 4;

        // The view id becomes the multistate id, which the indicator and close view tags are built
        // from.
        setId(ms.getId());
        if (TWXReaderSettings.showInteractiveElements(context))
        {
            // Translucent yellow marks the box when the settings ask to show interactive elements.
            setBackgroundColor(Color.argb(125, 255, 255, 0));
        }

        swipeAllowed = ms.isUserInteractionAllowed();
        // Moves stay locked until the first image has loaded and postExecute("start") runs.
        moveAllowed = false;
        autoplayTriggered = false;
        preloadingFinished = false;
        setTag(R.id.multistateactivity, context);

        // The initial slide is matched by name, ignoring case. Without a match it stays 0; with
        // several matches the last one wins, because the loop does not stop early.
        int initialSlideIndex = 0;
        for (int i = 0; i < ms.getStates().size(); ++i)
        {
            TWXState s = ms.getStates().get(i);
            String initialms = ms.getInitialSlide();
            if (s.getName().equalsIgnoreCase(initialms))
            {
                initialSlideIndex = i;
            }
        }

        setTag(R.id.currentslide, initialSlideIndex);

        final ImageView ivzero = (ImageView) findViewById(R.id.zero);
        final ImageView ivone = (ImageView) findViewById(R.id.one);
        final ImageView ivtwo = (ImageView) findViewById(R.id.two);

        // Box origin in pixels is rounded up and clamped at 0, e.g. scale 1.5 and X 10.3 give
        // ceil(15.45) = 16. Size is rounded to nearest, e.g. 1.5 × 333 = 499.5 gives 500.
        double x = (int) Math.max(0, Math.ceil(twxDetailPageArticle.scale * ms.getX()));
        double y = (int) Math.max(0, Math.ceil(twxDetailPageArticle.scale * ms.getY()));
        double w = (int) Math.round(twxDetailPageArticle.scale * ms.getW());
        double h = (int) Math.round(twxDetailPageArticle.scale * ms.getH());

        final TWXState current_state = ms.getStates().get((Integer) this.getTag(R.id.currentslide));

        // Slide 0 loads into child 0 and any other initial slide into child 1. PDF states get the
        // scaled box size as target, image states the model size. The image view's tag is set to
        // the loaded path, which nested content and tap handling match against the states.
        if (initialSlideIndex == 0) {
            if (current_state.getFile().endsWith(".pdf")) {
                TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, ivzero, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, this, "start");
                task.execute(new String[]{current_state.getFile()});
            } else {
                TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, ivzero, 0, ms.getW(), ms.getH(), true, this, "start");
                task.execute(new String[]{current_state.getFile()});
            }

            ivzero.setTag(current_state.getFile());
            this.setTag(R.id.currentview, 0);
            setDisplayedChild(0);
        } else {
            if (current_state.getFile().endsWith(".pdf")) {
                TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, ivone, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, this, "start");
                task.execute(new String[]{current_state.getFile()});
            } else {
                TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, ivone, 0, ms.getW(), ms.getH(), true, this, "start");
                task.execute(new String[]{current_state.getFile()});
            }
            ivone.setTag(current_state.getFile());
            setDisplayedChild(1);
            this.setTag(R.id.currentview, 1);
        }

        RelativeLayout.LayoutParams ivslp = new RelativeLayout.LayoutParams((int) w, (int) h);

        ivzero.setLayoutParams(ivslp);
        ivone.setLayoutParams(ivslp);
        ivtwo.setLayoutParams(ivslp);

        // Starts in normal mode; the double tap handler and goToNormaleModeMultistate read and
        // flip this tag.
        setTag(R.id.multistatefullscreen, false);

        boolean defaultPage = false;

        // Containers tagged "default" or "longpage" count as a default page for getRelativeParam
        // and the indicator layout. The container must carry a tag, since getTag() is
        // dereferenced.
        if (interactiveContainer.getTag().equals("default") || interactiveContainer.getTag().equals("longpage")) {
            defaultPage = true;
        }

        RelativeLayout.LayoutParams lpvf = twxDetailPageArticle.getRelativeParam((int) x, (int) y, (int) w, (int) h, defaultPage);

        setTag(R.id.multistate, ms);
        setLayoutParams(lpvf);
        // The flipper is added before the indicator, so the indicator added next draws above it.
        interactiveContainer.addView(this);

        // indicator bar
        if (ms.isShowScrollViewIndicator()) {
            RelativeLayout multistate_inner_indicator = new RelativeLayout(context);
            RelativeLayout.LayoutParams lpindicator = showMultistateIndicatorBar((int) twxDetailPageArticle.height, initialSlideIndex, multistate_inner_indicator, defaultPage);
            interactiveContainer.addView(multistate_inner_indicator, lpindicator);
        }

        // Builds movies, web viewers and buttons for the initial state right away, even before its
        // image has finished loading.
        checkForNestedContent();

        // Each timer step calls nextMultistateState with firstrun true, so it advances the index
        // and wraps only when the model loops.
        runnable = new Runnable() {
            public void run() {
                nextMultistateState(null, true, true, true);
            }
        };
	}

    /**
     * Nested autoplay of the current state runs only on the first call after attach or
     * stopAutoPlay. If the model autoplays and the first image is ready, the next step is posted
     * after delay + interval ms, e.g. 1000 + 3000 = 4000. If loading is not done, nothing is
     * scheduled, but autoplayTriggered makes postExecute("start") call this again.
     */
    public void runAutoPlay() {
        if (!this.autoplayTriggered) {
            runNestedAutoplay();
        }

        this.autoplayTriggered = true;
        if (ms.isAutoPlay() && moveAllowed && preloadingFinished) {
			refresh.postDelayed(runnable, ms.getDelay() + ms.getInterval());
        } else if (preloadingFinished) {
            this.moveAllowed = true;
        }
    }

    /**
     * Locks moves and cancels the pending step; the next runAutoPlay starts nested autoplay again
     * because the trigger flag is cleared.
     */
    public void stopAutoPlay() {
        this.moveAllowed = false;
        this.autoplayTriggered = false;
        refresh.removeCallbacks(runnable);
    }
    
    /**
     * Fills the given layout with one oval dot per state, the initial one in the active color, and
     * returns layout params that place the bar across the bottom of the box. The "multistate"+id
     * tag lets moveMultistateIndicator and the fullscreen switches find the bar again.
     */
    private RelativeLayout.LayoutParams showMultistateIndicatorBar(int height, int initialslide, RelativeLayout multistate_inner_indicator, boolean defaultPage) {
    	double opacity = ms.getScrollViewIndicatorOpacity();
    	String activecolor = ms.getScrollViewIndicatorActiveColor();
    	String inactivecolor = ms.getScrollViewIndicatorInactiveColor();
    	String backgroundcolor = ms.getScrollViewIndicatorBackgroundColor();
    	// Dot diameter is 7 × density, e.g. 14 px at density 2.
    	int dimensions = (int) (7 * twxDetailPageArticle.screenDensity);

        multistate_inner_indicator.setBackgroundColor(TWXUtil.getColorFromStringWithOpacity(backgroundcolor, opacity));
        multistate_inner_indicator.setGravity(Gravity.CENTER_HORIZONTAL);
        multistate_inner_indicator.setTag("multistate" + getId());
        
        int x = (int) Math.max(0, Math.ceil(twxDetailPageArticle.scale * ms.getX()));
        int y = (int) Math.max(0, Math.ceil(twxDetailPageArticle.scale * ms.getY()));
        int w = (int)Math.round(twxDetailPageArticle.scale * ms.getW());
        int h = (int)Math.round(twxDetailPageArticle.scale * ms.getH());
        
        RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w , indicatorBarHeight);
        // The bar sits inside the bottom of the box: with y 100, h 500 and bar 72 the top margin
        // is 528.
        lpindicator.setMargins(x, y + h - indicatorBarHeight, 0, 0);

        for (int i = 0; i < ms.getStates().size(); ++i) {
            ImageView dotiv = new ImageView(context);
            dotiv.setLayerType(View.LAYER_TYPE_NONE, null);

            ShapeDrawable sd1 = new ShapeDrawable(new OvalShape());
            if (i == initialslide) {
            	sd1.getPaint().setColor(TWXUtil.getColorFromStringWithOpacity(activecolor, 1.0));
            } else {
            	sd1.getPaint().setColor(TWXUtil.getColorFromStringWithOpacity(inactivecolor, 1.0));
            }
            
            sd1.setIntrinsicHeight(dimensions);
            sd1.setIntrinsicWidth(dimensions);
            
            dotiv.setImageDrawable(sd1);

            RelativeLayout.LayoutParams lpiv = new RelativeLayout.LayoutParams(dimensions, dimensions);
            // Dots are spaced two diameters apart from the left and centered vertically: at
            // density 2, dot i starts 28 × i px from the left and 36 − 7 = 29 px from the top.
            // Children are added in state order, which moveMultistateIndicator relies on to map a
            // state index to a dot.
            lpiv.setMargins(dimensions * 2 * i, indicatorBarHeight/2 - dimensions/2, 5, 5);

            multistate_inner_indicator.addView(dotiv, lpiv);
        }
        
        return lpindicator;
    }
    
    /**
     * Builds the in or out animation for a transition style, compared ignoring case. Width is the
     * screen width in fullscreen and the scaled box width otherwise; it serves as push distance
     * and flip pivot. fromLeftToRight is true for previous moves, so a push slides the new view in
     * from the left.
     */
    public Animation getAnimation(String transition_style, boolean in, boolean fromLeftToRight, boolean fullscreen) {
    	Animation animation;
    	int width;
    	
        if (fullscreen) {
            width = (int)twxDetailPageArticle.width;
        } else {
            width = (int)(twxDetailPageArticle.scale * ms.getW());
        }

        if (transition_style.toLowerCase(Locale.ENGLISH).equals("crossfade")) {
        	if (in) {
				animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setInterpolator(new AccelerateInterpolator());
        	} else {
				animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setInterpolator(new AccelerateInterpolator());
        	}
        } else if (transition_style.toLowerCase(Locale.ENGLISH).equals("curl")) {
        	// curl is shown as a flip
        	animation = getAnimation("flip", in, fromLeftToRight, fullscreen);
        } else if (transition_style.toLowerCase(Locale.ENGLISH).equals("flip")) {
        	// A flip squeezes the outgoing view horizontally to zero around the box center. The
        	// incoming view grows from zero after a start offset of half the duration, so the two
        	// halves run one after the other.
        	if (in) {
        		animation = new ScaleAnimation(0f, 1f, 1f, 1f, width / 2, 1f);
        		animation.setStartOffset((int)(ms.getTransitionDuration()) / 2);
        	} else {
        		animation = new ScaleAnimation(1f, 0f, 1f, 1f, width / 2, 1f);
        	}
        } else if (transition_style.toLowerCase(Locale.ENGLISH).equals("push")) {
			if (in) {
				if (fromLeftToRight) {
					animation = new TranslateAnimation(-width, 0f, 0f, 0f);
				} else {
					animation = new TranslateAnimation(width, 0f, 0f, 0f);
				}
			} else {
				if (fromLeftToRight) {
					animation = new TranslateAnimation(0f, width, 0f, 0f);
				} else {
					animation = new TranslateAnimation(0f, -width, 0f, 0f);
				}
			}
        } else if (transition_style.toLowerCase(Locale.ENGLISH).equals("none")) {
    		// "none" and unknown styles get an identity alpha animation. Only "none" also gets
    		// duration 0 below, so an unknown style still takes the full transition time.
    		animation = new AlphaAnimation(1.0f, 1.0f);
        } else {
			animation = new AlphaAnimation(1.0f, 1.0f);
		}

		// With a 600 ms transition: flip halves run 300 ms each (the in half starts at 300),
		// crossfade out runs 600 and crossfade in 300, push runs 600, and none runs 0.
		if (transition_style.toLowerCase(Locale.ENGLISH).equals("flip")) {
			animation.setDuration((int)ms.getTransitionDuration() / 2);
		} else {
			animation.setDuration((int) ms.getTransitionDuration());
		}
		
		if (transition_style.toLowerCase(Locale.ENGLISH).equals("crossfade")) {
			if (in) {
				animation.setDuration((int) ms.getTransitionDuration() / 2);
			}
		}
		
		if (transition_style.toLowerCase(Locale.ENGLISH).equals("none")) {
			animation.setDuration(0);
		}
        return animation;
    }
    
    /**
     * Reacts to the type string the caller handed to the loader task. "start" completes the first
     * load and unlocks moves. "next" and "goto" flip forward and "previous" flips back, with
     * animations built for the current fullscreen state. Other types such as "goFullOrNormal" skip
     * the flip. Every non-start type then unlocks moves, dismisses the loading message and, with
     * autoplay on, reschedules the timer.
     */
    public void postExecute(String type) {
    	if (type.equals("start")) {
    		preloadingFinished = true;
    		moveAllowed = true;
            // Resumes autoplay that was requested before the first image was ready.
            if (autoplayTriggered) {
                this.runAutoPlay();
            }
    	} else {
    		if (type.equals("next") || type.equals("goto")) {
    			setInAnimation(this.getAnimation(ms.getTransitionStyle(), true, false, (Boolean)this.getTag(R.id.multistatefullscreen)));
				setOutAnimation(this.getAnimation(ms.getTransitionStyle(), false, false, (Boolean)this.getTag(R.id.multistatefullscreen)));

				// The flip direction must match the rotation of currentview chosen in
				// nextMultistateState or gotoMultistateState, so that the freshly loaded view
				// becomes the displayed child.
				showNext();

	            // disables user interaction until the animation is finished
	            if (!ms.getTransitionStyle().equals("none")) {
	            	disableViewflipperOnAnimation();
	            } else {
					// With the "none" style, nested content of the new view is built and its
					// autoplay started right away; otherwise the timer in
					// disableViewflipperOnAnimation does it when the animation ends.
					checkForNestedContent();
					runNestedAutoplay();
	            }
	            
	            if (ms.isShowScrollViewIndicator()) {
	            	moveMultistateIndicator((Integer)this.getTag(R.id.currentslide));
	            }
    		} else if (type.equals("previous")) {
    			setInAnimation(this.getAnimation(ms.getTransitionStyle(), true, true, (Boolean)this.getTag(R.id.multistatefullscreen)));
				setOutAnimation(this.getAnimation(ms.getTransitionStyle(), false, true, (Boolean)this.getTag(R.id.multistatefullscreen)));

				showPrevious();

				if (!ms.getTransitionStyle().equals("none")) {
					disableViewflipperOnAnimation();
				} else {
					checkForNestedContent();
					runNestedAutoplay();
				}
				
				if (ms.isShowScrollViewIndicator()) {
	            	moveMultistateIndicator((Integer)this.getTag(R.id.currentslide));
	            }
    		}

	        moveAllowed = true;
	        TWXProgressHUD.dismiss();

	        if (this.ms.isAutoPlay()) {
	            boolean restartHandler = true;

	            // last slide and no loop?
	            if (Integer.parseInt(this.getTag(R.id.currentslide).toString()) == this.ms.getStates().size() - 1 && !this.ms.isLoop()) {
	            	restartHandler = false;
	            }

	            if (restartHandler)
	            {
					refresh.postDelayed(runnable, (long)(ms.getInterval() + ms.getTransitionDuration()));
	            }
	        }
    	}
    }

    /**
     * Tears down the nested content of the view named by the currentview tag, so callers run it
     * before changing that tag. Movies of the state whose file or full path equals the image
     * view's tag are stopped first; then every child of that view's interactive layout is removed.
     */
    private void clearNestedInteractivities() {
        RelativeLayout rl = null;
        String state = null;
        int currentView = (Integer)this.getTag(R.id.currentview);
        if (currentView == 0) {
            rl = (RelativeLayout) this.findViewById(R.id.llzerointeractive);
            state = (String)this.findViewById(R.id.zero).getTag();
        } else if (currentView == 1) {
            rl = (RelativeLayout) this.findViewById(R.id.lloneinteractive);
            state = (String)this.findViewById(R.id.one).getTag();
        } else {
            rl = (RelativeLayout) this.findViewById(R.id.lltwointeractive);
            state = (String)this.findViewById(R.id.two).getTag();
        }

        int multistatesize = ms.getStates().size();
        for (int i = 0; i < multistatesize; ++i) {
            TWXState s = ms.getStates().get(i);
            if (s.getFile().equals(state) || s.getFull().equals(state)) {
                for (int j = 0; j < s.getMovies().size(); ++j) {
                    TWXMovie m = s.getMovies().get(j);
                    TWXMovieArea movieArea = (TWXMovieArea)rl.findViewWithTag("movie" + m.getId());
                    if (movieArea != null) {
                        movieArea.stopMovie();
                    }
                }
            }
        }

        rl.removeAllViews();
    }

    /**
     * Builds the nested elements of the state shown in the current view into that view's
     * interactive layout. The state is found by matching the image view's tag against each state's
     * file and full paths. Movies are tagged "movie"+id for later lookup, and web viewers and
     * buttons are placed at their coordinates times the page scale. Does nothing while the
     * multistate tag is unset, and a second call without clearNestedInteractivities adds a second
     * copy.
     */
    public void checkForNestedContent() {
        int currentView = (Integer)this.getTag(R.id.currentview);
        TWXMultistate ms = (TWXMultistate)this.getTag(R.id.multistate);
        String state = null;

        if (currentView == 0) {
            state = (String)this.findViewById(R.id.zero).getTag();
        } else if (currentView == 2) {
            state = (String)this.findViewById(R.id.two).getTag();
        } else {
            state = (String)this.findViewById(R.id.one).getTag();
        }

        if (ms != null) {
            int multistatesize = ms.getStates().size();
            for (int i = 0; i < multistatesize; ++i) {
                TWXState s = ms.getStates().get(i);
                if (s.getFile().equals(state) || s.getFull().equals(state)) {
                    RelativeLayout rl = null;

                    if (currentView == 0) {
                        rl = (RelativeLayout) this.findViewById(R.id.llzerointeractive);
                    } else if (currentView == 1) {
                        rl = (RelativeLayout) this.findViewById(R.id.lloneinteractive);
                    } else {
                        rl = (RelativeLayout) this.findViewById(R.id.lltwointeractive);
                    }

                    for (int j = 0; j < s.getMovies().size(); ++j) {
                        TWXMovie m = s.getMovies().get(j);
                        TWXMovieArea movieArea = new TWXMovieArea(this.getContext(), m, TWXMovieArea.MovieLayoutType.MULTISTATE, this.twxDetailPageArticle);
                        movieArea.setTag("movie" + m.getId());
                        rl.addView(movieArea);
                    }

                    for (int j = 0; j < s.getWebviewers().size(); ++j) {
                        TWXWebviewer w = s.getWebviewers().get(j);
                        int webviewerx = (int) Math.round(this.twxDetailPageArticle.scale * w.getX());
                        int webviewery = (int) Math.round(this.twxDetailPageArticle.scale * w.getY());
                        int webviewerw = (int) Math.round(this.twxDetailPageArticle.scale * w.getW());
                        int webviewerh = (int) Math.round(this.twxDetailPageArticle.scale * w.getH());

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
                        lp.setMargins(webviewerx, webviewery, 0, 0);

                        // A URL containing ".pdf" anywhere is shown as a PDF view, with its local
                        // path resolved against the content item folder; any other URL gets a web
                        // view.
                        if (w.getUrl().contains(".pdf")) {
                            File contentItemLocalFolder = new File(this.twxDetailPageArticle.getContentItemLocalFolder());
                            TWXUIPdfView pv = new TWXUIPdfView(this.getContext(), Uri.parse(TWXFile.getWebviewUrl(w.getUrl(), contentItemLocalFolder)).getPath(), "");
                            rl.addView(pv, lp);
                        } else {
                            TWXUIWebview webview = new TWXUIWebview(context, twxDetailPageArticle, w, rl, this.twxDetailPageArticle.mCustomViewContainer);
                            rl.addView(webview.getLayout(), lp);
                        }
                    }

                    for (int j = 0; j < s.getButtons().size(); ++j) {
                        TWXButton b = s.getButtons().get(j);

                        TWXUIButton btn = new TWXUIButton(this.context, b, this.twxDetailPageArticle);

                        // E.g. button X 20 at page scale 1.5 lands 30 px from the left of the
                        // layout.
                        int buttonx = (int) Math.round(this.twxDetailPageArticle.scale * b.getX());
                        int buttony = (int) Math.round(this.twxDetailPageArticle.scale * b.getY());

                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(b.getScaledW(twxDetailPageArticle.scale), b.getScaledH(twxDetailPageArticle.scale));
                        layoutParams.setMargins(buttonx, buttony, 0, 0);

                        rl.addView(btn, layoutParams);
                    }
                }
            }
        }
    }

    /**
     * Starts at most one autoplay item of the current state: the first movie flagged autoplay, or,
     * only if no movie started, the first sound flagged auto, played after its own delay. Movies
     * are looked up by tag in the whole host container, not only in the current view's layout.
     */
    private void runNestedAutoplay() {
        int currentView = (Integer)this.getTag(R.id.currentview);
        TWXMultistate ms = (TWXMultistate)this.getTag(R.id.multistate);
        String state = null;

        if (currentView == 0) {
            state = (String)this.findViewById(R.id.zero).getTag();
        } else if (currentView == 2) {
            state = (String)this.findViewById(R.id.two).getTag();
        } else {
            state = (String)this.findViewById(R.id.one).getTag();
        }

        if (ms != null) {
            int multistatesize = ms.getStates().size();
            for (int i = 0; i < multistatesize; ++i) {
                TWXState s = ms.getStates().get(i);
                if (s.getFile().equals(state) || s.getFull().equals(state)) {
                    boolean autoPlay = false;

                    for (int j = 0; j < s.getMovies().size(); ++j) {
                        if (!autoPlay) {
                            TWXMovie m = s.getMovies().get(j);
                            if (m.isAutoplay()) {
                                autoPlay = true;
                                TWXMovieArea movieArea = (TWXMovieArea)interactiveContainer.findViewWithTag("movie" + m.getId());
                                movieArea.startMovie(false);
                            }
                        }
                    }

                    for (int j = 0; j < s.getSounds().size(); ++j) {
                        if (!autoPlay) {
                            TWXSound sound = s.getSounds().get(j);
                            if (sound.isAuto()) {
                                autoPlay = true;
                                TWXUISound.createAudio(this.twxDetailPageArticle, sound, (int) sound.getDelay());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops every movie of the current state except the one whose id is mid, looking each up by
     * its "movie"+id tag in the host container.
     */
    public void stopMovieBecauseSoundStarted(int mid) {
        int currentView = (Integer)this.getTag(R.id.currentview);
        int multistatesize = this.ms.getStates().size();
        TWXMultistate ms = (TWXMultistate)this.getTag(R.id.multistate);
        String state = null;

        if (currentView == 0) {
            state = (String)this.findViewById(R.id.zero).getTag();
        } else if (currentView == 2) {
            state = (String)this.findViewById(R.id.two).getTag();
        } else {
            state = (String)this.findViewById(R.id.one).getTag();
        }

        for (int i = 0; i < multistatesize; ++i) {
            TWXState s = ms.getStates().get(i);
            if (s.getFile().equals(state) || s.getFull().equals(state)) {
                for (int j = 0; j < s.getMovies().size(); ++j) {
                    TWXMovie m = s.getMovies().get(j);
                    if (m.getId() != mid) {
                        TWXMovieArea movieArea = (TWXMovieArea)interactiveContainer.findViewWithTag("movie" + m.getId());
                        movieArea.stopMovie();
                    }
                }
            }
        }
    }

    /**
     * Jumps to the state named by the action, matched ignoring case, with the first match winning;
     * an unknown name falls back to state 0. Nested content of the outgoing view is cleared before
     * the view index advances 0 → 1 → 2 → 0. The target's normal file is then loaded with type
     * "goto", also in fullscreen. A call while a move is pending is ignored.
     */
    public void gotoMultistateState(TWXAction action) {
    	if (moveAllowed) {
    		moveAllowed = false;
            String mSlide = action.getSlide();
            int initialSlideIndex = 0;
            int currentView = (Integer)vf.getTag(R.id.currentview);

            for (int i = 0; i < ms.getStates().size(); ++i) {
                TWXState s = ms.getStates().get(i);
                if (s.getName().equalsIgnoreCase(mSlide)) {
                    initialSlideIndex = i;
                    break;
                }
            }

            clearNestedInteractivities();
            this.setTag(R.id.currentslide, initialSlideIndex);

			final ImageView iv;
            if (currentView == 0) {
                currentView = 1;
				iv = (ImageView)vf.findViewById(R.id.one);
            } else if (currentView == 1) {
                currentView = 2;
				iv = (ImageView)vf.findViewById(R.id.two);
            } else {
                currentView = 0;
				iv = (ImageView)vf.findViewById(R.id.zero);
            }

        	this.setTag(R.id.currentview, currentView);

			final TWXState newState = ms.getStates().get(initialSlideIndex);

            if (newState.getFile().endsWith(".pdf")) {
				TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, vf, "goto");
				task.execute(new String[] { newState.getFile() } );
			} else {
				TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getW(), ms.getH(), true, vf, "goto");
				task.execute(new String[] { newState.getFile() } );
			}
			// The tag is set as soon as the task starts; postExecute and the nested-content
			// methods read it to find the state.
			iv.setTag(newState.getFile());
    	}
    }
    
    /**
     * Steps one state back. At index 0 it wraps to the last state only when looping, and the
     * action's loop flag overrides the model's; without loop it just unlocks moves. The view index
     * turns the opposite way, 0 → 2 → 1 → 0, matching showPrevious in postExecute.
     */
    public void previousMultistateState(final TWXAction action, boolean fromTimer) {
		if (moveAllowed) {
			moveAllowed = false;

			boolean loop_multistate = false;
			if (action != null) {
				loop_multistate = action.isLoop();
			} else {
				loop_multistate = ms.isLoop();
			}
			int currentIndex = (Integer)vf.getTag(R.id.currentslide);

			if (currentIndex == 0 && !loop_multistate) {
				moveAllowed = true;
			} else {
				clearNestedInteractivities();
				int currentView = (Integer) vf.getTag(R.id.currentview);
				if (currentIndex == 0) {
					currentIndex = ms.getStates().size() - 1;
				} else {
					--currentIndex;
				}
				this.setTag(R.id.currentslide, currentIndex);

				final ImageView iv;
				if (currentView == 0) {
					currentView = 2;
					iv = (ImageView)vf.findViewById(R.id.two);
				} else if (currentView == 2) {
					currentView = 1;
					iv = (ImageView)vf.findViewById(R.id.one);
				} else {
					currentView = 0;
					iv = (ImageView)vf.findViewById(R.id.zero);
				}
				this.setTag(R.id.currentview, currentView);

				final TWXState current_state = ms.getStates().get(currentIndex);

				// In fullscreen the full-resolution path is loaded, otherwise the normal file; the
				// target size passed is the box size either way.
				if ((Boolean)vf.getTag(R.id.multistatefullscreen) && ms.isShowFullscreen()) {
					if (current_state.getFull().endsWith(".pdf")) {
						TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, vf, "previous");
						task.execute(new String[] { current_state.getFull() });
					} else {
						TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getW(), ms.getH(), true, vf, "previous");
						task.execute(new String[] { current_state.getFull() });
					}
					iv.setTag(current_state.getFull());
				} else {
					if (current_state.getFile().endsWith(".pdf")) {
						TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, vf, "previous");
						task.execute(new String[] { current_state.getFile() });
					} else {
						TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getW(), ms.getH(), true, vf, "previous");
						task.execute(new String[] { current_state.getFile() });
					}
					iv.setTag(current_state.getFile());
				}
			}
		}
    }

    /**
     * Steps one state forward, wrapping from the last state to 0 only when looping, e.g. with 4
     * states index 3 becomes 0. firstrun decides whether the index advances; when false, the same
     * state is reloaded into the next view. Moves stay locked until postExecute("next") runs.
     */
    public void nextMultistateState(final TWXAction action, boolean firstrun, final boolean fromTimer, boolean showAnimation) {
		if (moveAllowed) {
			moveAllowed = false;

			boolean loop_multistate = false;

			if (action != null) {
				loop_multistate = action.isLoop();
			} else {
				loop_multistate = ms.isLoop();
			}

			int currentIndex = (Integer) this.getTag(R.id.currentslide);

			// At the last state without loop, nothing loads and moves are unlocked again.
			if (ms.getStates().size() - 1 == currentIndex && !loop_multistate) {
				moveAllowed = true;
			} else {
				clearNestedInteractivities();
				int currentView = (Integer) this.getTag(R.id.currentview);

				if (firstrun) {
					if (currentIndex == ms.getStates().size() - 1) {
						currentIndex = 0;
					} else {
						++currentIndex;
					}
				}

				final ImageView iv;
				if (currentView == 0) {
					currentView = 1;
					iv = (ImageView) vf.findViewById(R.id.one);
				} else if (currentView == 1) {
					currentView = 2;
					iv = (ImageView) vf.findViewById(R.id.two);
				} else {
					currentView = 0;
					iv = (ImageView) vf.findViewById(R.id.zero);
				}
				this.setTag(R.id.currentview, currentView);
				this.setTag(R.id.currentslide, currentIndex);

				final TWXState current_state = ms.getStates().get(currentIndex);

				if ((Boolean) vf.getTag(R.id.multistatefullscreen) && ms.isShowFullscreen()) {
					if (current_state.getFull().endsWith(".pdf")) {
						TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, vf, "next");
						task.execute(new String[]{current_state.getFull()});
					} else {
						TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getW(), ms.getH(), true, vf, "next");
						task.execute(new String[]{current_state.getFull()});
					}
					iv.setTag(current_state.getFull());
				} else {
					if (current_state.getFile().endsWith(".pdf")) {
						TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, vf, "next");
						task.execute(new String[]{current_state.getFile()});
					} else {
						TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, iv, 0, ms.getW(), ms.getH(), true, vf, "next");
						task.execute(new String[]{current_state.getFile()});
					}
					iv.setTag(current_state.getFile());
				}
			}
		}
	}

    /**
     * Waits the transition duration plus 50 ms, e.g. 650 ms for a 600 ms transition, then rebuilds
     * nested content for the shown view and starts its autoplay items. Clearing before building
     * keeps a single copy. Moves unlock in onFinish only if the model allows user interaction. The
     * tick interval equals the duration, so onTick has nothing to do.
     */
    public void disableViewflipperOnAnimation() {
    	long tick = (long) ms.getTransitionDuration();
    	long finaltick = (long) ms.getTransitionDuration() + 50;

		CountDownTimer cdt = new CountDownTimer(finaltick, tick) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (ms.isUserInteractionAllowed())
                {
					moveAllowed = true;
				}
                clearNestedInteractivities();
                checkForNestedContent();
                runNestedAutoplay();
            }
        };

    	moveAllowed = false;
        cdt.start();
    }
    
    /**
     * Paints dot currentState in the active color and all other dots in the inactive color. The
     * bar is looked up by tag in the parent view; with no parent, no match or a failed lookup, it
     * returns without change.
     */
    public void moveMultistateIndicator(int currentState) {
        if (ms.isShowScrollViewIndicator()) {
            RelativeLayout rl = (RelativeLayout)this.getParent();
            RelativeLayout indicator;

            try {
                indicator = (RelativeLayout)rl.findViewWithTag("multistate" + this.getId());

                if (indicator == null) {
                    return;
                }
            } catch (Exception ex) {
                return;
            }

            ImageView ivbefore;
            for (int i = 0; i < indicator.getChildCount(); ++i) {
                ivbefore = (ImageView)indicator.getChildAt(i);
                ShapeDrawable dot = (ShapeDrawable)ivbefore.getDrawable();

                if (i == currentState) {
                    dot.getPaint().setColor(TWXUtil.getColorFromStringWithOpacity(ms.getScrollViewIndicatorActiveColor(), 1.0));
                    dot.invalidateSelf();
                } else {
                    dot.getPaint().setColor(TWXUtil.getColorFromStringWithOpacity(ms.getScrollViewIndicatorInactiveColor(), 1.0));
                    dot.invalidateSelf();
                }
            }
        }
    }
    
    /**
     * Leaves fullscreen: clears both fullscreen flags, stops moves and autoplay, and reloads the
     * normal file of the given state into the given view. It restores the box size with
     * CENTER_CROP, a transparent background and the indicator at the box bottom. It then resets
     * the orientation sensor and removes the close view; moves unlock again in
     * postExecute("goFullOrNormal").
     */
    public void goToNormaleModeMultistate(final RelativeLayout relativeLayoutRoot, final ImageView ivzero, final ImageView ivone, final ImageView ivtwo, int currentIndex, int currentView) {
    	RelativeLayout.LayoutParams lpvf;
    	
    	this.setTag(R.id.multistatefullscreen, false);
    	twxDetailPageArticle.isMultistateFullscreen = false;
    	
    	final TWXState current_state = ms.getStates().get(currentIndex);
    	int x, y, w, h;
    	
    	moveAllowed = false;
        refresh.removeCallbacks(runnable);
    	
    	if (currentView == 0) {
    		if (current_state.getFile().endsWith(".pdf")) {
				TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, ivzero, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, this, "goFullOrNormal");
				task.execute(new String[] { current_state.getFile() });
			} else {
				TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, ivzero, 0, ms.getW(), ms.getH(), true, this, "goFullOrNormal");
				task.execute(new String[] { current_state.getFile() });
			}
    	} else if (currentView == 1) {
    		if (current_state.getFile().endsWith(".pdf")) {
				TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, ivone, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, this, "goFullOrNormal");
				task.execute(new String[] { current_state.getFile() });
			} else {
				TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, ivone, 0, ms.getW(), ms.getH(), true, this, "goFullOrNormal");
				task.execute(new String[] { current_state.getFile() });
			}
    	} else {
    		if (current_state.getFile().endsWith(".pdf")) {
				TWXDrawableLoadPdfToImageMultistateWorkerTask task = new TWXDrawableLoadPdfToImageMultistateWorkerTask(twxDetailPageArticle, ivtwo, 0, ms.getScaledW(twxDetailPageArticle.scale), ms.getScaledH(twxDetailPageArticle.scale), true, this, "goFullOrNormal");
				task.execute(new String[] { current_state.getFile() });
			} else {
				TWXDrawableLoadImageMultistateWorkerTask task = new TWXDrawableLoadImageMultistateWorkerTask(twxDetailPageArticle, ivtwo, 0, ms.getW(), ms.getH(), true, this, "goFullOrNormal");
				task.execute(new String[] { current_state.getFile() });
			}
    	}

        // Origin is rounded up and clamped at 0, while width and height are truncated here, e.g.
        // 1.5 × 333 = 499.5 becomes 499.
        x = (int) Math.max(0, Math.ceil(twxDetailPageArticle.scale * ms.getX()));
        y = (int) Math.max(0, Math.ceil(twxDetailPageArticle.scale * ms.getY()));
        w = (int)(twxDetailPageArticle.scale * ms.getW());
        h = (int)(twxDetailPageArticle.scale * ms.getH());
    	
        RelativeLayout.LayoutParams ivslp = new RelativeLayout.LayoutParams(w, h);
        
        ivzero.setLayoutParams(ivslp);
		ivzero.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ivone.setLayoutParams(ivslp);
		ivone.setScaleType(ImageView.ScaleType.CENTER_CROP);
		ivtwo.setLayoutParams(ivslp);
		ivtwo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        lpvf = new RelativeLayout.LayoutParams(w, h);
        lpvf.setMargins(x, y, 0, 0);
        
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setLayoutParams(lpvf);
        
        if (ms.isShowScrollViewIndicator()) {
        	RelativeLayout multistate_inner_indicator = (RelativeLayout)relativeLayoutRoot.findViewWithTag("multistate" + this.getId());
        	RelativeLayout.LayoutParams lpindicator = new RelativeLayout.LayoutParams(w, indicatorBarHeight);
			lpindicator.setMargins(x, y + h - indicatorBarHeight, 0, 0);

			if (multistate_inner_indicator != null) {
				multistate_inner_indicator.setLayoutParams(lpindicator);
				relativeLayoutRoot.bringChildToFront(multistate_inner_indicator);
			}
        }

        TWXUtil.resetSensorToOrientation(twxDetailPageArticle);

        if (relativeLayoutRoot != null) {
            // Uses the same prefix plus multistate id that the double tap handler gave the close
            // view.
            View closeButton = relativeLayoutRoot.findViewWithTag(TWXMultistateViewFlipper.CLOSE_BUTTON_TAG_PREFIX + String.valueOf(ms.getId()));
            if (closeButton != null) {
                relativeLayoutRoot.removeView(closeButton);
            }
        }
    }

    /**
     * Scrolls the page's scroll view back to the top.
     */
    private void resetLongpagePosition() {
		ScrollView scrollview = twxDetailPageArticle.getScrollView();
		int longpageScrollY = 0;
		scrollview.scrollTo(0, longpageScrollY);
    }

    /**
     * Looks up the localized text for a string resource through the translation kit, using this
     * view's context.
     */
    protected String translate(@StringRes int messageId)
    {
        return TWXTranslationKit.translate(getContext(), messageId);
    }

    /**
     * Tests a tap, in flipper pixel coordinates, against the elements of the state shown now.
     * Buttons are checked first, then movies, then sounds, and only the first hit acts. If nothing
     * was hit and tap play/pause is on, a tap inside the box toggles model autoplay. Returns
     * whether the tap was used.
     */
    public boolean tapCheck(int x, int y) {
    	boolean tapConsumed = false;
    	int currentView = (Integer)vf.getTag(R.id.currentview);
    	String stateStringTag;
    	
    	if (currentView == 0) {
    		stateStringTag = (String)vf.findViewById(R.id.zero).getTag();
    	} else if (currentView == 1) {
    		stateStringTag = (String)vf.findViewById(R.id.one).getTag();
    	} else {
    		stateStringTag = (String)vf.findViewById(R.id.two).getTag();
    	}
    	
		Double scale = twxDetailPageArticle.scale;

		for (TWXState state : ms.getStates()) {
			if (state.getFile().equals(stateStringTag) || state.getFull().equals(stateStringTag)) {
				for (TWXButton button : state.getButtons()) {
					if (!tapConsumed && TWXUtil.tapAreaCheck(x, y, button.getX() * scale, button.getY() * scale, button.getH() * scale, button.getW() * scale)) {
						// A button with a normal image also toggles its UI view, found by that
						// image name as tag, before the page runs the button's actions.
						if (!button.getNormal().equals("")) {
							RelativeLayout rl;
							if (currentView == 0) {
								rl = (RelativeLayout) findViewById(R.id.llzerointeractive);
							} else if (currentView == 1) {
								rl = (RelativeLayout) findViewById(R.id.lloneinteractive);
							} else {
								rl = (RelativeLayout) findViewById(R.id.lltwointeractive);
							}
							
							final TWXUIButton uiButton = (TWXUIButton)rl.findViewWithTag(button.getNormal());

							if (uiButton != null) {
								uiButton.toggle();
							}
						}

    					twxDetailPageArticle.doActions(button, state, ms.getId());
    					tapConsumed = true;
					}
				}

				for (TWXMovie movie : state.getMovies()) {
					// Other movies on the page are stopped through the host container before this
					// movie starts from the current view's layout.
					if (!tapConsumed && TWXUtil.tapAreaCheck(x, y, movie.getX() * scale, movie.getY() * scale, movie.getH() * scale, movie.getW() * scale)) {
						RelativeLayout rl = twxDetailPageArticle.getInteractiveContainer();
						if (rl instanceof TWXPageInteractiveContent) {
							((TWXPageInteractiveContent) rl).stopMovieBecauseSoundStarted(movie.getId());
						} else if (rl instanceof TWXLongpageInteractiveContainer) {
			                ((TWXLongpageInteractiveContainer)rl).stopMovieBecauseSoundStarted(movie.getId());
			            }

						RelativeLayout rl2;
						if (currentView == 0) {
							rl2 = (RelativeLayout) findViewById(R.id.llzerointeractive);
						} else if (currentView == 1) {
							rl2 = (RelativeLayout) findViewById(R.id.lloneinteractive);
						} else {
							rl2 = (RelativeLayout) findViewById(R.id.lltwointeractive);
						}
						
						final TWXMovieArea movieArea = (TWXMovieArea) rl2.findViewWithTag("movie" + movie.getId());
						movieArea.startMovie(false);
						tapConsumed = true;
					}
				}
				
				for (TWXSound sound : state.getSounds()) {
					if (!tapConsumed && TWXUtil.tapAreaCheck(x, y, sound.getX() * scale, sound.getY() * scale, sound.getH() * scale, sound.getW() * scale)) {
						TWXUISound.createAudio(twxDetailPageArticle, sound, 0);
						tapConsumed = true;
					}
				}
			}
		}
		
    	// Play/pause covers the whole box from 0,0. Turning autoplay on starts it only when no
    	// move is pending.
    	if (!tapConsumed && ms.isTapPlayPause() && TWXUtil.tapAreaCheck(x, y, 0, 0, ms.getH() * scale, ms.getW() * scale))
    	{
    		if (ms.isAutoPlay()) {
    			ms.setAutoPlay(false);
    		} else {
    			ms.setAutoPlay(true);
    			if (moveAllowed) {
                    runAutoPlay();
                }
    		}
    		
    		tapConsumed = true;
		}

		return tapConsumed;
    }

    private void doHorizontalMove(float distanceX)
    {
    	// Swiping left by more than 30 px goes to the next state and right by more than 30 px to
    	// the previous one; e.g. -45 goes next and 20 does nothing.
    	int minSwipeDistance = 30;
        if (distanceX < 0)
        {
            if (-distanceX > minSwipeDistance)
            {
            	nextMultistateState(null, true, false, true);
            }
        } else
        {
            if (distanceX > minSwipeDistance)
            {
            	previousMultistateState(null, false);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every event goes to the gesture detector first, and its result is returned, so a false
        // onDown ends the gesture for this view.
        boolean touchEvent = mDetector.onTouchEvent(event);
        if (ms != null && ms.isUserInteractionAllowed())
    	{
	        switch(event.getAction())
	        {
	            case MotionEvent.ACTION_MOVE:
	                float deltaY = Math.abs(event.getY() - startTouchY);
	                // When interaction is allowed and the finger drifts vertically past the
	                // enlarged slop (e.g. beyond 64 px when the system slop is 16), the scroll
	                // view may intercept again so the page can scroll.
	                if (deltaY > mTouchSlop)
	                {
	                    scrollview.requestDisallowInterceptTouchEvent(false);
	                }
	                break;
	            default:
	                break;
	        }
    	}
        return touchEvent;
    }

	/** Stops the timer, removes nested content and releases the images. */
	public void cleanUp() {
		// Locking moves and removing the pending step come first, so no timer step starts a load
		// into views that are being released.
		this.moveAllowed = false;
		this.refresh.removeCallbacks(runnable);
		this.clearNestedInteractivities();
		ImageView ivzero = (ImageView)vf.findViewById(R.id.zero);
    	ivzero.setImageBitmap(null);
    	ImageView ivone = (ImageView)vf.findViewById(R.id.one);
    	ivone.setImageBitmap(null);
    	ImageView ivtwo = (ImageView)vf.findViewById(R.id.two);
    	ivtwo.setImageBitmap(null);
	}
}

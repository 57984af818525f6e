/*
 * Describes a multi-state element: an ordered list of TWXState objects plus the timing, looping,
 * indicator and fullscreen settings used to move between them. It extends TWXTwixlElement for
 * position and size, and isValid uses only those. Timing values are stored as given but read back
 * scaled by 1000. Interval and delay are scaled in their getters, while transitionDuration is
 * scaled in its setter, so each pair must go through these accessors and not be mixed with raw
 * numbers.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.Serializable;
import java.util.ArrayList;

public class TWXMultistate extends TWXTwixlElement implements Serializable {

    public static String GO_TO_STATE = "go_to_state";
    public static String GO_TO_NEXT_STATE = "go_to_next_state";
    public static String GO_TO_PREVIOUS_STATE = "go_to_previous_state";

    private int id;

    private double scrollViewIndicatorOpacity;
    private boolean showFullscreen;
    private String analyticsName;
    /**
     * Starts as an empty list, so getStates does not return null unless setStates(null) is called.
     * The getter hands out this list itself, so changes a caller makes show up here.
     */
    private ArrayList<TWXState> states = new ArrayList<>();
    private String stopAtState;
    private String initialSlide;
    private String scrollViewIndicatorActiveColor;
    private String scrollViewIndicatorInactiveColor;
    private String scrollViewIndicatorBackgroundColor;
    private String fullScreenBackgroundColor;
    private double interval;
    private double delay;
    private double transitionDuration;
    private boolean autoPlay;
    private boolean tapPlayPause;
    private boolean loop;
    private boolean showScrollBars;
    private boolean userInteractionAllowed;
    private boolean showScrollViewIndicator = false;
    private String transitionStyle = "none";

    /**
     * Assigns transitionDuration directly rather than through the scaling setter, so the stored
     * 1000.0 is what setTransitionDuration(1.0) would produce. The interval of 1.0 reads back as
     * 1000 from getInterval.
     */
    public TWXMultistate() {
        super();
        this.autoPlay = false;
        this.tapPlayPause = false;
        this.loop = false;
        this.setAnalyticsName("");
        transitionDuration = 1000.0;
        delay = 0.0;
        interval = 1.0;
        fullScreenBackgroundColor = "000000";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getScrollViewIndicatorOpacity() {
        return scrollViewIndicatorOpacity;
    }

    public void setScrollViewIndicatorOpacity(double scrollViewIndicatorOpacity) {
        this.scrollViewIndicatorOpacity = scrollViewIndicatorOpacity;
    }

    /**
     * Multiplies the stored interval by 1000 and truncates toward zero when casting to long: 2.5
     * gives 2500, and 0.0015 gives 1, not 2.
     */
    public long getInterval() {
        return (long)(interval * 1000f);
    }

    public void setInterval(double interval) {
        this.interval = interval;
    }

    /**
     * Same scaling as getInterval: a delay of 0.25 reads back as 250, and the default 0.0 as 0.
     */
    public long getDelay() {
        return (long)(delay * 1000f);
    }

    public void setDelay(double delay) {
        this.delay = delay;
    }

    public boolean isShowScrollViewIndicator() {
        return showScrollViewIndicator;
    }

    public void setShowScrollViewIndicator(boolean showScrollViewIndicator) {
        this.showScrollViewIndicator = showScrollViewIndicator;
    }

    public boolean isUserInteractionAllowed() {
        return userInteractionAllowed;
    }

    public void setUserInteractionAllowed(boolean userInteractionAllowd) {
        this.userInteractionAllowed = userInteractionAllowd;
    }

    public boolean isShowScrollBars() {
        return showScrollBars;
    }

    public void setShowScrollBars(boolean showScrollBars) {
        this.showScrollBars = showScrollBars;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isTapPlayPause() {
        return tapPlayPause;
    }

    public void setTapPlayPause(boolean tapPlayPause) {
        this.tapPlayPause = tapPlayPause;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public String getScrollViewIndicatorActiveColor() {
        return scrollViewIndicatorActiveColor;
    }

    public void setScrollViewIndicatorActiveColor(String scrollViewIndicatorActiveColor) {
        this.scrollViewIndicatorActiveColor = scrollViewIndicatorActiveColor;
    }

    public String getScrollViewIndicatorInactiveColor() {
        return scrollViewIndicatorInactiveColor;
    }

    public void setScrollViewIndicatorInactiveColor(String scrollViewIndicatorInactiveColor) {
        this.scrollViewIndicatorInactiveColor = scrollViewIndicatorInactiveColor;
    }

    public String getScrollViewIndicatorBackgroundColor() {
        return scrollViewIndicatorBackgroundColor;
    }

    public void setScrollViewIndicatorBackgroundColor(String scrollViewIndicatorBackgroundColor) {
        this.scrollViewIndicatorBackgroundColor = scrollViewIndicatorBackgroundColor;
    }

    public String getFullScreenBackgroundColor() {
        return fullScreenBackgroundColor;
    }

    public void setFullScreenBackgroundColor(String fullScreenBackgroundColor) {
        this.fullScreenBackgroundColor = fullScreenBackgroundColor;
    }

    public String getInitialSlide() {
        return initialSlide;
    }

    public void setInitialSlide(String initialSlide) {
        this.initialSlide = initialSlide;
    }

    public String getTransitionStyle() {
        return transitionStyle;
    }

    public void setTransitionStyle(String transitionStyle) {
        this.transitionStyle = transitionStyle;
    }

    public String getStopAtState() {
        return stopAtState;
    }

    public void setStopAtState(String stopAtState) {
        this.stopAtState = stopAtState;
    }

    public ArrayList<TWXState> getStates() {
        return states;
    }

    public void setStates(ArrayList<TWXState> states) {
        this.states = states;
    }

    public boolean isShowFullscreen() {
        return showFullscreen;
    }

    public void setShowFullscreen(boolean showFullscreen) {
        this.showFullscreen = showFullscreen;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    /**
     * Returns the already scaled value; no further multiplication happens on read.
     */
    public double getTransitionDuration() {
        return transitionDuration;
    }

    /**
     * Stores the argument times 1000, so setTransitionDuration(0.5) followed by
     * getTransitionDuration() yields 500.0. Passing a value that was already scaled would scale it
     * twice.
     */
    public void setTransitionDuration(double transitionDuration) {
        this.transitionDuration = transitionDuration * 1000f;
    }

    /**
     * Checks only the inherited width and height. The states list and its contents are not
     * examined, so an element with no states still passes.
     */
    public boolean isValid() {
        return isValidWidthHeight();
    }
    
}

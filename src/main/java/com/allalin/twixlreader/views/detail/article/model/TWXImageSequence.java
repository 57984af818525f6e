/*
 * Serializable settings for an image-sequence element on a page. Frames are named from a base path
 * and a format, with a count. Playback options cover looping, reversing, swiping, tap to play or
 * pause, autoplay, interval and delay. Fields start with fixed defaults: swiping on, tap
 * play/pause and autoplay off, interval 3.0 and delay 0.0. Validity depends only on the dimensions
 * inherited from TWXTwixlElement.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.File;
import java.io.Serializable;

public class TWXImageSequence extends TWXTwixlElement implements Serializable {

    private String basepath;
    private String format;
    /**
     * Starts as an empty string rather than null.
     */
    private String analyticsName = "";
    private int count;
    private boolean loop;
    private boolean reverse;
    private boolean allowSwiping = true;
    private boolean tapPlayPause = false;
    private boolean autoPlay = false;
    /**
     * Defaults used until a setter overrides them.
     */
    private float interval = 3.0f;
    private float delay = 0.0f;

    public String getBasepath() {
        return basepath;
    }

    public void setBasepath(String basepath) {
        this.basepath = basepath;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public String getFirstImageUrl() {
        // Builds the first frame name from the base path, a fixed "_000" suffix and the format, so
        // "media/spin" with "jpg" gives "media/spin_000.jpg". An unset base path or format appears
        // as the text "null".
        return basepath + "_000." + format;
    }

    public boolean isValid(String subPath, File subRootFolder) {
        // Only width and height are checked. The path and folder arguments do not affect the
        // result.
        return this.isValidWidthHeight();
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    public boolean isAllowSwiping() {
        return allowSwiping;
    }

    public void setAllowSwiping(boolean allowSwiping) {
        this.allowSwiping = allowSwiping;
    }

    public boolean isTapPlayPause() {
        return tapPlayPause;
    }

    public void setTapPlayPause(boolean tapPlayPause) {
        this.tapPlayPause = tapPlayPause;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public float getInterval() {
        return interval;
    }

    public void setInterval(float interval) {
        this.interval = interval;
    }

    public float getDelay() {
        return delay;
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

}

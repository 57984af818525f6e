/*
 * Holds the placement and playback settings of a movie element on an article page, with position
 * and size inherited from TWXTwixlElement. The constructor gives every field a non-null default
 * before any setter runs. isValid accepts the movie on its inherited width and height alone.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.File;
import java.io.Serializable;

public class TWXMovie extends TWXTwixlElement implements Serializable {

    public static String PAUSE = "pause";
    public static String STOP = "stop";
    public static String RESUME = "resume";
    public static String PLAY = "play";
    public static String START = "start";

    private int id = 0;
    private String url;

    private boolean autoplay;
    private boolean showControls;
    private boolean loop;
    private boolean playFullscreen;
    private String analyticsName;
    private boolean returnToPosterFrame;

    private float delay;

    /**
     * Overrides the field initializers: id ends at -1 rather than 0, url and analyticsName at
     * empty strings, returnToPosterFrame at true and every other flag at false.
     */
    public TWXMovie() {
        super();
        this.id = -1;
        this.url = "";
        this.autoplay = false;
        this.showControls = false;
        this.loop = false;
        this.playFullscreen = false;
        this.analyticsName = "";
        this.delay = 0;
        this.returnToPosterFrame = true;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public boolean isShowControls() {
        return showControls;
    }

    public void setShowControls(boolean controls) {
        this.showControls = controls;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public float getDelay() {
        return delay;
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

    public boolean isPlayFullscreen() {
        return playFullscreen;
    }

    public void setPlayFullscreen(boolean playFullscreen) {
        this.playFullscreen = playFullscreen;
    }

    public boolean isReturnToPosterFrame() {
        return returnToPosterFrame;
    }

    public void setReturnToPosterFrame(boolean returnToPosterFrame) {
        this.returnToPosterFrame = returnToPosterFrame;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    /**
     * Returns false only when isValidWidthHeight fails. Once width and height pass, getUrl() is
     * dereferenced, so url must not be null at that point; the constructor's empty-string default
     * covers this until setUrl(null) is called. The subPath and rootFolder arguments are not read.
     */
    public boolean isValid(String subPath, File rootFolder){
        boolean result = true;

        if (!isValidWidthHeight()) {
            result = false;
        } else if (!getUrl().startsWith("http://")) {
            if (getUrl().startsWith("https://")) {
                // the URL scheme is checked but does not affect the result
            }
        }

        return result;
    }

}

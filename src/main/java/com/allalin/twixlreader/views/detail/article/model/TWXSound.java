/*
 * Carries the source URL, autoplay, loop, delay and analytics name of a sound element. Size and
 * position come from TWXTwixlElement, and isValid accepts it on width and height alone.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.File;
import java.io.Serializable;

public class TWXSound extends TWXTwixlElement implements Serializable {

    public static String PAUSE = "pause";
    public static String STOP = "stop";
    public static String RESUME = "resume";
    public static String PLAY = "play";
    public static String PLAY_RESUME = "playResume";

    /**
     * id and url keep Java defaults, 0 and null, until set, while delay and analyticsName start at
     * 0.0 and an empty string.
     */
    private int id;
    private String url;
    private boolean isAuto;
    private boolean isLoop;
    private float delay = 0.0f;
    private String analyticsName = "";

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isAuto() {
        return this.isAuto;
    }

    public void setAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    public boolean isLoop() {
        return this.isLoop;
    }

    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }

    public float getDelay() {
        return this.delay;
    }

    public void setDelay(float delay) {
        this.delay = delay;
    }

    public String getAnalyticsName() {
        return this.analyticsName;
    }

    public void setAnalyticsName(String name) {
        this.analyticsName = name;
    }

    /**
     * The url is not checked, and subpath and rootFolder are ignored.
     */
    public boolean isValid(String subpath, File rootFolder){
        boolean result = true;

        if (!this.isValidWidthHeight()) result = false;

        return result;
    }
}

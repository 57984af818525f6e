/*
 * Describes a scrollable region on a page. Its frame comes from TWXTwixlElement via
 * TWXMediaHolder, while contentX/Y/W/H describe the content it scrolls over, alongside paging,
 * zooming and scrollbar flags. isValid checks frame and content sizes, and getFullVisibleScale
 * turns them into a zoom factor that fits the whole content.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class TWXScrollable extends TWXMediaHolder implements Serializable {

    private String file;

    private double contentX;
    private double contentY;
    private double contentW;
    private double contentH;

    private boolean showScrollbars;
    private boolean enablePaging;
    private boolean enableZooming;

    private String analyticsName = "";

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    /**
     * Returns the magnitude of the stored offset, so a content origin stored as -120 reads as 120.
     * contentY behaves the same, while the setters keep the sign.
     */
    public double getContentX() {
        return contentX < 0 ? -contentX : contentX;
    }

    public void setContentX(double contentX) {
        this.contentX = contentX;
    }

    public double getContentY() {
        return contentY < 0 ? -contentY : contentY;
    }

    public void setContentY(double contentY) {
        this.contentY = contentY;
    }

    public double getContentW() {
        return contentW;
    }

    public void setContentW(double contentW) {
        this.contentW = contentW;
    }

    public double getContentH() {
        return contentH;
    }

    public void setContentH(double contentH) {
        this.contentH = contentH;
    }

    /**
     * Scales the raw content width and rounds to the nearest int: 333.3 at scale 1.5 gives 499.95,
     * which becomes 500.
     */
    public int getScaledContentW(double scale) {return (int)Math.round(this.contentW * scale); }

    public int getScaledContentH(double scale) {
        return (int)Math.round(this.contentH * scale);
    }

    public boolean isShowScrollbars() {
        return showScrollbars;
    }

    public void setShowScrollbars(boolean showScrollbars) {
        this.showScrollbars = showScrollbars;
    }

    public boolean isEnablePaging() {
        return enablePaging;
    }

    public void setEnablePaging(boolean enablePaging) {
        this.enablePaging = enablePaging;
    }

    public boolean isEnableZooming() {
        return enableZooming;
    }

    public void setEnableZooming(boolean enableZooming) {
        this.enableZooming = enableZooming;
    }

    @Override
    public ArrayList<TWXWebviewer> getWebviewers() {
        return this.webviewers;
    }

    @Override
    public void setWebviewers(ArrayList<TWXWebviewer> webviewers) {
        this.webviewers = webviewers;
    }

    /**
     * Zero content sizes pass, unlike the frame, which must be strictly positive. The subpath and
     * rootFolder arguments are not read.
     */
    public boolean isValid(String subpath, File rootFolder){
        boolean result = true;

        if (!isValidWidthHeight()) result = false;
        if(getContentW() < 0) result = false;
        if(getContentH() < 0) result = false;

        return result;
    }

    /**
     * With zooming on, takes the smaller frame/content ratio so the whole content fits: a 400 by
     * 300 frame over 800 by 1200 content gives 0.5 and 0.25, so 0.25. A zero content size makes
     * that ratio Infinity, leaving the other ratio to win. Without zooming the scale is 1.
     */
    public float getFullVisibleScale() {
        float scale;
        if (this.isEnableZooming()) {
            float scaleW = (float)(this.getW() / this.getContentW());
            float scaleH = (float)(this.getH() / this.getContentH());

            // Use the smaller of the two factors
            if (scaleW < scaleH) {
                scale = scaleW;
            } else {
                scale = scaleH;
            }
        } else {
            scale = 1;
        }
        return scale;
    }

    public String getAnalyticsName() {
        return this.analyticsName;
    }

    public void setAnalyticsName(String name) {
        this.analyticsName = name;
    }

}

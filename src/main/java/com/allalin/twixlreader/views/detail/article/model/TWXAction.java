/*
 * Serializable model of one action attached to a page element. It extends TWXTwixlElement for
 * position and size and holds the settings that can apply to it: slideshow, movie, sound, link
 * target, popup rectangle, background and display flags. Public static strings name the kinds of
 * action. Most members are plain accessors. getUrl falls back to actionWidget, isValid needs
 * usable dimensions and a non-empty actionWidget, and copyDimensionsFromButton takes its geometry
 * from a button.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.Serializable;

public class TWXAction extends TWXTwixlElement implements Serializable {
    /**
     * These string names are compared by value wherever they are used, so code should use equals
     * rather than ==.
     */
    public static String MOVIE = "movie";
    public static String SLIDESHOW = "slideshow";
    public static String SOUND = "sound";
    public static String PAGELINK = "pagelink";
    public static String WEBLINK = "weblink";
    public static String WEBOVERLAY = "weboverlay";

    /**
     * Besides its own getter, this value is the fallback returned by getUrl and must be non-empty
     * for isValid.
     */
    private String actionWidget;

    private String option;
    private String slideshow;
    private String slide;
    /**
     * movie and sound are stored as doubles, not strings.
     */
    private double movie;
    private boolean loop;
    private double sound;
    private String url;
    private String article;
    private String page;

    private String backgroundColor;
    private double backgroundOpacity;

    /**
     * The popup rectangle is kept separately from the element's own x, y, w and h.
     */
    private double popupX;
    private double popupY;
    private double popupW;
    private double popupH;

    private boolean userInteractionAllowed;
    private boolean scaleToFit;
    private boolean showScrollbars;
    private boolean showLoadingIndicator;
    private String analyticsName;

    /**
     * This numeric page is independent of the String page field. Each has its own setter.
     */
    private int pageNumber;

    public String getActionWidget() {
        return actionWidget;
    }

    public void setActionWidget(String actionWidget) {
        this.actionWidget = actionWidget;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getSlideshow() {
        return slideshow;
    }

    public void setSlideshow(String slideshow) {
        this.slideshow = slideshow;
    }

    public String getSlide() {
        return slide;
    }

    public void setSlide(String slide) {
        this.slide = slide;
    }

    public double getMovie() {
        return movie;
    }

    public void setMovie(double movie) {
        this.movie = movie;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public double getSound() {
        return sound;
    }

    public void setSound(double sound) {
        this.sound = sound;
    }
    


    public String getUrl() {
        // A null url falls back to actionWidget: url null with actionWidget "intro" returns
        // "intro". An empty url string is not null, so it is returned as is.
        return (url != null) ? url : actionWidget;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getArticle() {
        return article;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }


    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public double getBackgroundOpacity() {
        return backgroundOpacity;
    }

    public void setBackgroundOpacity(double backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

    public double getPopupX() {
        return popupX;
    }

    public void setPopupX(double popupX) {
        this.popupX = popupX;
    }

    public double getPopupY() {
        return popupY;
    }

    public void setPopupY(double popupY) {
        this.popupY = popupY;
    }

    public double getPopupW() {
        return popupW;
    }

    public void setPopupW(double popupW) {
        this.popupW = popupW;
    }

    public double getPopupH() {
        return popupH;
    }

    public void setPopupH(double popupH) {
        this.popupH = popupH;
    }

    public boolean isUserInteractionAllowed() {
        return userInteractionAllowed;
    }

    public void setUserInteractionAllowed(boolean userInteractionAllowed) {
        this.userInteractionAllowed = userInteractionAllowed;
    }

    public boolean isScaleToFit() {
        return scaleToFit;
    }

    public void setScaleToFit(boolean scaleToFit) {
        this.scaleToFit = scaleToFit;
    }

    public boolean isShowScrollbars() {
        return showScrollbars;
    }

    public void setShowScrollbars(boolean showScrollbars) {
        this.showScrollbars = showScrollbars;
    }

    public boolean isShowLoadingIndicator() {
        return showLoadingIndicator;
    }

    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        this.showLoadingIndicator = showLoadingIndicator;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * The parameter is named page, but it writes pageNumber and leaves the String page field
     * unchanged.
     */
    public void setPageNumber(int page) {
        pageNumber = page;
    }

    public boolean isValid() {
        // Dimensions are checked first, so actionWidget is read only when they pass. At that point
        // it must be non-null, because equals is called on it.
        return this.isValidWidthHeight() && !this.actionWidget.equals("");
    }

    /**
     * Copies only the four geometry values, so the action covers the button's area. All other
     * action settings are left unchanged.
     */
    public void copyDimensionsFromButton(TWXButton button) {
        this.setX(button.getX());
        this.setY(button.getY());
        this.setW(button.getW());
        this.setH(button.getH());
    }


}

/*
 * Holds the settings of an embedded web view element as a serializable model: a URL plus a set of
 * display and behaviour flags. The URL is stored raw and decoded each time it is read. Validity
 * depends only on the inherited width and height check.
 */
package com.allalin.twixlreader.views.detail.article.model;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TWXWebviewer extends TWXTwixlElement implements Serializable {

    /**
     * Stored exactly as passed to setUrl, possibly percent-encoded. getUrl decodes it on every
     * call and does not cache the result.
     */
    private String url;
    private boolean userInteractionAllowed;
    private boolean transparent;
    private boolean scaleToFit;
    private boolean showScrollbars;
    private boolean openLinksInline;
    private boolean showLoadingIndicator;

    private boolean firsttimeloadedcomplete;

    public String getUrl() {
        String decoded;
        try {
            // URLDecoder turns %XX escapes into UTF-8 characters and also turns '+' into a space,
            // so 'a%20b+c' comes back as 'a b c'. The url must be set first, because decode does
            // not accept null.
            decoded = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so in practice this fallback to the raw
            // value is never taken.
            decoded = url;
        }
        return decoded;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUserInteractionAllowed() {
        return userInteractionAllowed;
    }

    public void setUserInteractionAllowed(boolean userInteractionAllowed) {
        this.userInteractionAllowed = userInteractionAllowed;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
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

    public boolean isOpenLinksInline() {
        return openLinksInline;
    }

    public void setOpenLinksInline(boolean openLinksInline) {
        this.openLinksInline = openLinksInline;
    }

    public boolean isShowLoadingIndicator() {
        return showLoadingIndicator;
    }

    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        this.showLoadingIndicator = showLoadingIndicator;
    }

    public boolean isFirsttimeloadedcomplete() {
        return firsttimeloadedcomplete;
    }

    public void setFirsttimeloadedcomplete(boolean firsttimeloadedcomplete) {
        this.firsttimeloadedcomplete = firsttimeloadedcomplete;
    }

    @Override
    public boolean isValid(String subPath, File rootFolder) {
        // The subPath and rootFolder arguments are ignored; only the inherited width/height check
        // decides validity.
        return (isValidWidthHeight());
    }

}

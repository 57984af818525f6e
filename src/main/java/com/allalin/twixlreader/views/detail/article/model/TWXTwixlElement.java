package com.allalin.twixlreader.views.detail.article.model;

import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base element with a frame in unscaled units. The scaled getters multiply by a scale and round to
 * the nearest int.
 */
public class TWXTwixlElement implements Serializable{

    private double x;
    private double y;
    private double w;
    private double h;

    /**
     * Returns the x-axis value of the Twixl element
     * @return x-axis value of the Twixl element
     */
    public double getX() {
        return x;
    }
    public void setX(double x) {
        this.x = x;
    }
    /**
     * Returns the y-axis value of the Twixl element
     * @return y-axis value of the Twixl element
     */
    public double getY() {
        return y;
    }
    public void setY(double y) {
        this.y = y;
    }
    /**
     * Returns the width value of the Twixl element
     * @return width value of the Twixl element
     */
    public double getW() {
        return w;
    }
    public void setW(double w) {
        this.w = w;
    }
    /**
     * Returns the height value of the Twixl element
     * @return height value of the Twixl element
     */
    public double getH() {
        return h;
    }
    public void setH(double h) {
        this.h = h;
    }


    /**
     * Returns the scaled x-axis value
     * @return scaled x-axis value
     */
    public int getScaledX(TWXDetailPageArticle twxDetailPageArticle) {
        // Reads the scale field of the article view, unlike the other scaled getters, which take
        // the scale as a parameter.
        double scaledXpoint = x * twxDetailPageArticle.scale;
        return (int)Math.round( scaledXpoint );
    }

    /**
     * Returns the scaled y-axis value
     * @return scaled y-axis value
     */
    public int getScaledY(double scale) {
        // The offset is 0, so the result is round(scale * y).
        double pageYstart = 0;
        double scaledYpoint = scale * y;
        return (int)Math.round( pageYstart + (scaledYpoint));
    }

    /**
     * Math.round rounds halves up. For example, a width of 150.25 at scale 2 gives 301, and -2.5
     * rounds to -2.
     */
    public int getScaledW(double scale) {
        return (int)Math.round( w * scale);
    }

    public int getScaledH(double scale) {
            return (int)Math.round( h * scale);
    }

    /**
     * Returns true if the width and the height of the Twixl element are larger than 0
     * @return true or false
     */
    public boolean isValidWidthHeight() {
        boolean result = true;
        // A width or height of zero or less makes the element invalid.
        if (getW() <= 0) result = false;
        if(getH() <= 0) result = false;
        return result;
    }

    /**
     * Returns true if the Twixl element is valid; by default, if it has a width and a height
     * @return true or false
     */
    public boolean isValid(String subPath, File rootFolder) {
        return isValidWidthHeight();
    }

    /**
     * Returns true if the URL is valid
     * @return true or false
     */
    public boolean isValidUrl(String url, String subpath, File rootFolder){
        // The checks run in order. Null is rejected. webresource URLs must exist on disk. The
        // listed prefixes are accepted without further checks. Everything else goes to
        // isValidWebUrl. A "tp-" URL without "://" falls through to the web check.
        boolean result = true;

        if(url == null) {
            result = false;
        } else if (url.startsWith("webresource://")) {
            result = isValidWebresourceUrl(url, subpath, rootFolder);
        } else if (url.startsWith("tp-") && url.contains("://")) {
            // custom app scheme, accepted as is
        } else if (url.startsWith("navto:")) {
            // navigate to
        } else if (url.startsWith("mailto:")) {
            // e-mail link
        } else if (url.startsWith("tel:")) {
            // phone link
        } else if (url.startsWith("callto:")) {
            // phone link
        } else {
            result = isValidWebUrl(url);
        }

        return result;
    }

    /**
     * Static, so it can be used without an element.
     */
    public static boolean isValidWebUrl(String url){
        boolean result = true;

        if(url == null) {
            result = false;
        } else if(url.equalsIgnoreCase("http://$$$/Dialog/Behaviors/GoToView/DefaultURL")) {
            result = false;
        } else {
            try {
                // java.net.URL throws MalformedURLException for protocols it has no handler for,
                // so unknown schemes are rejected here. An http URL with no host, such as
                // "http:foo", is also rejected.
                URL validUrl = new URL(url);
                // only http and https URLs need a host; other schemes are accepted
                if (validUrl.getProtocol().equals("http") || validUrl.getProtocol().equals("https")) {
                    if (validUrl.getHost() == null || validUrl.getHost().isEmpty()) result = false;
                }
            } catch (MalformedURLException e) {
                result = false;
            }
        }

        return result;
    }

    private boolean isValidWebresourceUrl(String url, String subpath, File rootFolder){
        boolean result;

        String path_url_minus_query_string = url.replace("webresource://", "").split("\\?")[0];

        // The path is resolved under WebResources/ in rootFolder. subpath is not used.
        result = TWXFile.fileExists("WebResources/" + path_url_minus_query_string, rootFolder);

        return result;
    }

}

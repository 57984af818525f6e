/*
 * Holds publication-wide settings: identity (id, name, number, version), layout flags for
 * orientation, scrolling, scrubber and status bar, the reading direction, a validation outcome and
 * the XML type. It is a plain serializable bean whose only logic lies in its defaults and
 * toString.
 */
package com.allalin.twixlreader.views.detail.article.model;

import com.allalin.twixlreader.views.detail.article.util.TWXPublicationUtil;

import java.io.Serializable;

public class TWXPublication implements Serializable {

    /**
     * The constant names are lower case, so any string matched against them with valueOf must use
     * the same case.
     */
    public enum Type {
        single, magazine, enterprise, kiosk, preview, library
    }
    public enum License {
        OK, NO_LICENCE, INVALID_LICENCE
    }

    private int id;
    /**
     * Empty rather than null, so callers can compare or concatenate the version without a null
     * check until setVersion(null) is called.
     */
    private String version = "";
    private String name;
    private String bothOrientations;
    private String number;
    private boolean scrubber = true;
    private boolean scrollEnabled = true;
    private boolean horizontalOnly;
    /**
     * validPublication starts false and validationError null, so a publication counts as invalid
     * until something explicitly marks it valid.
     */
    private boolean validPublication;
    private String validationError;

    private boolean showStatusBar = false;

    private String readingStyle = "left-to-right";

    private TWXPublicationUtil.XmlTypes publicationXml;

    /**
     * bothOrientations is the only field set here, to "both"; every other default comes from its
     * field initializer.
     */
    public TWXPublication() {
        super();
        bothOrientations = "both";
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBothOrientations() {
        return this.bothOrientations;
    }

    public void setBothOrientations(String value) {
        this.bothOrientations = value;
    }

    /**
     * Joins name, number, scrubber flag and bothOrientations with single spaces. An unset name or
     * number appears as the text null, so a fresh instance prints "null null true both".
     */
    @Override
    public String toString() {
        return this.name + " " + this.number + " " + this.scrubber + " " + this.bothOrientations;
    }


    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public boolean isHorizontalOnly() {
        return horizontalOnly;
    }

    public void setHorizontalOnly(boolean horizontalOnly) {
        this.horizontalOnly = horizontalOnly;
    }

    public boolean isScrubber() {
        return scrubber;
    }

    public void setScrubber(boolean scrubber) {
        this.scrubber = scrubber;
    }

    public boolean isValidPublication() {
        return validPublication;
    }

    public void setValidPublication(boolean validPublication) {
        this.validPublication = validPublication;
    }

    public String getValidationError() {
        return validationError;
    }

    public void setValidationError(String validationError) {
        this.validationError = validationError;
    }

    public boolean isShowStatusBar() {
        return showStatusBar;
    }

    public void setShowStatusBar(boolean showStatusBar) {
        this.showStatusBar = showStatusBar;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getReadingStyle() {
        return readingStyle;
    }

    public void setReadingStyle(String readingStyle) {
        this.readingStyle = readingStyle;
    }

    public TWXPublicationUtil.XmlTypes getPublicationXml() {
        return publicationXml;
    }

    public void setPublicationXml(TWXPublicationUtil.XmlTypes publicationXml) {
        this.publicationXml = publicationXml;
    }

}

/*
 * Models one page of a publication: its number, title, full file name, dimensions, and the
 * scrollables, multistates and buttons placed on it, with the button list inherited from
 * TWXMediaHolder. The stored file name is qualified only when read, based on the XML type the
 * caller passes.
 */
package com.allalin.twixlreader.views.detail.article.model;

import com.allalin.twixlreader.views.detail.article.util.TWXPublicationUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class TWXPage extends TWXMediaHolder implements Serializable {

    private String number;
    private String full;
    private String title;
    private boolean longPage;
    /**
     * Boxed Double, so it is null until setWidth runs, and getWidth would then throw a
     * NullPointerException on unboxing; height behaves the same way.
     */
    private Double width;
    private Double height;
    private ArrayList<TWXScrollable> scrollables = new ArrayList<>();
    private ArrayList<TWXMultistate> multistates = new ArrayList<>();


    public String getNumber() {
        return this.number;
    }
    public void setNumber(String number) {
        this.number = number;
    }
    /**
     * Passes the raw stored name and the given XML type to
     * TWXPublicationUtil.getQualifiedFilename, so one page can yield different names for different
     * types.
     */
    public String getFull(TWXPublicationUtil.XmlTypes publicationXml) {
        return TWXPublicationUtil.getQualifiedFilename(full, publicationXml);
    }
    public void setFull(String full) {
        this.full = full;
    }
    public String getTitle() {
        return this.title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    /**
     * Math.round returns a long that is widened back to double, so 812.5 reads as 813.0 and 812.4
     * as 812.0.
     */
    public double getWidth() {
        return Math.round(width);
    }
    public void setWidth(double width) {
        this.width = width;
    }
    public double getHeight() {
        return Math.round(height);
    }
    public void setHeight(double height) {
        this.height = height;
    }
    public ArrayList<TWXScrollable> getScrollables() {
        return this.scrollables;
    }
    public void setScrollables(ArrayList<TWXScrollable> scrollables) {
        this.scrollables = scrollables;
    }
    public ArrayList<TWXMultistate> getMultistates() {
        return multistates;
    }
    public void setMultistates(ArrayList<TWXMultistate> multistates) {
        this.multistates = multistates;
    }
    @Override
    public ArrayList<TWXButton> getButtons() {
        return this.buttons;
    }
    public void setButtons(ArrayList<TWXButton> buttons) {
        this.buttons = buttons;
    }
    public boolean isLongPage() {
        return longPage;
    }
    public void setLongPage(boolean longPage) {
        this.longPage = longPage;
    }

    /**
     * Always returns true; none of the arguments are read.
     */
    public boolean isValid(String subpath, File rootFolder, TWXPublicationUtil.XmlTypes publicationXml){
        return true;
    }


}

package com.allalin.twixlreader.views.detail.article.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A button element with normal and click images and the actions it triggers.
 */
public class TWXButton extends TWXTwixlElement implements Serializable {
    String normal = "";

    String click = "";

    ArrayList<TWXAction> actions = new ArrayList<TWXAction>();

    /**
     * This starts false, so the normal state is hidden until reset() is called.
     */
    private boolean normalIsVisible;

    /**
     * Gets the click.
     *
     * @return the click
     */
    public String getClick() {
        return click;
    }

    /**
     * Sets the click.
     *
     * @param click
     *            the new click
     */
    public void setClick(String click) {
        this.click = click;
    }

    /**
     * Gets the normal.
     *
     * @return the normal
     */
    public String getNormal() {
        return normal;
    }

    /**
     * Sets the normal.
     *
     * @param normal
     *            the new normal
     */
    public void setNormal(String normal) {
        this.normal = normal;
    }

    /**
     * Gets the actions.
     *
     * @return the actions
     */
    public ArrayList<TWXAction> getActions() {
        return actions;
    }

    /**
     * The arguments do not affect the result; only the element's width and height decide validity.
     */
    public boolean isValid(String subPath, File rootFolder) {
        return this.isValidWidthHeight();
    }

    /**
     * Adds the action.
     *
     * @param action
     *            the action
     */
    public void addAction(TWXAction action) {
        actions.add(action);
    }

    public boolean normalIsVisible() {
        return normalIsVisible;
    }

    /**
     * This flips between the normal and click state. Call reset() first for a known start.
     */
    public void toggle() {
        normalIsVisible = !normalIsVisible;
    }

    public void reset() {
        normalIsVisible = true;
    }


}

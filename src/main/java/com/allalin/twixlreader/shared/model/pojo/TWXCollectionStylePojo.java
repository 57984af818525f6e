/*
 * A mutable holder for one collection style's layout and appearance: column count, swipe and
 * scrollbar flags, per-side paddings, horizontal and vertical spacing, colors, scroll direction
 * and three String keys. Each field has a getter and a setter that only store or return the value,
 * so setters can run in any order, and unset fields keep Java defaults (0, false or null).
 */
package com.allalin.twixlreader.shared.model.pojo;

/**
 * Unlike the collection holder, this class does not implement Serializable.
 */
public class TWXCollectionStylePojo {

    private String id;
    private String projectId;
    /**
     * Stored without a check, so a never-set style reports 0 columns and any layout code dividing
     * by this value must handle that.
     */
    private int numberOfColumns;
    private boolean allowSwipingInDetailView;
    private boolean showScrollbars;
    /**
     * Paddings are floats, while the spacings below are ints, so fractional spacing must be
     * converted by the caller.
     */
    private float paddingTop;
    private float paddingRight;
    private float paddingBottom;
    private float paddingLeft;
    private int spacingHorizontal;
    private int spacingVertical;
    /**
     * Colors and scroll direction are raw strings; no format or allowed values are enforced here.
     */
    private String backgroundColor;
    private String scrollDirection;
    private String textColor;
    private String sessionId;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setNumberOfColumns(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public void setAllowSwipingInDetailView(boolean allowSwipingInDetailView) {
        this.allowSwipingInDetailView = allowSwipingInDetailView;
    }

    /**
     * The boolean accessors here use a get prefix, not is, and return false until set.
     */
    public boolean getAllowSwipingInDetailView() {
        return allowSwipingInDetailView;
    }

    public void setShowScrollbars(boolean showScrollbars) {
        this.showScrollbars = showScrollbars;
    }

    public boolean getShowScrollbars() {
        return showScrollbars;
    }

    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public float getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public float getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public float getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public float getPaddingLeft() {
        return paddingLeft;
    }

    public void setSpacingHorizontal(int spacingHorizontal) {
        this.spacingHorizontal = spacingHorizontal;
    }

    public int getSpacingHorizontal() {
        return spacingHorizontal;
    }

    public void setSpacingVertical(int spacingVertical) {
        this.spacingVertical = spacingVertical;
    }

    public int getSpacingVertical() {
        return spacingVertical;
    }

    public void setScrollDirection(String scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public String getScrollDirection() {
        return scrollDirection;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getTextColor() {
        return textColor;
    }

    /**
     * sessionId is a plain String here with no annotation, unlike the indexed field in the cell
     * style holder.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

}

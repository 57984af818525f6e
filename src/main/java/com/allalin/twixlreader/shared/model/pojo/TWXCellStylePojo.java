/*
 * A mutable holder for one cell style's settings: spans and row height, title and subtitle
 * typography, colors with their opacities, title, subtitle and cover paddings, per-side border
 * widths and colors, and text transforms. Each field has a getter and a setter that only store or
 * return the value, with no validation, conversion or derived logic. Any parsing, such as turning
 * the color strings into drawable colors, has to happen in callers. No method reads another field,
 * so setters can run in any order and a field that is never set keeps its Java default or its
 * initializer.
 */
package com.allalin.twixlreader.shared.model.pojo;

import io.realm.annotations.Index;

/**
 * Nothing here restricts values, so a null string, a negative span or an opacity outside 0 to 1 is
 * stored exactly as given and returned unchanged by the matching getter.
 */
public class TWXCellStylePojo {

    /**
     * id, projectId and sessionId are plain String keys; this class never compares or combines
     * them, so any link between records is made outside it.
     */
    private String id;
    private String projectId;
    private String coverScaling;
    /**
     * Spans and row height are floats, so a fractional value such as 1.5 is kept as-is rather than
     * rounded; a field that is never set reads back as 0.0f.
     */
    private float colSpan;
    private float rowSpan;
    private float rowHeight;
    /**
     * Colors throughout are kept as raw strings in whatever format the source uses; an unset color
     * reads back as null, not as a default color.
     */
    private String cellBackgroundColor;

    /**
     * Title and subtitle sizes and line heights are independent floats; nothing here ties a line
     * height to its text size, so both must be set.
     */
    private float titleSize;
    private float subtitleSize;
    private float titleLineHeight;
    private float subtitleLineHeight;

    /**
     * Font ids are stored as opaque strings; resolving them to actual fonts happens outside this
     * class.
     */
    private String titleFontId;
    private String subtitleFontId;
    /**
     * Horizontal and vertical alignments are free-form strings with no enum or check, so an
     * unexpected spelling is stored unchanged and reaches whatever code interprets it.
     */
    private String titleHorizontalAlignment;
    private String subtitleHorizontalAlignment;
    private String titleVerticalAlignment;
    private String subtitleVerticalAlignment;
    private String titleColor;

    private String titleBackgroundColor;
    /**
     * Unlike the eight opacity fields declared at the end of the class, this one has no
     * initializer, so an unset title background opacity reads back as 0.0f rather than 1.0f.
     */
    private float titleBackgroundOpacity;
    /**
     * Title and subtitle paddings are ints while cover paddings and border widths are floats, so a
     * caller holding a fractional padding must convert it before using these setters.
     */
    private int titlePaddingTop;
    private int titlePaddingRight;
    private int titlePaddingBottom;
    private int titlePaddingLeft;
    private String subtitleColor;

    private String subtitleBackgroundColor;
    /**
     * Like the title background opacity, this field has no initializer and defaults to 0.0f when
     * never set.
     */
    private float subtitleBackgroundOpacity;
    private int subtitlePaddingTop;
    private int subtitlePaddingRight;
    private int subtitlePaddingBottom;
    private int subtitlePaddingLeft;

    private String coverBackgroundColor;
    /**
     * Cover paddings are floats, one per side, stored independently of the title and subtitle
     * paddings.
     */
    private float coverPaddingTop;
    private float coverPaddingRight;
    private float coverPaddingBottom;
    private float coverPaddingLeft;
    /**
     * Each side has its own border width; 0.0f is the value when a side is never set.
     */
    private float borderWidthTop;
    private float borderWidthRight;
    private float borderWidthBottom;
    private float borderWidthLeft;

    /**
     * Each border side's color pairs with its own width above and its own opacity field below, all
     * set separately; for example, the top side uses borderWidthTop, borderColorTop and
     * borderColorTopOpacity.
     */
    private String borderColorTop;
    private String borderColorRight;
    private String borderColorBottom;
    private String borderColorLeft;

    /**
     * Text transforms are kept as strings for the title and subtitle, with a separate pair for the
     * Toc variants, so each of the four can differ.
     */
    private String titleTextTransform;
    private String subtitleTextTransform;
    private String titleTocTextTransform;
    private String subtitleTocTextTransform;

    @Index
    private String sessionId;

    /**
     * Every setter in this class is a single assignment, so calling it twice just keeps the last
     * value.
     */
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

    public void setCoverScaling(String coverScaling) {
        this.coverScaling = coverScaling;
    }

    public String getCoverScaling() {
        return coverScaling;
    }

    public void setColSpan(float colSpan) {
        this.colSpan = colSpan;
    }

    public float getColSpan() {
        return colSpan;
    }

    public void setRowSpan(float rowSpan) {
        this.rowSpan = rowSpan;
    }

    public float getRowSpan() {
        return rowSpan;
    }

    public void setRowHeight(float rowHeight) {
        this.rowHeight = rowHeight;
    }

    public float getRowHeight() {
        return rowHeight;
    }

    public String getCellBackgroundColor() {
        return cellBackgroundColor;
    }

    public void setCellBackgroundColor(String cellBackgroundColor) {
        this.cellBackgroundColor = cellBackgroundColor;
    }

    public void setTitleSize(float titleSize) {
        this.titleSize = titleSize;
    }

    public float getTitleSize() {
        return titleSize;
    }

    public void setSubtitleSize(float subtitleSize) {
        this.subtitleSize = subtitleSize;
    }

    public float getSubtitleSize() {
        return subtitleSize;
    }

    public void setTitleLineHeight(float titleLineHeight) {
        this.titleLineHeight = titleLineHeight;
    }

    public float getTitleLineHeight() {
        return titleLineHeight;
    }

    public void setSubtitleLineHeight(float subtitleLineHeight) {
        this.subtitleLineHeight = subtitleLineHeight;
    }

    public float getSubtitleLineHeight() {
        return subtitleLineHeight;
    }

    public void setTitleFontId(String titleFontId) {
        this.titleFontId = titleFontId;
    }

    public String getTitleFontId() {
        return titleFontId;
    }

    public void setSubtitleFontId(String subtitleFontId) {
        this.subtitleFontId = subtitleFontId;
    }

    public String getSubtitleFontId() {
        return subtitleFontId;
    }

    public void setTitleHorizontalAlignment(String titleHorizontalAlignment) {
        this.titleHorizontalAlignment = titleHorizontalAlignment;
    }

    public String getTitleHorizontalAlignment() {
        return titleHorizontalAlignment;
    }

    public void setSubtitleHorizontalAlignment(String subtitleHorizontalAlignment) {
        this.subtitleHorizontalAlignment = subtitleHorizontalAlignment;
    }

    public String getSubtitleHorizontalAlignment() {
        return subtitleHorizontalAlignment;
    }

    public void setTitleVerticalAlignment(String titleVerticalAlignment) {
        this.titleVerticalAlignment = titleVerticalAlignment;
    }

    public String getTitleVerticalAlignment() {
        return titleVerticalAlignment;
    }

    public void setSubtitleVerticalAlignment(String subtitleVerticalAlignment) {
        this.subtitleVerticalAlignment = subtitleVerticalAlignment;
    }

    public String getSubtitleVerticalAlignment() {
        return subtitleVerticalAlignment;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleBackgroundColor(String titleBackgroundColor) {
        this.titleBackgroundColor = titleBackgroundColor;
    }

    public String getTitleBackgroundColor() {
        return titleBackgroundColor;
    }

    /**
     * The stored value is not clamped, so passing 2.0f or -1.0f stores that number as-is.
     */
    public void setTitleBackgroundOpacity(float titleBackgroundOpacity) {
        this.titleBackgroundOpacity = titleBackgroundOpacity;
    }

    public float getTitleBackgroundOpacity() {
        return titleBackgroundOpacity;
    }

    /**
     * The int parameter means a value such as 4.7 from a float source has to be cast first, which
     * drops the fraction to 4.
     */
    public void setTitlePaddingTop(int titlePaddingTop) {
        this.titlePaddingTop = titlePaddingTop;
    }

    public int getTitlePaddingTop() {
        return titlePaddingTop;
    }

    public void setTitlePaddingRight(int titlePaddingRight) {
        this.titlePaddingRight = titlePaddingRight;
    }

    public int getTitlePaddingRight() {
        return titlePaddingRight;
    }

    public void setTitlePaddingBottom(int titlePaddingBottom) {
        this.titlePaddingBottom = titlePaddingBottom;
    }

    public int getTitlePaddingBottom() {
        return titlePaddingBottom;
    }

    public void setTitlePaddingLeft(int titlePaddingLeft) {
        this.titlePaddingLeft = titlePaddingLeft;
    }

    public int getTitlePaddingLeft() {
        return titlePaddingLeft;
    }

    public void setSubtitleColor(String subtitleColor) {
        this.subtitleColor = subtitleColor;
    }

    public String getSubtitleColor() {
        return subtitleColor;
    }

    public void setSubtitleBackgroundColor(String subtitleBackgroundColor) {
        this.subtitleBackgroundColor = subtitleBackgroundColor;
    }

    public String getSubtitleBackgroundColor() {
        return subtitleBackgroundColor;
    }

    public void setSubtitleBackgroundOpacity(float subtitleBackgroundOpacity) {
        this.subtitleBackgroundOpacity = subtitleBackgroundOpacity;
    }

    public float getSubtitleBackgroundOpacity() {
        return subtitleBackgroundOpacity;
    }

    public void setSubtitlePaddingTop(int subtitlePaddingTop) {
        this.subtitlePaddingTop = subtitlePaddingTop;
    }

    public int getSubtitlePaddingTop() {
        return subtitlePaddingTop;
    }

    public void setSubtitlePaddingRight(int subtitlePaddingRight) {
        this.subtitlePaddingRight = subtitlePaddingRight;
    }

    public int getSubtitlePaddingRight() {
        return subtitlePaddingRight;
    }

    public void setSubtitlePaddingBottom(int subtitlePaddingBottom) {
        this.subtitlePaddingBottom = subtitlePaddingBottom;
    }

    public int getSubtitlePaddingBottom() {
        return subtitlePaddingBottom;
    }

    public void setSubtitlePaddingLeft(int subtitlePaddingLeft) {
        this.subtitlePaddingLeft = subtitlePaddingLeft;
    }

    public int getSubtitlePaddingLeft() {
        return subtitlePaddingLeft;
    }

    public void setCoverBackgroundColor(String coverBackgroundColor) {
        this.coverBackgroundColor = coverBackgroundColor;
    }

    public String getCoverBackgroundColor() {
        return coverBackgroundColor;
    }

    public void setCoverPaddingTop(float coverPaddingTop) {
        this.coverPaddingTop = coverPaddingTop;
    }

    public float getCoverPaddingTop() {
        return coverPaddingTop;
    }

    public void setCoverPaddingRight(float coverPaddingRight) {
        this.coverPaddingRight = coverPaddingRight;
    }

    public float getCoverPaddingRight() {
        return coverPaddingRight;
    }

    public void setCoverPaddingBottom(float coverPaddingBottom) {
        this.coverPaddingBottom = coverPaddingBottom;
    }

    public float getCoverPaddingBottom() {
        return coverPaddingBottom;
    }

    public void setCoverPaddingLeft(float coverPaddingLeft) {
        this.coverPaddingLeft = coverPaddingLeft;
    }

    public float getCoverPaddingLeft() {
        return coverPaddingLeft;
    }

    public void setBorderWidthTop(float borderWidthTop) {
        this.borderWidthTop = borderWidthTop;
    }

    public float getBorderWidthTop() {
        return borderWidthTop;
    }

    public void setBorderWidthRight(float borderWidthRight) {
        this.borderWidthRight = borderWidthRight;
    }

    public float getBorderWidthRight() {
        return borderWidthRight;
    }

    public void setBorderWidthBottom(float borderWidthBottom) {
        this.borderWidthBottom = borderWidthBottom;
    }

    public float getBorderWidthBottom() {
        return borderWidthBottom;
    }

    public void setBorderWidthLeft(float borderWidthLeft) {
        this.borderWidthLeft = borderWidthLeft;
    }

    public float getBorderWidthLeft() {
        return borderWidthLeft;
    }

    public void setBorderColorTop(String borderColorTop) {
        this.borderColorTop = borderColorTop;
    }

    public String getBorderColorTop() {
        return borderColorTop;
    }

    public void setBorderColorRight(String borderColorRight) {
        this.borderColorRight = borderColorRight;
    }

    public String getBorderColorRight() {
        return borderColorRight;
    }

    public void setBorderColorBottom(String borderColorBottom) {
        this.borderColorBottom = borderColorBottom;
    }

    public String getBorderColorBottom() {
        return borderColorBottom;
    }

    public void setBorderColorLeft(String borderColorLeft) {
        this.borderColorLeft = borderColorLeft;
    }

    public String getBorderColorLeft() {
        return borderColorLeft;
    }

    public void setTitleTextTransform(String titleTextTransform) {
        this.titleTextTransform = titleTextTransform;
    }

    public String getTitleTextTransform() {
        return titleTextTransform;
    }

    public void setSubtitleTextTransform(String subtitleTextTransform) {
        this.subtitleTextTransform = subtitleTextTransform;
    }

    public String getSubtitleTextTransform() {
        return subtitleTextTransform;
    }

    public void setTitleTocTextTransform(String titleTocTextTransform) {
        this.titleTocTextTransform = titleTocTextTransform;
    }

    public String getTitleTocTextTransform() {
        return titleTocTextTransform;
    }

    public void setSubtitleTocTextTransform(String subtitleTocTextTransform) {
        this.subtitleTocTextTransform = subtitleTocTextTransform;
    }

    public String getSubtitleTocTextTransform() {
        return subtitleTocTextTransform;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * This and the seven other opacity fields declared below start at 1.0f, so a style that never
     * sets them reports full opacity instead of the 0.0f an uninitialized float would give.
     */
    private float borderColorBottomOpacity = 1.0f;

    public void setBorderColorBottomOpacity(float borderColorBottomOpacity) {
        this.borderColorBottomOpacity = borderColorBottomOpacity;
    }

    public float getBorderColorBottomOpacity() {
        return borderColorBottomOpacity;
    }


    /**
     * Defaults to 1.0f like the other trailing opacity fields; pairs with borderColorLeft.
     */
    private float borderColorLeftOpacity = 1.0f;

    public void setBorderColorLeftOpacity(float borderColorLeftOpacity) {
        this.borderColorLeftOpacity = borderColorLeftOpacity;
    }

    public float getBorderColorLeftOpacity() {
        return borderColorLeftOpacity;
    }


    /**
     * Defaults to 1.0f; pairs with borderColorRight.
     */
    private float borderColorRightOpacity = 1.0f;

    public void setBorderColorRightOpacity(float borderColorRightOpacity) {
        this.borderColorRightOpacity = borderColorRightOpacity;
    }

    public float getBorderColorRightOpacity() {
        return borderColorRightOpacity;
    }


    /**
     * Defaults to 1.0f; pairs with borderColorTop.
     */
    private float borderColorTopOpacity = 1.0f;

    public void setBorderColorTopOpacity(float borderColorTopOpacity) {
        this.borderColorTopOpacity = borderColorTopOpacity;
    }

    public float getBorderColorTopOpacity() {
        return borderColorTopOpacity;
    }


    /**
     * Defaults to 1.0f; applies to cellBackgroundColor, which is set separately.
     */
    private float cellBackgroundColorOpacity = 1.0f;

    public void setCellBackgroundColorOpacity(float cellBackgroundColorOpacity) {
        this.cellBackgroundColorOpacity = cellBackgroundColorOpacity;
    }

    public float getCellBackgroundColorOpacity() {
        return cellBackgroundColorOpacity;
    }


    /**
     * Defaults to 1.0f; applies to coverBackgroundColor.
     */
    private float coverBackgroundColorOpacity = 1.0f;

    public void setCoverBackgroundColorOpacity(float coverBackgroundColorOpacity) {
        this.coverBackgroundColorOpacity = coverBackgroundColorOpacity;
    }

    public float getCoverBackgroundColorOpacity() {
        return coverBackgroundColorOpacity;
    }


    /**
     * Defaults to 1.0f; applies to subtitleColor.
     */
    private float subtitleColorOpacity = 1.0f;

    public void setSubtitleColorOpacity(float subtitleColorOpacity) {
        this.subtitleColorOpacity = subtitleColorOpacity;
    }

    public float getSubtitleColorOpacity() {
        return subtitleColorOpacity;
    }


    /**
     * Defaults to 1.0f; applies to titleColor.
     */
    private float titleColorOpacity = 1.0f;

    public void setTitleColorOpacity(float titleColorOpacity) {
        this.titleColorOpacity = titleColorOpacity;
    }

    public float getTitleColorOpacity() {
        return titleColorOpacity;
    }

}

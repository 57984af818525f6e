/*
 * Holds the Realm-persisted layout settings for showing a collection: column count, swipe and
 * scrollbar switches, four paddings, horizontal and vertical spacing, scroll direction and
 * colours. TWXCollection links to it through its collectionStyle field. It has no logic of its
 * own. Each public getter and setter delegates to the realmGet$/realmSet$ pair, so a managed proxy
 * can redirect access to the database while an unmanaged instance uses the fields directly.
 */
package com.allalin.twixlreader.shared.model.realm;

import io.realm.RealmObject;
import io.realm.TWXCollectionStyleRealmProxyInterface;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

public class TWXCollectionStyle extends RealmObject implements TWXCollectionStyleRealmProxyInterface {

    @PrimaryKey
    @Required
    private String id;

    /**
     * The project is stored both as an id string and as a link object; nothing here keeps them
     * consistent.
     */
    private String projectId;
    private TWXProject project;

    /**
     * A primitive int field, so an unmanaged instance that never had it set reads 0.
     */
    private int numberOfColumns;
    private boolean allowSwipingInDetailView;
    private boolean showScrollbars;

    /**
     * The paddings are floats while the spacings below are ints; the code here does no unit
     * conversion on either.
     */
    private float paddingTop;
    private float paddingRight;
    private float paddingBottom;
    private float paddingLeft;

    private int spacingHorizontal;
    private int spacingVertical;

    /**
     * The scroll direction and both colours are kept as raw strings; nothing in this class parses
     * or validates them.
     */
    private String scrollDirection;
    private String backgroundColor;
    private String textColor;

    /**
     * Indexed so that queries filtering styles by sessionId do not scan the whole table.
     */
    @Index
    private String sessionId;

    /**
     * Only a managed proxy subclass is a RealmObjectProxy, so an object created with new stays
     * unmanaged until it is copied into a Realm.
     */
    public TWXCollectionStyle() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void setId(String id) { realmSet$id(id); }
    public String getId() { return realmGet$id(); }

    public void setProjectId(String projectId) { realmSet$projectId(projectId); }
    public String getProjectId() { return realmGet$projectId(); }

    public void setProject(TWXProject project) { realmSet$project(project); }
    public TWXProject getProject() { return realmGet$project(); }

    public void setNumberOfColumns(int numberOfColumns) { realmSet$numberOfColumns(numberOfColumns); }
    public int getNumberOfColumns() { return realmGet$numberOfColumns(); }

    public void setAllowSwipingInDetailView(boolean allowSwipingInDetailView) { realmSet$allowSwipingInDetailView(allowSwipingInDetailView); }
    /**
     * The boolean getters here use a get prefix rather than the is prefix used in TWXCollection.
     */
    public boolean getAllowSwipingInDetailView() { return realmGet$allowSwipingInDetailView(); }

    public void setShowScrollbars(boolean showScrollbars) { realmSet$showScrollbars(showScrollbars); }
    public boolean getShowScrollbars() { return realmGet$showScrollbars(); }

    public void setPaddingTop(float paddingTop) { realmSet$paddingTop(paddingTop); }
    public float getPaddingTop() { return realmGet$paddingTop(); }

    public void setPaddingRight(float paddingRight) { realmSet$paddingRight(paddingRight); }
    public float getPaddingRight() { return realmGet$paddingRight(); }

    public void setPaddingBottom(float paddingBottom) { realmSet$paddingBottom(paddingBottom); }
    public float getPaddingBottom() { return realmGet$paddingBottom(); }

    public void setPaddingLeft(float paddingLeft) { realmSet$paddingLeft(paddingLeft); }
    public float getPaddingLeft() { return realmGet$paddingLeft(); }

    public void setSpacingHorizontal(int spacingHorizontal) { realmSet$spacingHorizontal(spacingHorizontal); }
    public int getSpacingHorizontal() { return realmGet$spacingHorizontal(); }

    public void setSpacingVertical(int spacingVertical) { realmSet$spacingVertical(spacingVertical); }
    public int getSpacingVertical() { return realmGet$spacingVertical(); }

    public void setScrollDirection(String scrollDirection) { realmSet$scrollDirection(scrollDirection); }
    public String getScrollDirection() { return realmGet$scrollDirection(); }

    public void setBackgroundColor(String backgroundColor) { realmSet$backgroundColor(backgroundColor); }
    public String getBackgroundColor() { return realmGet$backgroundColor(); }

    public void setTextColor(String textColor) { realmSet$textColor(textColor); }
    public String getTextColor() { return realmGet$textColor(); }

    public void setSessionId(String sessionId) { realmSet$sessionId(sessionId); }
    public String getSessionId() { return realmGet$sessionId(); }

    /**
     * Direct field reads, overridden by the proxy when the object is managed.
     */
    @Override public boolean realmGet$allowSwipingInDetailView() { return allowSwipingInDetailView; }
    @Override public String realmGet$backgroundColor() { return backgroundColor; }
    @Override public String realmGet$id() { return id; }
    @Override public int realmGet$numberOfColumns() { return numberOfColumns; }
    @Override public float realmGet$paddingBottom() { return paddingBottom; }
    @Override public float realmGet$paddingLeft() { return paddingLeft; }
    @Override public float realmGet$paddingRight() { return paddingRight; }
    @Override public float realmGet$paddingTop() { return paddingTop; }
    @Override public TWXProject realmGet$project() { return project; }
    @Override public String realmGet$projectId() { return projectId; }
    @Override public String realmGet$scrollDirection() { return scrollDirection; }
    @Override public String realmGet$sessionId() { return sessionId; }
    @Override public boolean realmGet$showScrollbars() { return showScrollbars; }
    @Override public int realmGet$spacingHorizontal() { return spacingHorizontal; }
    @Override public int realmGet$spacingVertical() { return spacingVertical; }
    @Override public String realmGet$textColor() { return textColor; }

    /**
     * Direct field writes; the managed proxy's overrides need an open write transaction.
     */
    @Override public void realmSet$allowSwipingInDetailView(boolean allowSwipingInDetailView) { this.allowSwipingInDetailView = allowSwipingInDetailView; }
    @Override public void realmSet$backgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
    @Override public void realmSet$id(String id) { this.id = id; }
    @Override public void realmSet$numberOfColumns(int numberOfColumns) { this.numberOfColumns = numberOfColumns; }
    @Override public void realmSet$paddingBottom(float paddingBottom) { this.paddingBottom = paddingBottom; }
    @Override public void realmSet$paddingLeft(float paddingLeft) { this.paddingLeft = paddingLeft; }
    @Override public void realmSet$paddingRight(float paddingRight) { this.paddingRight = paddingRight; }
    @Override public void realmSet$paddingTop(float paddingTop) { this.paddingTop = paddingTop; }
    @Override public void realmSet$project(TWXProject project) { this.project = project; }
    @Override public void realmSet$projectId(String projectId) { this.projectId = projectId; }
    @Override public void realmSet$scrollDirection(String scrollDirection) { this.scrollDirection = scrollDirection; }
    @Override public void realmSet$sessionId(String sessionId) { this.sessionId = sessionId; }
    @Override public void realmSet$showScrollbars(boolean showScrollbars) { this.showScrollbars = showScrollbars; }
    @Override public void realmSet$spacingHorizontal(int spacingHorizontal) { this.spacingHorizontal = spacingHorizontal; }
    @Override public void realmSet$spacingVertical(int spacingVertical) { this.spacingVertical = spacingVertical; }
    @Override public void realmSet$textColor(String textColor) { this.textColor = textColor; }

}

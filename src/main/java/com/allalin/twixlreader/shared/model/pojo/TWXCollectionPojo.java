/*
 * A serializable holder for one collection's settings, with plain accessors plus three small
 * methods that derive behavior from the stored values. sortField and sortAscending both read
 * sortMode and map it to a Realm field name and a Sort direction, so together they form one sort
 * specification. isPurchased combines the isFree flag with two external lookups keyed by
 * productIdentifier.
 */
package com.allalin.twixlreader.shared.model.pojo;

import android.content.Context;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.kits.TWXInAppPurchasesKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;

import io.realm.Sort;

import java.io.Serializable;

/**
 * All fields are String, boolean or long, so default Java serialization covers every field without
 * custom handling.
 */
public class TWXCollectionPojo implements Serializable {

    private String id;
    private String name;
    private String title;
    private String logoUrl;
    /**
     * When true, isPurchased returns true without consulting any purchase lookup.
     */
    private boolean isFree;
    /**
     * The key passed to both purchase lookups in isPurchased; this class never checks it for null
     * or empty.
     */
    private String productIdentifier;
    private String purchaseTitle;
    private String purchaseInfo;

    private String projectId;
    private String collectionStyleId;
    private boolean isRoot;
    private boolean isOffline;
    private boolean isHamburgerMenu;
    /**
     * Read by sortField and sortAscending; matching there ignores case.
     */
    private String sortMode;
    private String openCollectionAs;
    /**
     * Stored separately from openCollectionAs; no method here copies one into the other.
     */
    private String previousOpenCollectionAs;
    private boolean isMostRecent;
    private boolean requiresEntitlements;
    private String sessionId;
    /**
     * A long that defaults to 0 when never set.
     */
    private long sortOrder;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setIsFree(boolean isFree) {
        this.isFree = isFree;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setIsRoot(boolean isRoot) {
        this.isRoot = isRoot;
    }

    public boolean isRoot() {
        return isRoot;
    }

    /**
     * Unlike setIsFree and setIsRoot, this setter has no "Is" in its name, though it writes the
     * isMostRecent field.
     */
    public void setMostRecent(boolean mostRecent) {
        isMostRecent = mostRecent;
    }

    public boolean isMostRecent() {
        return isMostRecent;
    }

    public boolean isRequiresEntitlements() {
        return requiresEntitlements;
    }

    public void setRequiresEntitlements(boolean requiresEntitlements) {
        this.requiresEntitlements = requiresEntitlements;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setSortMode(String sortMode) {
        this.sortMode = sortMode;
    }

    public String getSortMode() {
        return sortMode;
    }

    public void setOpenCollectionAs(String openCollectionAs) {
        this.openCollectionAs = openCollectionAs;
    }

    public String getOpenCollectionAs() {
        return openCollectionAs;
    }

    public void setPreviousOpenCollectionAs(String previousOpenCollectionAs) {
        this.previousOpenCollectionAs = previousOpenCollectionAs;
    }

    public String getPreviousOpenCollectionAs() {
        return previousOpenCollectionAs;
    }


    public void setCollectionStyleId(String collectionStyleId) {
        this.collectionStyleId = collectionStyleId;
    }

    public String getCollectionStyleId() {
        return collectionStyleId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSortOrder(long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public void setPurchaseTitle(String purchaseTitle) {
        this.purchaseTitle = purchaseTitle;
    }

    public String getPurchaseTitle() {
        return purchaseTitle;
    }

    public void setPurchaseInfo(String purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }

    public String getPurchaseInfo() {
        return purchaseInfo;
    }

    public boolean isOffline() {
        return isOffline;
    }

    public void setIsOffline(boolean offline) {
        isOffline = offline;
    }

    public boolean isHamburgerMenu() {
        return isHamburgerMenu;
    }

    public void setIsHamburgerMenu(boolean hamburgerMenu) {
        isHamburgerMenu = hamburgerMenu;
    }

    /**
     * Must stay in step with sortAscending, which tests the same cases in the same order. A null,
     * empty or "publish-date" mode gives "publishedOn". The asc and desc modes for created and
     * title give the same field and differ only in direction. Any other value falls back to
     * "sortOrder". Example: "TITLE-DESC" matches case-insensitively and gives "title".
     */
    public String sortField() {
        String sortMode = getSortMode();
        // TextUtils.isEmpty is true for both null and "", so a missing mode takes the outer else
        // branch.
        if (!TextUtils.isEmpty(sortMode) && !sortMode.equalsIgnoreCase("publish-date")) {
            if (sortMode.equalsIgnoreCase("publish-date-asc")) {
                return "publishedOn";
            } else if (sortMode.equalsIgnoreCase("created-asc")) {
                return "createdOn";
            } else if (sortMode.equalsIgnoreCase("created-desc")) {
                return "createdOn";
            } else if (sortMode.equalsIgnoreCase("title-asc")) {
                return "title";
            } else if (sortMode.equalsIgnoreCase("title-desc")) {
                return "title";
            } else {
                // For an unrecognized mode such as "xyz", the sort uses the collection's stored
                // sort order field.
                return "sortOrder";
            }
        } else {
            return "publishedOn";
        }
    }

    /**
     * Gives the direction that goes with sortField. The default (null, empty or "publish-date") is
     * DESCENDING, so newest published items come first. "publish-date-asc", "created-asc" and
     * "title-asc" give ASCENDING. "created-desc" and "title-desc" give DESCENDING. Any
     * unrecognized mode gives ASCENDING, paired with "sortOrder".
     */
    public Sort sortAscending() {
        String sortMode = getSortMode();
        if (!TextUtils.isEmpty(sortMode) && !sortMode.equalsIgnoreCase("publish-date")) {
            if (sortMode.equalsIgnoreCase("publish-date-asc")) {
                return Sort.ASCENDING;
            } else if (sortMode.equalsIgnoreCase("created-asc")) {
                return Sort.ASCENDING;
            } else if (sortMode.equalsIgnoreCase("created-desc")) {
                return Sort.DESCENDING;
            } else if (sortMode.equalsIgnoreCase("title-asc")) {
                return Sort.ASCENDING;
            } else if (sortMode.equalsIgnoreCase("title-desc")) {
                return Sort.DESCENDING;
            } else {
                return Sort.ASCENDING;
            }
        } else {
            // This DESCENDING pairs with "publishedOn" from sortField's matching branch.
            return Sort.DESCENDING;
        }
    }

    /**
     * The context is used only by the preferences lookup.
     */
    public boolean isPurchased(Context context) {
        // Short-circuit order: a free collection returns true before either lookup runs, and the
        // preferences check runs only if the in-app purchase kit reports the product as not
        // purchased.
        return isFree || TWXInAppPurchasesKit.productIdentiferIsPurchased(getProductIdentifier()) || TWXPreferences.isRegisteredAsPurchase(getProductIdentifier(), context);
    }

}

/*
 * Defines a Realm-persisted collection record and adds the small amount of logic built on top of
 * its stored fields. The public getters and setters all go through the realmGet$/realmSet$
 * methods; a managed Realm proxy subclass overrides those to read and write the database, while an
 * unmanaged instance just uses the plain fields below. sortField and sortAscending both decode the
 * same sortMode string, so together they give a field name and a direction for a Realm sort.
 * isPurchased combines the free flag with two purchase lookups. getAnalyticsNameForViewMode builds
 * a slash-separated label from the linked project's name and this collection's name.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.kits.TWXInAppPurchasesKit;
import com.allalin.twixlreader.shared.model.TWXPreferences;

import io.realm.RealmObject;
import io.realm.Sort;
import io.realm.TWXCollectionRealmProxyInterface;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

/**
 * Serializable lets an instance be put into an Intent extra or a Bundle, and the proxy interface
 * fixes the realmGet$/realmSet$ accessor names that Realm overrides for managed objects.
 */
public class TWXCollection extends RealmObject implements Serializable, TWXCollectionRealmProxyInterface {

    @PrimaryKey
    @Required
    private String id;

    private String name;
    private String title;
    private boolean isFree;
    private boolean isRoot;
    private boolean isMostRecent;
    private boolean requiresEntitlements;
    private String logoUrl;
    private String productIdentifier;
    private String sortMode;
    private String openCollectionAs;
    private String previousOpenCollectionAs;
    private String collectionStyleId;
    /**
     * The linked style object is stored next to its id string; the setters do not keep the two in
     * step, so whoever fills them in must set both.
     */
    private TWXCollectionStyle collectionStyle;
    private boolean isOffline;
    private boolean isHamburgerMenu;

    private String purchaseTitle;
    private String purchaseInfo;

    /**
     * Indexed because queries filter collections by project; the project link below is stored
     * separately from this id.
     */
    @Index
    private String projectId;
    private TWXProject project;

    @Index
    private String sessionId;

    /**
     * Indexed because sortOrder is the sort field sortField falls back to when sortMode holds an
     * unrecognised non-empty value.
     */
    @Index
    private long sortOrder;

    /**
     * Only a managed proxy subclass is a RealmObjectProxy, so a plain new TWXCollection() skips
     * the context injection and starts unmanaged.
     */
    public TWXCollection() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Every public accessor delegates to its realmGet$/realmSet$ counterpart rather than touching
     * the field, so a managed instance reads and writes through to the database.
     */
    public void setId(String id) { realmSet$id(id); }
    public String getId() { return realmGet$id(); }

    public void setName(String name) { realmSet$name(name); }
    public String getName() { return realmGet$name(); }

    public void setTitle(String title) { realmSet$title(title); }
    public String getTitle() { return realmGet$title(); }

    public void setIsFree(boolean isFree) { realmSet$isFree(isFree); }
    public boolean isFree() { return realmGet$isFree(); }

    public void setIsRoot(boolean isRoot) { realmSet$isRoot(isRoot); }
    public boolean isRoot() { return realmGet$isRoot(); }

    public void setMostRecent(boolean mostRecent) { realmSet$isMostRecent(mostRecent); }
    public boolean isMostRecent() { return realmGet$isMostRecent(); }

    public boolean isRequiresEntitlements() { return realmGet$requiresEntitlements(); }
    public void setRequiresEntitlements(boolean requiresEntitlements) { realmSet$requiresEntitlements(requiresEntitlements); }

    public void setLogoUrl(String logoUrl) { realmSet$logoUrl(logoUrl); }
    public String getLogoUrl() { return realmGet$logoUrl(); }

    public void setProductIdentifier(String productIdentifier) { realmSet$productIdentifier(productIdentifier); }
    public String getProductIdentifier() { return realmGet$productIdentifier(); }

    public void setSortMode(String sortMode) { realmSet$sortMode(sortMode); }
    public String getSortMode() { return realmGet$sortMode(); }

    public void setOpenCollectionAs(String openCollectionAs) { realmSet$openCollectionAs(openCollectionAs); }
    public String getOpenCollectionAs() { return realmGet$openCollectionAs(); }

    public void setPreviousOpenCollectionAs(String previousOpenCollectionAs) { realmSet$previousOpenCollectionAs(previousOpenCollectionAs); }
    public String getPreviousOpenCollectionAs() { return realmGet$previousOpenCollectionAs(); }

    public void setCollectionStyleId(String collectionStyleId) { realmSet$collectionStyleId(collectionStyleId); }
    public String getCollectionStyleId() { return realmGet$collectionStyleId(); }

    public void setCollectionStyle(TWXCollectionStyle collectionStyle) {
        realmSet$collectionStyle(collectionStyle);
    }
    public TWXCollectionStyle getCollectionStyle() { return realmGet$collectionStyle(); }

    public void setProjectId(String projectId) { realmSet$projectId(projectId); }
    public String getProjectId() { return realmGet$projectId(); }

    public void setProject(TWXProject project) { realmSet$project(project); }
    public TWXProject getProject() { return realmGet$project(); }

    public void setSessionId(String sessionId) { realmSet$sessionId(sessionId); }
    public String getSessionId() { return realmGet$sessionId(); }

    public void setSortOrder(long sortOrder) { realmSet$sortOrder(sortOrder); }
    public long getSortOrder() { return realmGet$sortOrder(); }

    public void setPurchaseTitle(String purchaseTitle) { realmSet$purchaseTitle(purchaseTitle); }
    public String getPurchaseTitle() { return realmGet$purchaseTitle(); }

    public void setPurchaseInfo(String purchaseInfo) { realmSet$purchaseInfo(purchaseInfo); }
    public String getPurchaseInfo() { return realmGet$purchaseInfo(); }

    public boolean isOffline() { return realmGet$isOffline(); }
    public void setIsOffline(boolean offline) { realmSet$isOffline(offline); }

    public boolean isHamburgerMenu() { return realmGet$isHamburgerMenu(); }
    public void setIsHamburgerMenu(boolean hamburgerMenu) { realmSet$isHamburgerMenu(hamburgerMenu); }

    /**
     * Maps sortMode case-insensitively to a field name, always alongside sortAscending, which
     * decodes the same strings. For example "Title-Desc" gives "title", and "created-asc" gives
     * "createdOn". An unrecognised non-empty value such as "manual" keeps the default "sortOrder".
     * publishedOn and createdOn are not fields of this class.
     */
    public String sortField() {
        String sortField = "sortOrder";

        String sortMode = getSortMode();
        // A null or empty sortMode is handled the same way as "publish-date". TextUtils.isEmpty is
        // checked first, so equalsIgnoreCase is never called on null.
        if (TextUtils.isEmpty(sortMode) || sortMode.equalsIgnoreCase("publish-date")) {
            sortField = "publishedOn";
        } else if (sortMode.equalsIgnoreCase("publish-date-asc")) {
            sortField = "publishedOn";
        } else if (sortMode.equalsIgnoreCase("created-asc")) {
            sortField = "createdOn";
        } else if (sortMode.equalsIgnoreCase("created-desc")) {
            sortField = "createdOn";
        } else if (sortMode.equalsIgnoreCase("title-asc")) {
            sortField = "title";
        } else if (sortMode.equalsIgnoreCase("title-desc")) {
            sortField = "title";
        }

        return sortField;
    }

    /**
     * Despite its name, this returns the sort direction that pairs with sortField. Null, empty or
     * "publish-date" gives DESCENDING (newest first), and so do "created-desc" and "title-desc".
     * Any other recognised mode, or an unrecognised value, gives ASCENDING. So "manual" sorts by
     * sortOrder ascending.
     */
    public Sort sortAscending() {
        Sort sortAscending = Sort.ASCENDING;

        String sortMode = getSortMode();
        if (TextUtils.isEmpty(sortMode) || sortMode.equalsIgnoreCase("publish-date")) {
            sortAscending = Sort.DESCENDING;
        } else if (sortMode.equalsIgnoreCase("publish-date-asc")) {
            sortAscending = Sort.ASCENDING;
        } else if (sortMode.equalsIgnoreCase("created-asc")) {
            sortAscending = Sort.ASCENDING;
        } else if (sortMode.equalsIgnoreCase("created-desc")) {
            sortAscending = Sort.DESCENDING;
        } else if (sortMode.equalsIgnoreCase("title-asc")) {
            sortAscending = Sort.ASCENDING;
        } else if (sortMode.equalsIgnoreCase("title-desc")) {
            sortAscending = Sort.DESCENDING;
        }

        return sortAscending;
    }

    /**
     * Checks in short-circuit order: free collections pass immediately, then the in-app purchase
     * kit is asked about the product id, and only then the purchase registration kept in
     * preferences. Context is needed only for that last check.
     */
    public boolean isPurchased(Context context) {
        return realmGet$isFree() || TWXInAppPurchasesKit.productIdentiferIsPurchased(getProductIdentifier()) || TWXPreferences.isRegisteredAsPurchase(getProductIdentifier(), context);
    }

    /**
     * The project link must be set, since its name is read with no null check. For project "News",
     * collection "Daily" and viewMode "grid", the result is "News/Daily/grid".
     */
    public String getAnalyticsNameForViewMode(String viewMode) {
        return realmGet$project().getName() + "/" + realmGet$name() + "/" + viewMode;
    }

    /**
     * Plain field reads; on a managed object the Realm proxy overrides these to read from the
     * database instead.
     */
    @Override public TWXCollectionStyle realmGet$collectionStyle() { return collectionStyle; }
    @Override public String realmGet$collectionStyleId() { return collectionStyleId; }
    @Override public String realmGet$id() { return id; }
    @Override public boolean realmGet$isFree() { return isFree; }
    @Override public boolean realmGet$isHamburgerMenu() { return isHamburgerMenu; }
    @Override public boolean realmGet$isMostRecent() { return isMostRecent; }
    @Override public boolean realmGet$isOffline() { return isOffline; }
    @Override public boolean realmGet$isRoot() { return isRoot; }
    @Override public String realmGet$logoUrl() { return logoUrl; }
    @Override public String realmGet$name() { return name; }
    @Override public String realmGet$openCollectionAs() { return openCollectionAs; }
    @Override public String realmGet$previousOpenCollectionAs() { return previousOpenCollectionAs; }
    @Override public String realmGet$productIdentifier() { return productIdentifier; }
    @Override public TWXProject realmGet$project() { return project; }
    @Override public String realmGet$projectId() { return projectId; }
    @Override public String realmGet$purchaseInfo() { return purchaseInfo; }
    @Override public String realmGet$purchaseTitle() { return purchaseTitle; }
    @Override public boolean realmGet$requiresEntitlements() { return requiresEntitlements; }
    @Override public String realmGet$sessionId() { return sessionId; }
    @Override public String realmGet$sortMode() { return sortMode; }
    @Override public long realmGet$sortOrder() { return sortOrder; }
    @Override public String realmGet$title() { return title; }

    /**
     * Plain field writes; on a managed object the proxy's overrides write to the database, which
     * Realm only allows inside a write transaction.
     */
    @Override public void realmSet$collectionStyle(TWXCollectionStyle collectionStyle) { this.collectionStyle = collectionStyle; }
    @Override public void realmSet$collectionStyleId(String collectionStyleId) { this.collectionStyleId = collectionStyleId; }
    @Override public void realmSet$id(String id) { this.id = id; }
    @Override public void realmSet$isFree(boolean isFree) { this.isFree = isFree; }
    @Override public void realmSet$isHamburgerMenu(boolean isHamburgerMenu) { this.isHamburgerMenu = isHamburgerMenu; }
    @Override public void realmSet$isMostRecent(boolean isMostRecent) { this.isMostRecent = isMostRecent; }
    @Override public void realmSet$isOffline(boolean isOffline) { this.isOffline = isOffline; }
    @Override public void realmSet$isRoot(boolean isRoot) { this.isRoot = isRoot; }
    @Override public void realmSet$logoUrl(String logoUrl) { this.logoUrl = logoUrl; }
    @Override public void realmSet$name(String name) { this.name = name; }
    @Override public void realmSet$openCollectionAs(String openCollectionAs) { this.openCollectionAs = openCollectionAs; }
    @Override public void realmSet$previousOpenCollectionAs(String previousOpenCollectionAs) { this.previousOpenCollectionAs = previousOpenCollectionAs; }
    @Override public void realmSet$productIdentifier(String productIdentifier) { this.productIdentifier = productIdentifier; }
    @Override public void realmSet$project(TWXProject project) { this.project = project; }
    @Override public void realmSet$projectId(String projectId) { this.projectId = projectId; }
    @Override public void realmSet$purchaseInfo(String purchaseInfo) { this.purchaseInfo = purchaseInfo; }
    @Override public void realmSet$purchaseTitle(String purchaseTitle) { this.purchaseTitle = purchaseTitle; }
    @Override public void realmSet$requiresEntitlements(boolean requiresEntitlements) { this.requiresEntitlements = requiresEntitlements; }
    @Override public void realmSet$sessionId(String sessionId) { this.sessionId = sessionId; }
    @Override public void realmSet$sortMode(String sortMode) { this.sortMode = sortMode; }
    @Override public void realmSet$sortOrder(long sortOrder) { this.sortOrder = sortOrder; }
    @Override public void realmSet$title(String title) { this.title = title; }

}

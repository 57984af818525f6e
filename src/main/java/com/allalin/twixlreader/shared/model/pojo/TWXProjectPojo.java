/*
 * Holds one project's settings in mutable fields, each with a setter and a getter, and has no
 * constructor logic or validation. Two methods derive values: supportsEntitlements() tests whether
 * the entitlements URL is non-empty, and hasEntitlementToken() does the same test on the stored
 * token. Setting the token is the one write with a side effect, because it logs a line that
 * includes the project id. Nothing enforces an order of setter calls, and the class does not check
 * that fields agree with one another.
 */
package com.allalin.twixlreader.shared.model.pojo;

import android.text.TextUtils;

import com.allalin.twixlreader.shared.core.TWXLogger;

import java.util.Date;

/**
 * Every field keeps the Java default until its setter runs: strings and nextFullReload are null,
 * booleans false and floats 0. A getter called too early therefore returns a value that callers
 * cannot tell apart from an explicit null, false or 0.
 */
public class TWXProjectPojo {
    private String id;
    private String name;
    /**
     * Kept apart from name, and no method here derives one from the other, so each must be set on
     * its own.
     */
    private String sortName;
    private String etag;
    private String accountName;
    private String mode;
    private String title;
    private String applicationIdentifier;
    private String subscriptionType;
    private String summary;
    private String logoUrl;
    private String navBarForegroundColor;
    private String navBarBackgroundColor;
    private String navBarTintColor;
    private String appTintColor;
    private String supportEmail;
    private boolean promptForAppStoreRating;
    private boolean allowSocialSharing;
    private String supportedOrientations;
    private String googleAnalyticsKeyIos;
    private String googleAnalyticsKeyAndroid;
    private String contentId;
    private String titleFontId;
    private String actionsFontId;
    /**
     * Font sizes stay 0 until set, and there is no range check, so zero or negative sizes pass
     * straight through to callers.
     */
    private float titleFontSize;
    private float actionsFontSize;
    private String sessionId;
    private String entitlementsUrl;
    private String entitlementsUrlStyle;
    /**
     * The entitlement flags are independent of entitlementsUrl. entitlementsRequired can be true
     * while supportsEntitlements() returns false, because nothing here ties them together.
     */
    private boolean entitlementsRequired;
    private boolean entitlementsAutoLogout;
    private String entitlementsLoginTitle;
    private String entitlementsLoginDescription;
    private String entitlementsLogoutTitle;
    private String entitlementsLogoutDescription;
    /**
     * This is the only field whose setter has a side effect, a log line. It is also the value
     * hasEntitlementToken() tests.
     */
    private String entitlementToken;
    private boolean useHamburgerMenu;
    /**
     * Menu width and height are plain floats with no unit or bound enforced here, and they default
     * to 0.
     */
    private float hamburgerMenuWidth;
    private float hamburgerMenuHeight;
    /**
     * Held by reference: the setter stores the Date it receives and the getter returns that same
     * object. Mutating the returned Date therefore changes the stored reload time.
     */
    private Date nextFullReload;
    private boolean offlineMode;
    private boolean allowCollectionDownload;
    private String privacyPolicyButtonTitle;
    private String privacyPolicyUrl;
    private boolean keepAllDataOffline;
    private String searchCellStyleId;
    private String searchCollectionStyleId;

    // Getters and Setters
    public void setId(String id) { this.id = id;}
    public String getId(){return this.id;}

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return this.name;
    }

    public String getSortName() {
        return sortName;
    }
    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public String getMode() {
        return mode;
    }
    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getEtag() {
        return etag;
    }
    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
    public String getAccountName() {
        return this.accountName;
    }

    public void setTitle(String title) {this.title = title;}
    public String getTitle() {return this.title;}

    public void setApplicationIdentifier(String applicationIdentifier) {this.applicationIdentifier = applicationIdentifier;}
    public String getApplicationIdentifier() {return this.applicationIdentifier;}

    public void setSubscriptionType(String subscriptionType) {this.subscriptionType = subscriptionType;}
    public String getSubscriptionType() {return this.subscriptionType;}

    public void setSummary(String summary) {this.summary = summary;}
    public String getSummary() {return this.summary;}

    public void setLogoUrl(String logoUrl) {this.logoUrl = logoUrl;}
    public String getLogoUrl() {return this.logoUrl;}

    public void setNavBarForegroundColor(String navBarForegroundColor) {this.navBarForegroundColor = navBarForegroundColor;}
    public String getNavBarForegroundColor() {return this.navBarForegroundColor;}

    public void setNavBarBackgroundColor(String navBarBackgroundColor) {this.navBarBackgroundColor = navBarBackgroundColor;}
    public String getNavBarBackgroundColor() {return this.navBarBackgroundColor;}

    public void setNavBarTintColor(String navBarTintColor) {this.navBarTintColor = navBarTintColor;}
    public String getNavBarTintColor() {return this.navBarTintColor;}

    public void setAppTintColor(String appTintColor) {this.appTintColor = appTintColor;}
    public String getAppTintColor() {return this.appTintColor;}

    public void setSupportEmail(String supportEmail) {this.supportEmail = supportEmail; }
    public String getSupportEmail() {return this.supportEmail; }

    public boolean isPromptForAppStoreRating() {
        return promptForAppStoreRating;
    }
    public void setPromptForAppStoreRating(boolean promptForAppStoreRating) {
        this.promptForAppStoreRating = promptForAppStoreRating;
    }

    public void setAllowSocialSharing(boolean allowSocialSharing) { this.allowSocialSharing = allowSocialSharing; }
    public boolean getAllowSocialSharing() { return this.allowSocialSharing; }

    public void setGoogleAnalyticsKeyIos(String googleAnalyticsKeyIos) {this.googleAnalyticsKeyIos = googleAnalyticsKeyIos;}
    public String getGoogleAnalyticsKeyIos() {return this.googleAnalyticsKeyIos;}

    public String getGoogleAnalyticsKeyAndroid() {
        return googleAnalyticsKeyAndroid;
    }
    public void setGoogleAnalyticsKeyAndroid(String googleAnalyticsKeyAndroid) {
        this.googleAnalyticsKeyAndroid = googleAnalyticsKeyAndroid;
    }

    public void setSupportedOrientations(String supportedOrientations) {this.supportedOrientations = supportedOrientations; }
    public String getSupportedOrientations() {return this.supportedOrientations; }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }
    public String getContentId() {
        return this.contentId;
    }

    public void setTitleFontId(String titleFontId) {
        this.titleFontId = titleFontId;
    }
    public String getTitleFontId() {
        return this.titleFontId;
    }

    public void setActionsFontId(String actionsFontId) {
        this.actionsFontId = actionsFontId;
    }
    public String getActionsFontId() {
        return this.actionsFontId;
    }

    public void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
    }
    public float getTitleFontSize() {
        return this.titleFontSize;
    }

    public void setActionsFontSize(float actionsFontSize) {
        this.actionsFontSize = actionsFontSize;
    }
    public float getActionsFontSize() {
        return this.actionsFontSize;
    }

    public void setSessionId(String sessionId) {this.sessionId = sessionId; }
    public String getSessionId() { return this.sessionId; }

    public String getEntitlementsUrl() {
        return entitlementsUrl;
    }
    public void setEntitlementsUrl(String entitlementsUrl) {
        this.entitlementsUrl = entitlementsUrl;
    }

    public String getEntitlementsUrlStyle() {
        return entitlementsUrlStyle;
    }
    public void setEntitlementsUrlStyle(String entitlementsUrlStyle) {
        this.entitlementsUrlStyle = entitlementsUrlStyle;
    }

    public boolean isEntitlementsRequired() {
        return entitlementsRequired;
    }
    public void setEntitlementsRequired(boolean entitlementsRequired) {
        this.entitlementsRequired = entitlementsRequired;
    }

    public boolean isEntitlementsAutoLogout() {
        return entitlementsAutoLogout;
    }
    public void setEntitlementsAutoLogout(boolean entitlementsAutoLogout) {
        this.entitlementsAutoLogout = entitlementsAutoLogout;
    }

    public String getEntitlementsLoginTitle() {
        return entitlementsLoginTitle;
    }
    public void setEntitlementsLoginTitle(String entitlementsLoginTitle) {
        this.entitlementsLoginTitle = entitlementsLoginTitle;
    }

    public String getEntitlementsLogoutTitle() {
        return entitlementsLogoutTitle;
    }
    public void setEntitlementsLogoutTitle(String entitlementsLogoutTitle) {
        this.entitlementsLogoutTitle = entitlementsLogoutTitle;
    }

    public String getEntitlementToken() {
        return entitlementToken;
    }
    /**
     * Logs before assigning, using the project id and fixed text but not the token value. If the
     * id is still unset, string concatenation makes the line start with "null". A null or empty
     * token is accepted and makes hasEntitlementToken() return false.
     */
    public void setEntitlementToken(String entitlementToken) {
        TWXLogger.info(getId() + " | Setting entitlement token (2)");
        this.entitlementToken = entitlementToken;
    }

    public boolean isUseHamburgerMenu() {
        return useHamburgerMenu;
    }
    public void setUseHamburgerMenu(boolean useHamburgerMenu) {
        this.useHamburgerMenu = useHamburgerMenu;
    }

    public void setHamburgerMenuWidth(float hamburgerMenuWidth) {
        this.hamburgerMenuWidth = hamburgerMenuWidth;
    }
    public float getHamburgerMenuWidth() {
        return this.hamburgerMenuWidth;
    }

    public void setHamburgerMenuHeight(float hamburgerMenuHeight) {
        this.hamburgerMenuHeight = hamburgerMenuHeight;
    }
    public float getHamburgerMenuHeight() {
        return this.hamburgerMenuHeight;
    }

    public void setNextFullReload(Date nextFullReload) {
        this.nextFullReload = nextFullReload;
    }
    public Date getNextFullReload() {
        return this.nextFullReload;
    }

    /**
     * Reads through the getter rather than the field, so a subclass overriding getEntitlementsUrl
     * would change the result. TextUtils.isEmpty is true only for null or length 0: null or ""
     * gives false here, while " " gives true because whitespace is not trimmed.
     */
    public boolean supportsEntitlements() {
        return !TextUtils.isEmpty(getEntitlementsUrl());
    }

    /**
     * Applies the same test to the token. After setEntitlementToken("") or
     * setEntitlementToken(null) this returns false, and any non-empty string, even one space,
     * returns true.
     */
    public boolean hasEntitlementToken() {
        return !TextUtils.isEmpty(getEntitlementToken());
    }

    public boolean isOfflineMode() { return offlineMode; }
    public void setOfflineMode(boolean offlineMode) { this.offlineMode = offlineMode; }

    /**
     * Has a bare name with no is or get prefix, but it is a plain field read with no derived
     * logic.
     */
    public boolean allowCollectionDownload() { return allowCollectionDownload; }
    public void setAllowCollectionDownload(boolean allowCollectionDownload) { this.allowCollectionDownload = allowCollectionDownload; }

    public String getPrivacyPolicyButtonTitle() { return privacyPolicyButtonTitle; }
    public void setPrivacyPolicyButtonTitle(String privacyPolicyButtonTitle) { this.privacyPolicyButtonTitle = privacyPolicyButtonTitle; }

    public String getPrivacyPolicyUrl() { return privacyPolicyUrl; }
    public void setPrivacyPolicyUrl(String privacyPolicyUrl) { this.privacyPolicyUrl = privacyPolicyUrl; }

    /**
     * Reads keepAllDataOffline, which is stored separately from offlineMode; nothing here keeps
     * the two flags consistent.
     */
    public boolean getKeepAllDataOffline() { return keepAllDataOffline; }
    public void setKeepAllDataOffline(boolean keepAllDataOffline) { this.keepAllDataOffline = keepAllDataOffline; }

    public String getEntitlementsLoginDescription() { return entitlementsLoginDescription; }
    public void setEntitlementsLoginDescription(String entitlementsLoginDescription) { this.entitlementsLoginDescription = entitlementsLoginDescription; }

    public String getEntitlementsLogoutDescription() { return entitlementsLogoutDescription; }
    public void setEntitlementsLogoutDescription(String entitlementsLogoutDescription) { this.entitlementsLogoutDescription = entitlementsLogoutDescription; }

    public String getSearchCellStyleId() { return searchCellStyleId; }
    public void setSearchCellStyleId(String searchCellStyleId) { this.searchCellStyleId = searchCellStyleId; }

    public String getSearchCollectionStyleId() { return searchCollectionStyleId; }
    public void setSearchCollectionStyleId(String searchCollectionStyleId) { this.searchCollectionStyleId = searchCollectionStyleId; }

}

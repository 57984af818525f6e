/*
 * Declares Realm's get/set accessor pairs for one analytics view record. Besides the record,
 * project and session ids and the provider, it keeps which collection and content item were
 * viewed, plus an analytics name, view type, view mode and orientation, all as strings, and the
 * creation time as a Date.
 */
package io.realm;

import java.util.Date;

public interface TWXAnalyticsViewRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$projectId();
    public void realmSet$projectId(String value);
    public String realmGet$sessionId();
    public void realmSet$sessionId(String value);
    public String realmGet$provider();
    public void realmSet$provider(String value);
    public String realmGet$collectionId();
    public void realmSet$collectionId(String value);
    public String realmGet$contentItemId();
    public void realmSet$contentItemId(String value);
    public String realmGet$analyticsName();
    public void realmSet$analyticsName(String value);
    public String realmGet$viewType();
    public void realmSet$viewType(String value);
    public String realmGet$viewMode();
    public void realmSet$viewMode(String value);
    public String realmGet$orientation();
    public void realmSet$orientation(String value);
    public Date realmGet$createdOn();
    public void realmSet$createdOn(Date value);
    /**
     * Page and status are primitive ints, so they can't hold null.
     */
    public int realmGet$page();
    public void realmSet$page(int value);
    public int realmGet$status();
    public void realmSet$status(int value);
}

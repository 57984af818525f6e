/*
 * Declares Realm's get/set accessor pairs for an analytics session record: string ids for the
 * record, project and session, a provider name, start and end times as Date values, and an int
 * status.
 */
package io.realm;

import java.util.Date;

public interface TWXAnalyticsSessionRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$projectId();
    public void realmSet$projectId(String value);
    public String realmGet$sessionId();
    public void realmSet$sessionId(String value);
    public String realmGet$provider();
    public void realmSet$provider(String value);
    public Date realmGet$startTime();
    public void realmSet$startTime(Date value);
    public Date realmGet$endTime();
    public void realmSet$endTime(Date value);
    public int realmGet$status();
    public void realmSet$status(int value);
}

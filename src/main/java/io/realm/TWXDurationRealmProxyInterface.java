/*
 * Declares Realm's get/set accessor pairs for a duration record: its id, its project by id and by
 * linked object, a product identifier, a title, a summary, an int duration and a session id.
 */
package io.realm;

import com.allalin.twixlreader.shared.model.realm.TWXProject;

public abstract interface TWXDurationRealmProxyInterface
{
  public abstract String realmGet$id();
  
  public abstract void realmSet$id(String paramString);
  
  public abstract String realmGet$projectId();
  
  public abstract void realmSet$projectId(String paramString);
  
  public abstract TWXProject realmGet$project();
  
  public abstract void realmSet$project(TWXProject paramTWXProject);
  
  public abstract String realmGet$productIdentifier();
  
  public abstract void realmSet$productIdentifier(String paramString);
  
  public abstract String realmGet$title();
  
  public abstract void realmSet$title(String paramString);
  
  public abstract String realmGet$summary();
  
  public abstract void realmSet$summary(String paramString);
  
  /**
   * The duration is a primitive int, so it can't hold null.
   */
  public abstract int realmGet$duration();
  
  public abstract void realmSet$duration(int paramInt);
  
  public abstract String realmGet$sessionId();
  
  public abstract void realmSet$sessionId(String paramString);
}

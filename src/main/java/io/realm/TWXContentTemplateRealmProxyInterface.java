/*
 * Declares Realm's get/set accessor pairs for a content template: its id, its project by id and by
 * linked object, a name, a data string, a checksum and a session id.
 */
package io.realm;

import com.allalin.twixlreader.shared.model.realm.TWXProject;

public abstract interface TWXContentTemplateRealmProxyInterface
{
  public abstract String realmGet$id();
  
  public abstract void realmSet$id(String paramString);
  
  public abstract String realmGet$projectId();
  
  public abstract void realmSet$projectId(String paramString);
  
  public abstract TWXProject realmGet$project();
  
  public abstract void realmSet$project(TWXProject paramTWXProject);
  
  public abstract String realmGet$name();
  
  public abstract void realmSet$name(String paramString);
  
  public abstract String realmGet$data();
  
  public abstract void realmSet$data(String paramString);
  
  /**
   * The checksum is stored next to the data as a plain string; nothing here computes or checks it.
   */
  public abstract String realmGet$checksum();
  
  public abstract void realmSet$checksum(String paramString);
  
  public abstract String realmGet$sessionId();
  
  public abstract void realmSet$sessionId(String paramString);
}

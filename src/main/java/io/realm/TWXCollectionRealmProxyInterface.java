/*
 * Declares Realm's get/set accessor pairs for a collection record. It links to its project and its
 * collection style both by an id string and by a linked object, and holds display text (title,
 * name, logo url, purchase title and info), a sort mode string with a long sort order, how the
 * collection opens together with the previous value of that setting, and several boolean flags.
 */
package io.realm;

import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

public abstract interface TWXCollectionRealmProxyInterface
{
  public abstract String realmGet$id();
  
  public abstract void realmSet$id(String paramString);
  
  public abstract String realmGet$projectId();
  
  public abstract void realmSet$projectId(String paramString);
  
  public abstract TWXProject realmGet$project();
  
  public abstract void realmSet$project(TWXProject paramTWXProject);
  
  /**
   * The style is kept both as collectionStyleId and as a linked TWXCollectionStyle, and each form
   * has its own setter.
   */
  public abstract String realmGet$collectionStyleId();
  
  public abstract void realmSet$collectionStyleId(String paramString);
  
  public abstract TWXCollectionStyle realmGet$collectionStyle();
  
  public abstract void realmSet$collectionStyle(TWXCollectionStyle paramTWXCollectionStyle);
  
  public abstract String realmGet$productIdentifier();
  
  public abstract void realmSet$productIdentifier(String paramString);
  
  public abstract String realmGet$title();
  
  public abstract void realmSet$title(String paramString);
  
  public abstract String realmGet$name();
  
  public abstract void realmSet$name(String paramString);
  
  public abstract String realmGet$logoUrl();
  
  public abstract void realmSet$logoUrl(String paramString);
  
  public abstract String realmGet$sortMode();
  
  public abstract void realmSet$sortMode(String paramString);
  
  /**
   * Sort order is a long, while the sort mode beside it is a free string.
   */
  public abstract long realmGet$sortOrder();
  
  public abstract void realmSet$sortOrder(long paramLong);
  
  /**
   * The flags are primitive booleans, so they can't hold null.
   */
  public abstract boolean realmGet$isRoot();
  
  public abstract void realmSet$isRoot(boolean paramBoolean);
  
  public abstract boolean realmGet$isFree();
  
  public abstract void realmSet$isFree(boolean paramBoolean);
  
  public abstract boolean realmGet$isOffline();
  
  public abstract void realmSet$isOffline(boolean paramBoolean);
  
  public abstract boolean realmGet$isMostRecent();
  
  public abstract void realmSet$isMostRecent(boolean paramBoolean);
  
  /**
   * openCollectionAs has a companion previousOpenCollectionAs, a second string field of the same
   * kind.
   */
  public abstract String realmGet$openCollectionAs();
  
  public abstract void realmSet$openCollectionAs(String paramString);
  
  public abstract String realmGet$previousOpenCollectionAs();
  
  public abstract void realmSet$previousOpenCollectionAs(String paramString);
  
  public abstract String realmGet$purchaseTitle();
  
  public abstract void realmSet$purchaseTitle(String paramString);
  
  public abstract String realmGet$purchaseInfo();
  
  public abstract void realmSet$purchaseInfo(String paramString);
  
  public abstract String realmGet$sessionId();
  
  public abstract void realmSet$sessionId(String paramString);
  
  public abstract boolean realmGet$isHamburgerMenu();
  
  public abstract void realmSet$isHamburgerMenu(boolean paramBoolean);
  
  public abstract boolean realmGet$requiresEntitlements();
  
  public abstract void realmSet$requiresEntitlements(boolean paramBoolean);
}

/*
 * Declares Realm's get/set accessor pairs for a collection style, the record
 * TWXSearchCollectionView reads to color, orient and scroll its list. It holds colors as strings,
 * a column count and spacings as ints, paddings as floats, a scroll direction string, and flags
 * for scrollbars and swiping.
 */
package io.realm;

import com.allalin.twixlreader.shared.model.realm.TWXProject;

public abstract interface TWXCollectionStyleRealmProxyInterface
{
  public abstract String realmGet$id();
  
  public abstract void realmSet$id(String paramString);
  
  public abstract String realmGet$projectId();
  
  public abstract void realmSet$projectId(String paramString);
  
  public abstract TWXProject realmGet$project();
  
  public abstract void realmSet$project(TWXProject paramTWXProject);
  
  /**
   * The search view treats a null background color as white.
   */
  public abstract String realmGet$backgroundColor();
  
  public abstract void realmSet$backgroundColor(String paramString);
  
  public abstract String realmGet$textColor();
  
  public abstract void realmSet$textColor(String paramString);
  
  /**
   * The column count and both spacings are ints, while the four paddings below are floats.
   */
  public abstract int realmGet$numberOfColumns();
  
  public abstract void realmSet$numberOfColumns(int paramInt);
  
  public abstract int realmGet$spacingVertical();
  
  public abstract void realmSet$spacingVertical(int paramInt);
  
  public abstract int realmGet$spacingHorizontal();
  
  public abstract void realmSet$spacingHorizontal(int paramInt);
  
  public abstract float realmGet$paddingLeft();
  
  public abstract void realmSet$paddingLeft(float paramFloat);
  
  public abstract float realmGet$paddingTop();
  
  public abstract void realmSet$paddingTop(float paramFloat);
  
  public abstract float realmGet$paddingRight();
  
  public abstract void realmSet$paddingRight(float paramFloat);
  
  public abstract float realmGet$paddingBottom();
  
  public abstract void realmSet$paddingBottom(float paramFloat);
  
  /**
   * The search view compares this to "horizontal"; any other value gives a vertical list.
   */
  public abstract String realmGet$scrollDirection();
  
  public abstract void realmSet$scrollDirection(String paramString);
  
  /**
   * This single flag turns both scrollbars of the search list on or off.
   */
  public abstract boolean realmGet$showScrollbars();
  
  public abstract void realmSet$showScrollbars(boolean paramBoolean);
  
  public abstract boolean realmGet$allowSwipingInDetailView();
  
  public abstract void realmSet$allowSwipingInDetailView(boolean paramBoolean);
  
  public abstract String realmGet$sessionId();
  
  public abstract void realmSet$sessionId(String paramString);
}

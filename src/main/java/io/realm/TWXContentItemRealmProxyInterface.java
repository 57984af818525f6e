/*
 * Declares Realm's get/set accessor pairs for a content item record. An item links to its project,
 * its collection, its cell style and a target collection, each both by an id string and by a
 * linked object. It carries several title and subtitle texts, cover and toc image urls, content
 * template, data and url, timestamps, flags for where it shows, size and version counters,
 * purchase and sharing text, and search metadata.
 */
package io.realm;

import com.allalin.twixlreader.shared.model.realm.TWXCellStyle;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import java.util.Date;

public abstract interface TWXContentItemRealmProxyInterface
{
  public abstract String realmGet$id();
  
  public abstract void realmSet$id(String paramString);
  
  public abstract String realmGet$projectId();
  
  public abstract void realmSet$projectId(String paramString);
  
  public abstract TWXProject realmGet$project();
  
  public abstract void realmSet$project(TWXProject paramTWXProject);
  
  public abstract String realmGet$collectionId();
  
  public abstract void realmSet$collectionId(String paramString);
  
  public abstract TWXCollection realmGet$collection();
  
  public abstract void realmSet$collection(TWXCollection paramTWXCollection);
  
  /**
   * Content type is a free string; nothing in this interface limits its values.
   */
  public abstract String realmGet$contentType();
  
  public abstract void realmSet$contentType(String paramString);
  
  /**
   * The cell style is kept as cellStyleId and as a linked TWXCellStyle, each with its own setter.
   */
  public abstract String realmGet$cellStyleId();
  
  public abstract void realmSet$cellStyleId(String paramString);
  
  public abstract TWXCellStyle realmGet$cellStyle();
  
  public abstract void realmSet$cellStyle(TWXCellStyle paramTWXCellStyle);
  
  public abstract String realmGet$productIdentifier();
  
  public abstract void realmSet$productIdentifier(String paramString);
  
  public abstract String realmGet$name();
  
  public abstract void realmSet$name(String paramString);
  
  public abstract String realmGet$title();
  
  public abstract void realmSet$title(String paramString);
  
  public abstract String realmGet$tagline();
  
  public abstract void realmSet$tagline(String paramString);
  
  /**
   * Three title variants exist, titleText, tocTitleText and searchTitleText, and the subtitle
   * texts follow the same pattern, each in its own field.
   */
  public abstract String realmGet$titleText();
  
  public abstract void realmSet$titleText(String paramString);
  
  public abstract String realmGet$tocTitleText();
  
  public abstract void realmSet$tocTitleText(String paramString);
  
  public abstract String realmGet$searchTitleText();
  
  public abstract void realmSet$searchTitleText(String paramString);
  
  public abstract String realmGet$subtitleText();
  
  public abstract void realmSet$subtitleText(String paramString);
  
  public abstract String realmGet$tocSubtitleText();
  
  public abstract void realmSet$tocSubtitleText(String paramString);
  
  public abstract String realmGet$searchSubtitleText();
  
  public abstract void realmSet$searchSubtitleText(String paramString);
  
  /**
   * The cover image has an online url and a separate offline url field.
   */
  public abstract String realmGet$coverImageUrl();
  
  public abstract void realmSet$coverImageUrl(String paramString);
  
  public abstract String realmGet$coverImageUrlOffline();
  
  public abstract void realmSet$coverImageUrlOffline(String paramString);
  
  public abstract String realmGet$tocImageUrl();
  
  public abstract void realmSet$tocImageUrl(String paramString);
  
  public abstract String realmGet$contentTemplate();
  
  public abstract void realmSet$contentTemplate(String paramString);
  
  public abstract String realmGet$contentData();
  
  public abstract void realmSet$contentData(String paramString);
  
  public abstract String realmGet$contentUrlString();
  
  public abstract void realmSet$contentUrlString(String paramString);
  
  /**
   * Status here is a String, unlike the int status of the analytics records.
   */
  public abstract String realmGet$status();
  
  public abstract void realmSet$status(String paramString);
  
  public abstract String realmGet$category();
  
  public abstract void realmSet$category(String paramString);
  
  public abstract String realmGet$author();
  
  public abstract void realmSet$author(String paramString);
  
  /**
   * Sort order and the published, updated and created times are longs; lastVisit further down is a
   * Date instead.
   */
  public abstract long realmGet$sortOrder();
  
  public abstract void realmSet$sortOrder(long paramLong);
  
  public abstract long realmGet$publishedOn();
  
  public abstract void realmSet$publishedOn(long paramLong);
  
  public abstract long realmGet$updatedOn();
  
  public abstract void realmSet$updatedOn(long paramLong);
  
  public abstract long realmGet$createdOn();
  
  public abstract void realmSet$createdOn(long paramLong);
  
  public abstract boolean realmGet$isFree();
  
  public abstract void realmSet$isFree(boolean paramBoolean);
  
  public abstract boolean realmGet$isFavourite();
  
  public abstract void realmSet$isFavourite(boolean paramBoolean);
  
  public abstract Date realmGet$lastVisit();
  
  public abstract void realmSet$lastVisit(Date paramDate);
  
  public abstract boolean realmGet$isMostRecent();
  
  public abstract void realmSet$isMostRecent(boolean paramBoolean);
  
  /**
   * Three separate booleans say whether the item shows in browse, in toc and in detail.
   */
  public abstract boolean realmGet$showInBrowse();
  
  public abstract void realmSet$showInBrowse(boolean paramBoolean);
  
  public abstract boolean realmGet$showInToc();
  
  public abstract void realmSet$showInToc(boolean paramBoolean);
  
  public abstract boolean realmGet$showInDetail();
  
  public abstract void realmSet$showInDetail(boolean paramBoolean);
  
  /**
   * Disk usage, content size and content version are all longs.
   */
  public abstract long realmGet$diskUsage();
  
  public abstract void realmSet$diskUsage(long paramLong);
  
  public abstract long realmGet$contentSize();
  
  public abstract void realmSet$contentSize(long paramLong);
  
  public abstract long realmGet$contentVersion();
  
  public abstract void realmSet$contentVersion(long paramLong);
  
  /**
   * The target collection is held by id and as a linked TWXCollection; targetContentItemId has
   * only the id form, with no linked object.
   */
  public abstract String realmGet$targetCollectionId();
  
  public abstract void realmSet$targetCollectionId(String paramString);
  
  public abstract TWXCollection realmGet$targetCollection();
  
  public abstract void realmSet$targetCollection(TWXCollection paramTWXCollection);
  
  public abstract String realmGet$targetContentItemId();
  
  public abstract void realmSet$targetContentItemId(String paramString);
  
  public abstract String realmGet$articleUrl();
  
  public abstract void realmSet$articleUrl(String paramString);
  
  public abstract String realmGet$purchaseTitle();
  
  public abstract void realmSet$purchaseTitle(String paramString);
  
  public abstract String realmGet$purchaseInfo();
  
  public abstract void realmSet$purchaseInfo(String paramString);
  
  public abstract String realmGet$sharingText();
  
  public abstract void realmSet$sharingText(String paramString);
  
  public abstract String realmGet$sessionId();
  
  public abstract void realmSet$sessionId(String paramString);
  
  /**
   * hasContent is a primitive boolean, so it can't hold null.
   */
  public abstract boolean realmGet$hasContent();
  
  public abstract void realmSet$hasContent(boolean paramBoolean);
  
  /**
   * Search metadata is held as one string.
   */
  public abstract String realmGet$searchMetadata();
  
  public abstract void realmSet$searchMetadata(String paramString);
}

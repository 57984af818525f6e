/*
 * Builds plain pojo copies of the Realm model objects (projects, content items, cell styles,
 * custom fonts, collections and collection styles) by creating a new pojo and copying each value
 * through its setter. The two list methods walk a RealmResults and hand each element to the
 * matching single-object converter. The content item converter also calls the cell style converter
 * to fill a nested style pojo. Every single-object converter returns null for null input and also
 * when a getter or setter throws; the exception goes to TWXLogger instead of the caller. The class
 * keeps no state, so its methods can be called in any order.
 */
package com.allalin.twixlreader.shared.kits;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.pojo.TWXCellStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionPojo;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.pojo.TWXCustomFontPojo;
import com.allalin.twixlreader.shared.model.pojo.TWXProjectPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCellStyle;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXCustomFont;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Holder for static converters only; no fields are shared between calls, so one conversion never
 * affects another.
 */
public class TWXRealmPojoAdapter {

    /**
     * Converts every project in result order through getPojoObjectFromProjectItem and returns the
     * list, which may be empty but is never null.
     */
    public static ArrayList<TWXProjectPojo> getPojoArrayFromProjects(RealmResults<TWXProject> projects) {
        // The list is created before the try so that it can still be returned, possibly partly
        // filled, after a failure.
        ArrayList<TWXProjectPojo> projectPojoArray = new ArrayList<>();
        // The try covers the whole walk: a null projects argument throws a NullPointerException on
        // size(), which is logged, and an empty list is returned instead of an exception.
        try {
            for (int i = 0; i < projects.size(); i++) {
                // The converter catches its own failures and returns null, so a project that fails
                // to copy is added as a null element at its position and the loop goes on to the
                // next one.
                TWXProjectPojo projectPojo = getPojoObjectFromProjectItem(projects.get(i));
                projectPojoArray.add(projectPojo);
            }
        } catch (Exception e) {
            // Reaching this catch stops the loop, so the returned list can hold fewer entries than
            // projects.size(); callers cannot tell a partial list from a complete one.
            TWXLogger.error(e);
        }
        return projectPojoArray;
    }

    /**
     * Converts at most limit content items from the start of the results, in result order; a limit
     * of 0 means no cap, and contentItems must be non-null because its size is read before the
     * try.
     */
    public static ArrayList<TWXContentItemPojo> getPojoArrayFromContentItems(RealmResults<TWXContentItem> contentItems, int limit) {
        ArrayList<TWXContentItemPojo> contentItemsPojoArray = new ArrayList<>();
        // Clamp example with 10 results: limit 0 or limit 25 both become 10 and copy every item,
        // while limit 4 stays 4 and copies items 0 to 3. A negative limit is left unchanged, the
        // loop never runs, and the result is an empty list.
        if (limit == 0 || limit > contentItems.size()) {
            limit = contentItems.size();
        }
        try {
            // After the clamp, i stays below both limit and contentItems.size(), so get(i) stays
            // in range as long as the results do not shrink during the loop.
            for (int i = 0; i < limit; i++) {
                // A failed item copy comes back as null and is still added, so index i in the
                // returned list matches index i in the results.
                TWXContentItemPojo contentItemPojo = getPojoObjectFromContentItem(contentItems.get(i));
                contentItemsPojoArray.add(contentItemPojo);
            }
        } catch (Exception e) {
            // An exception that escapes the item converter stops the walk here; the items copied
            // so far are still returned.
            TWXLogger.error(e);
        }
        return contentItemsPojoArray;
    }

    /**
     * Copies a cell style into a new pojo; the result is null for a null style, and also when any
     * getter or setter throws, in which case the exception is logged.
     */
    public static TWXCellStylePojo getPojoObjectFromCellStyle(TWXCellStyle twxCellStyle) {
        try {
            // The null check is inside the try, so a null style skips the copy and falls through
            // to the final return null without anything being logged.
            if (twxCellStyle != null) {
                TWXCellStylePojo twxCellStyleObj = new TWXCellStylePojo();
                // The id and project id are copied as plain values, so the pojo refers to its
                // project by id only.
                twxCellStyleObj.setId(twxCellStyle.getId());
                twxCellStyleObj.setProjectId(twxCellStyle.getProjectId());
                twxCellStyleObj.setCoverScaling(twxCellStyle.getCoverScaling());
                twxCellStyleObj.setColSpan(twxCellStyle.getColSpan());
                twxCellStyleObj.setRowSpan(twxCellStyle.getRowSpan());
                twxCellStyleObj.setRowHeight(twxCellStyle.getRowHeight());
                twxCellStyleObj.setCellBackgroundColor(twxCellStyle.getCellBackgroundColor());
                twxCellStyleObj.setTitleSize(twxCellStyle.getTitleSize());
                twxCellStyleObj.setSubtitleSize(twxCellStyle.getSubtitleSize());
                twxCellStyleObj.setTitleLineHeight(twxCellStyle.getTitleLineHeight());
                twxCellStyleObj.setSubtitleLineHeight(twxCellStyle.getSubtitleLineHeight());
                // Only the font's id is copied, not the linked font object; a style without a
                // title font gets the literal id "empty" instead of null, so code reading the pojo
                // must treat that string as no font.
                if (twxCellStyle.getTitleFont() != null) {
                    twxCellStyleObj.setTitleFontId(twxCellStyle.getTitleFont().getId());
                } else {
                    twxCellStyleObj.setTitleFontId("empty");
                }
                // The subtitle font follows the same rule: the linked font's id when one is set,
                // otherwise the literal "empty".
                if (twxCellStyle.getSubtitleFont() != null) {
                    twxCellStyleObj.setSubtitleFontId(twxCellStyle.getSubtitleFont().getId());
                } else {
                    twxCellStyleObj.setSubtitleFontId("empty");
                }
                // From here on, each value is copied one to one with no conversion or default, so
                // a null returned by a getter is passed into the pojo as it is.
                twxCellStyleObj.setTitleHorizontalAlignment(twxCellStyle.getTitleHorizontalAlignment());
                twxCellStyleObj.setSubtitleHorizontalAlignment(twxCellStyle.getSubtitleHorizontalAlignment());
                twxCellStyleObj.setTitleVerticalAlignment(twxCellStyle.getTitleVerticalAlignment());
                twxCellStyleObj.setSubtitleVerticalAlignment(twxCellStyle.getSubtitleVerticalAlignment());
                twxCellStyleObj.setTitleColor(twxCellStyle.getTitleColor());
                twxCellStyleObj.setTitleBackgroundColor(twxCellStyle.getTitleBackgroundColor());
                twxCellStyleObj.setTitleBackgroundOpacity(twxCellStyle.getTitleBackgroundOpacity());
                twxCellStyleObj.setTitlePaddingTop(twxCellStyle.getTitlePaddingTop());
                twxCellStyleObj.setTitlePaddingRight(twxCellStyle.getTitlePaddingRight());
                twxCellStyleObj.setTitlePaddingBottom(twxCellStyle.getTitlePaddingBottom());
                twxCellStyleObj.setTitlePaddingLeft(twxCellStyle.getTitlePaddingLeft());
                twxCellStyleObj.setSubtitleColor(twxCellStyle.getSubtitleColor());
                twxCellStyleObj.setSubtitleBackgroundColor(twxCellStyle.getSubtitleBackgroundColor());
                twxCellStyleObj.setSubtitleBackgroundOpacity(twxCellStyle.getSubtitleBackgroundOpacity());
                twxCellStyleObj.setSubtitlePaddingTop(twxCellStyle.getSubtitlePaddingTop());
                twxCellStyleObj.setSubtitlePaddingRight(twxCellStyle.getSubtitlePaddingRight());
                twxCellStyleObj.setSubtitlePaddingBottom(twxCellStyle.getSubtitlePaddingBottom());
                twxCellStyleObj.setSubtitlePaddingLeft(twxCellStyle.getSubtitlePaddingLeft());
                twxCellStyleObj.setCoverBackgroundColor(twxCellStyle.getCoverBackgroundColor());
                twxCellStyleObj.setCoverPaddingTop(twxCellStyle.getCoverPaddingTop());
                twxCellStyleObj.setCoverPaddingRight(twxCellStyle.getCoverPaddingRight());
                twxCellStyleObj.setCoverPaddingBottom(twxCellStyle.getCoverPaddingBottom());
                twxCellStyleObj.setCoverPaddingLeft(twxCellStyle.getCoverPaddingLeft());
                twxCellStyleObj.setBorderWidthTop(twxCellStyle.getBorderWidthTop());
                twxCellStyleObj.setBorderWidthRight(twxCellStyle.getBorderWidthRight());
                twxCellStyleObj.setBorderWidthBottom(twxCellStyle.getBorderWidthBottom());
                twxCellStyleObj.setBorderWidthLeft(twxCellStyle.getBorderWidthLeft());
                twxCellStyleObj.setBorderColorTop(twxCellStyle.getBorderColorTop());
                twxCellStyleObj.setBorderColorRight(twxCellStyle.getBorderColorRight());
                twxCellStyleObj.setBorderColorBottom(twxCellStyle.getBorderColorBottom());
                twxCellStyleObj.setBorderColorLeft(twxCellStyle.getBorderColorLeft());
                twxCellStyleObj.setTitleTextTransform(twxCellStyle.getTitleTextTransform());
                twxCellStyleObj.setSubtitleTextTransform(twxCellStyle.getSubtitleTextTransform());
                twxCellStyleObj.setTitleTocTextTransform(twxCellStyle.getTitleTocTextTransform());
                twxCellStyleObj.setSubtitleTocTextTransform(twxCellStyle.getSubtitleTocTextTransform());
                // Opacities are stored apart from their colors and copied after everything else; a
                // new color field needs its opacity copied here too, or the pojo keeps the
                // setter's default for it.
                twxCellStyleObj.setBorderColorBottomOpacity(twxCellStyle.getBorderColorBottomOpacity());
                twxCellStyleObj.setBorderColorLeftOpacity(twxCellStyle.getBorderColorLeftOpacity());
                twxCellStyleObj.setBorderColorRightOpacity(twxCellStyle.getBorderColorRightOpacity());
                twxCellStyleObj.setBorderColorTopOpacity(twxCellStyle.getBorderColorTopOpacity());
                twxCellStyleObj.setCellBackgroundColorOpacity(twxCellStyle.getCellBackgroundColorOpacity());
                twxCellStyleObj.setCoverBackgroundColorOpacity(twxCellStyle.getCoverBackgroundColorOpacity());
                twxCellStyleObj.setSubtitleColorOpacity(twxCellStyle.getSubtitleColorOpacity());
                twxCellStyleObj.setTitleColorOpacity(twxCellStyle.getTitleColorOpacity());
                // The pojo is returned only after every setter has run; if any step throws, the
                // half-filled object is dropped and the method returns null.
                return twxCellStyleObj;
            }
        } catch (Exception e) {
            // A failed copy is logged and gives null, the same result a null input gives, so
            // callers cannot tell the two apart.
            TWXLogger.error(e);
        }
        return null;
    }

    /**
     * Copies a content item into a new pojo together with a nested copy of its cell style; null
     * input or any exception during the copy gives null.
     */
    public static TWXContentItemPojo getPojoObjectFromContentItem(TWXContentItem twxContentItem) {
        if (twxContentItem != null) {
            try {
                // Unlike the cell style converter, the null check comes before the try, but the
                // outcome for null input is the same: null without logging.
                TWXContentItemPojo twxContentItemObj = new TWXContentItemPojo();
                twxContentItemObj.setId(twxContentItem.getId());
                twxContentItemObj.setName(twxContentItem.getName());
                twxContentItemObj.setTitle(twxContentItem.getTitle());
                twxContentItemObj.setAuthor(twxContentItem.getAuthor());
                twxContentItemObj.setCategory(twxContentItem.getCategory());
                twxContentItemObj.setTagline(twxContentItem.getTagline());
                twxContentItemObj.setArticleUrl(twxContentItem.getArticleUrl());
                twxContentItemObj.setStatus(twxContentItem.getStatus());
                twxContentItemObj.setSharingText(twxContentItem.getSharingText());
                twxContentItemObj.setTargetContentItemId(twxContentItem.getTargetContentItemId());
                twxContentItemObj.setIsFree(twxContentItem.isFree());
                twxContentItemObj.setMostRecent(twxContentItem.isMostRecent());
                twxContentItemObj.setProductIdentifier(twxContentItem.getProductIdentifier());
                twxContentItemObj.setContentSize(twxContentItem.getContentSize());
                twxContentItemObj.setContentVersion(twxContentItem.getContentVersion());
                twxContentItemObj.setLastVisit(twxContentItem.getLastVisit());
                twxContentItemObj.setShowInToc(twxContentItem.isShowInToc());
                twxContentItemObj.setShowInBrowse(twxContentItem.isShowInBrowse());
                twxContentItemObj.setShowInDetail(twxContentItem.isShowInDetail());
                twxContentItemObj.setIsFavourite(twxContentItem.isFavourite());
                twxContentItemObj.setCoverImageUrl(twxContentItem.getCoverImageUrl());
                twxContentItemObj.setTocImageUrl(twxContentItem.getTocImageUrl());
                twxContentItemObj.setHasContent(twxContentItem.isHasContent());
                twxContentItemObj.setContentData(twxContentItem.getContentData());
                twxContentItemObj.setContentUrlString(twxContentItem.getContentUrlString());
                twxContentItemObj.setContentType(twxContentItem.getContentType());
                twxContentItemObj.setTargetCollectionId(twxContentItem.getTargetCollectionId());
                twxContentItemObj.setContentTemplate(twxContentItem.getContentTemplate());
                twxContentItemObj.setCreatedOn(twxContentItem.getCreatedOn());
                twxContentItemObj.setUpdatedOn(twxContentItem.getUpdatedOn());
                twxContentItemObj.setPublishedOn(twxContentItem.getPublishedOn());
                // The linked project is dereferenced here, so an item without a project throws a
                // NullPointerException; the catch below turns that into a null result for the
                // whole item.
                twxContentItemObj.setProjectId(twxContentItem.getProject().getId());
                twxContentItemObj.setCollectionId(twxContentItem.getCollectionId());
                // The cell style is kept both as an id and as a nested pojo built by
                // getPojoObjectFromCellStyle.
                twxContentItemObj.setCellStyleId(twxContentItem.getCellStyleId());
                // That converter handles its own failures and returns null, so a missing or
                // failing cell style leaves the nested style null without failing the item itself.
                twxContentItemObj.setCellStyle(TWXRealmPojoAdapter.getPojoObjectFromCellStyle(twxContentItem.getCellStyle()));
                twxContentItemObj.setSessionId(twxContentItem.getSessionId());
                twxContentItemObj.setDiskUsage(twxContentItem.getDiskUsage());
                twxContentItemObj.setSortOrder(twxContentItem.getSortOrder());
                twxContentItemObj.setTitleText(twxContentItem.getTitleText());
                twxContentItemObj.setSubtitleText(twxContentItem.getSubtitleText());
                twxContentItemObj.setTocTitleText(twxContentItem.getTocTitleText());
                twxContentItemObj.setTocSubtitleText(twxContentItem.getTocSubtitleText());
                twxContentItemObj.setPurchaseTitle(twxContentItem.getPurchaseTitle());
                twxContentItemObj.setPurchaseInfo(twxContentItem.getPurchaseInfo());
                twxContentItemObj.setCoverImageUrlOffline(twxContentItem.getCoverImageUrl());
                twxContentItemObj.setSearchTitleText(twxContentItem.getSearchTitleText());
                twxContentItemObj.setSearchSubtitleText(twxContentItem.getSearchSubtitleText());
                // As in the other converters, the pojo is returned only once every field has been
                // set.
                return twxContentItemObj;
            } catch (Exception e) {
                // Any failure, including a missing linked project, is logged here and the item
                // becomes null; inside getPojoArrayFromContentItems that null is still added to
                // the list.
                TWXLogger.error(e);
            }
        }
        return null;
    }

    /**
     * Copies a project's settings into a new pojo; the result is null for a null project, and also
     * when any getter or setter throws, after the failure is logged.
     */
    public static TWXProjectPojo getPojoObjectFromProjectItem(TWXProject twxProject) {
        if (twxProject != null) {
            try {
                // Values are copied one to one; none is converted or given a default, so the pojo
                // holds exactly what the Realm object returns.
                TWXProjectPojo twxProjectObj = new TWXProjectPojo();
                twxProjectObj.setId(twxProject.getId());
                twxProjectObj.setAccountName(twxProject.getAccountName());
                twxProjectObj.setName(twxProject.getName());
                twxProjectObj.setSortName(twxProject.getSortName());
                twxProjectObj.setMode(twxProject.getMode());
                twxProjectObj.setEtag(twxProject.getEtag());
                twxProjectObj.setTitle(twxProject.getTitle());
                twxProjectObj.setApplicationIdentifier(twxProject.getApplicationIdentifier());
                twxProjectObj.setSubscriptionType(twxProject.getSubscriptionType());
                twxProjectObj.setSummary(twxProject.getSummary());
                twxProjectObj.setLogoUrl(twxProject.getLogoUrl());
                twxProjectObj.setNavBarForegroundColor(twxProject.getNavBarForegroundColor());
                twxProjectObj.setNavBarBackgroundColor(twxProject.getNavBarBackgroundColor());
                twxProjectObj.setNavBarTintColor(twxProject.getNavBarTintColor());
                twxProjectObj.setAppTintColor(twxProject.getAppTintColor());
                twxProjectObj.setSupportEmail(twxProject.getSupportEmail());
                twxProjectObj.setPromptForAppStoreRating(twxProject.isPromptForAppStoreRating());
                twxProjectObj.setAllowSocialSharing(twxProject.getAllowSocialSharing());
                twxProjectObj.setGoogleAnalyticsKeyIos(twxProject.getGoogleAnalyticsKeyIos());
                twxProjectObj.setGoogleAnalyticsKeyAndroid(twxProject.getGoogleAnalyticsKeyAndroid());
                twxProjectObj.setSupportedOrientations(twxProject.getSupportedOrientations());
                twxProjectObj.setContentId(twxProject.getContentId());
                twxProjectObj.setEntitlementsUrl(twxProject.getEntitlementsUrl());
                twxProjectObj.setEntitlementsUrlStyle(twxProject.getEntitlementsUrlStyle());
                twxProjectObj.setEntitlementsRequired(twxProject.isEntitlementsRequired());
                twxProjectObj.setEntitlementsAutoLogout(twxProject.isEntitlementsAutoLogout());
                twxProjectObj.setEntitlementsLoginTitle(twxProject.getEntitlementsLoginTitle());
                twxProjectObj.setEntitlementsLogoutTitle(twxProject.getEntitlementsLogoutTitle());
                twxProjectObj.setEntitlementToken(twxProject.getEntitlementToken());
                // Fonts are carried as stored ids here, whereas the cell style converter reads ids
                // from linked font objects and substitutes "empty".
                twxProjectObj.setTitleFontId(twxProject.getTitleFontId());
                twxProjectObj.setActionsFontId(twxProject.getActionsFontId());
                twxProjectObj.setTitleFontSize(twxProject.getTitleFontSize());
                twxProjectObj.setActionsFontSize(twxProject.getActionsFontSize());
                twxProjectObj.setNextFullReload(twxProject.getNextFullReload());
                twxProjectObj.setOfflineMode(twxProject.isOfflineMode());
                twxProjectObj.setSessionId(twxProject.getSessionId());
                twxProjectObj.setPrivacyPolicyButtonTitle(twxProject.getPrivacyPolicyButtonTitle());
                twxProjectObj.setPrivacyPolicyUrl(twxProject.getPrivacyPolicyUrl());
                twxProjectObj.setKeepAllDataOffline(twxProject.getKeepAllDataOffline());
                twxProjectObj.setEntitlementsLoginDescription(twxProject.getEntitlementsLoginDescription());
                twxProjectObj.setEntitlementsLogoutDescription(twxProject.getEntitlementsLogoutDescription());
                // The search cell style and collection style are carried as ids, not as nested
                // pojos, so callers must resolve them separately.
                twxProjectObj.setSearchCellStyleId(twxProject.getSearchCellStyleId());
                twxProjectObj.setSearchCollectionStyleId(twxProject.getSearchCollectionStyleId());
                twxProjectObj.setUseHamburgerMenu(twxProject.isUseHamburgerMenu());
                twxProjectObj.setHamburgerMenuWidth(twxProject.getHamburgerMenuWidth());
                twxProjectObj.setHamburgerMenuHeight(twxProject.getHamburgerMenuHeight());
                twxProjectObj.setAllowCollectionDownload(twxProject.allowCollectionDownload());
                return twxProjectObj;
            } catch (Exception e) {
                // Reached when any getter or setter throws; the partly filled pojo is discarded
                // and null is returned below.
                TWXLogger.error(e);
            }
        }
        return null;
    }

    /**
     * Copies a custom font's identifying values into a new pojo; null input or any exception gives
     * null.
     */
    public static TWXCustomFontPojo getPojoObjectFromFontItem(TWXCustomFont twxCustomFont) {
        if (twxCustomFont != null) {
            try {
                // Only scalar values are copied and nothing is nested, so the copy depends on no
                // other converter.
                TWXCustomFontPojo twxFontObj = new TWXCustomFontPojo();
                twxFontObj.setId(twxCustomFont.getId());
                twxFontObj.setProjectId(twxCustomFont.getProjectId());
                twxFontObj.setName(twxCustomFont.getName());
                twxFontObj.setFontType(twxCustomFont.getFontType());
                twxFontObj.setResolvedName(twxCustomFont.getResolvedName());
                twxFontObj.setChecksum(twxCustomFont.getChecksum());
                twxFontObj.setSessionId(twxCustomFont.getSessionId());
                return twxFontObj;
            } catch (Exception e) {
                // A failed copy is logged and gives null, like a null input.
                TWXLogger.error(e);
            }
        }
        return null;
    }

    /**
     * Copies a collection into a new pojo, with its style and project carried as ids rather than
     * nested pojos; null input or any exception gives null.
     */
    public static TWXCollectionPojo getPojoObjectFromCollectionItem(TWXCollection twxCollection) {
        if (twxCollection != null) {
            try {
                TWXCollectionPojo twxCollectionObj = new TWXCollectionPojo();
                twxCollectionObj.setId(twxCollection.getId());
                twxCollectionObj.setName(twxCollection.getName());
                twxCollectionObj.setTitle(twxCollection.getTitle());
                twxCollectionObj.setIsFree(twxCollection.isFree());
                twxCollectionObj.setMostRecent(twxCollection.isMostRecent());
                twxCollectionObj.setIsRoot(twxCollection.isRoot());
                twxCollectionObj.setRequiresEntitlements(twxCollection.isRequiresEntitlements());
                twxCollectionObj.setLogoUrl(twxCollection.getLogoUrl());
                twxCollectionObj.setProductIdentifier(twxCollection.getProductIdentifier());
                twxCollectionObj.setSortMode(twxCollection.getSortMode());
                twxCollectionObj.setOpenCollectionAs(twxCollection.getOpenCollectionAs());
                // The previous open-as value is copied next to the current one, so the pojo keeps
                // both values as stored.
                twxCollectionObj.setPreviousOpenCollectionAs(twxCollection.getPreviousOpenCollectionAs());
                twxCollectionObj.setCollectionStyleId(twxCollection.getCollectionStyleId());
                twxCollectionObj.setProjectId(twxCollection.getProjectId());
                twxCollectionObj.setSessionId(twxCollection.getSessionId());
                twxCollectionObj.setSortOrder(twxCollection.getSortOrder());
                twxCollectionObj.setPurchaseTitle(twxCollection.getPurchaseTitle());
                twxCollectionObj.setPurchaseInfo(twxCollection.getPurchaseInfo());
                twxCollectionObj.setIsOffline(twxCollection.isOffline());
                twxCollectionObj.setIsHamburgerMenu(twxCollection.isHamburgerMenu());
                return twxCollectionObj;
            } catch (Exception e) {
                // Any getter or setter failure ends up here and is logged; the caller receives
                // null.
                TWXLogger.error(e);
            }
        }
        return null;
    }

    /**
     * Copies a collection style's layout values (column count, padding, spacing, scroll direction
     * and colors) into a new pojo; null input or any exception gives null.
     */
    public static TWXCollectionStylePojo getPojoObjectFromCollectionStyleItem(TWXCollectionStyle twxCollectionStyle) {
        if (twxCollectionStyle != null) {
            try {
                TWXCollectionStylePojo twxCollectionStyleObj = new TWXCollectionStylePojo();
                twxCollectionStyleObj.setId(twxCollectionStyle.getId());
                twxCollectionStyleObj.setProjectId(twxCollectionStyle.getProjectId());
                // Layout numbers are passed through unchanged, so the pojo holds whatever the
                // stored style holds, with no range check.
                twxCollectionStyleObj.setNumberOfColumns(twxCollectionStyle.getNumberOfColumns());
                twxCollectionStyleObj.setAllowSwipingInDetailView(twxCollectionStyle.getAllowSwipingInDetailView());
                twxCollectionStyleObj.setShowScrollbars(twxCollectionStyle.getShowScrollbars());
                twxCollectionStyleObj.setPaddingTop(twxCollectionStyle.getPaddingTop());
                twxCollectionStyleObj.setPaddingRight(twxCollectionStyle.getPaddingRight());
                twxCollectionStyleObj.setPaddingBottom(twxCollectionStyle.getPaddingBottom());
                twxCollectionStyleObj.setPaddingLeft(twxCollectionStyle.getPaddingLeft());
                twxCollectionStyleObj.setSpacingHorizontal(twxCollectionStyle.getSpacingHorizontal());
                twxCollectionStyleObj.setSpacingVertical(twxCollectionStyle.getSpacingVertical());
                twxCollectionStyleObj.setScrollDirection(twxCollectionStyle.getScrollDirection());
                twxCollectionStyleObj.setBackgroundColor(twxCollectionStyle.getBackgroundColor());
                twxCollectionStyleObj.setTextColor(twxCollectionStyle.getTextColor());
                twxCollectionStyleObj.setSessionId(twxCollectionStyle.getSessionId());
                return twxCollectionStyleObj;
            } catch (Exception e) {
                // A failed copy is logged and null is returned, matching the other converters.
                TWXLogger.error(e);
            }
        }
        return null;
    }
}

/*
 * Static access layer over the app's Realm database and its on-disk data folders, covering
 * projects, collections, content items, fonts, styles, templates and durations.
 * performStartupTasks must run before any other Realm use. It rejects a schema downgrade, builds
 * and caches the Realm configuration, sets it as the default and then clears a value on each
 * project. Most query helpers take a Realm the caller opened and owns, and return live results or
 * a first match. The helpers that open the default Realm themselves close it again before
 * returning. A second group copies legacy cache folders into the current caches paths and deletes
 * the old copies.
 */
package com.allalin.twixlreader.shared.model;

import android.content.Context;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsSession;
import com.allalin.twixlreader.shared.model.realm.TWXAnalyticsView;
import com.allalin.twixlreader.shared.model.realm.TWXCellStyle;
import com.allalin.twixlreader.shared.model.realm.TWXCollection;
import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.allalin.twixlreader.shared.model.realm.TWXContentTemplate;
import com.allalin.twixlreader.shared.model.realm.TWXCustomFont;
import com.allalin.twixlreader.shared.model.realm.TWXDuration;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.Date;

/**
 * Has only static members, and the private constructor below prevents instances.
 */
@SuppressWarnings("WeakerAccess")
public final class TWXContentRepository {

    //region Constructor
    private TWXContentRepository() {
    }

    //endregion

    //region Startup/Shutdown

    public static void performStartupTasks(Context context) throws Exception {
        // The order matters. A downgrade throws before migrate touches Realm, and resetFlags
        // relies on the default configuration that migrate sets.
        checkSchemaVersion(context);
        migrate(context);
        resetFlags(context);
    }

    public static void performShutdownTasks(Context context) {
    }

    //endregion

    //region Schema

    public static long schemaVersion() {
        // Compared with the stored preference in checkSchemaVersion and passed to the
        // RealmConfiguration. Raising it makes Realm run TWXContentRepositoryMigration on a
        // database with a lower on-disk version.
        return 80;
    }

    public static void checkSchemaVersion(Context context) throws Exception {
        long storedSchemaVersion = TWXPreferences.schemaVersion(context);
        long targetSchemaVersion = schemaVersion();

        // A differing version is only logged here. For example, stored 79 against target 80 logs
        // and continues, while stored 81 logs and then throws below.
        if (storedSchemaVersion != targetSchemaVersion) {
            TWXLogger.info("Stored schema version: " + storedSchemaVersion + ", target schema version: " + targetSchemaVersion);
        }

        // Only a downgrade is fatal. An upgrade falls through to migrate, where Realm applies the
        // migration.
        if (targetSchemaVersion < storedSchemaVersion) {
            throw new Exception("To downgrade, please uninstall and reinstall the app");
        }
    }

    private static void migrate(Context context) {
        // The configuration is built once per process. Repeated startup calls skip Realm.init and
        // reuse the cached instance.
        if (realmConfiguration == null) {
            TWXContentRepositoryMigration migration = new TWXContentRepositoryMigration();
            // The migration receives the Context before Realm can invoke it.
            migration.setContext(context);

            // Realm.init has to come before building a RealmConfiguration.
            Realm.init(context);


            realmConfiguration = new RealmConfiguration.Builder()
                    .schemaVersion(schemaVersion())
                    .migration(migration)
                    .build();
        }
        // This runs on every call, so each Realm.getDefaultInstance elsewhere uses this
        // configuration.
        Realm.setDefaultConfiguration(realmConfiguration);

        // Records the configured version so the next checkSchemaVersion compares against it. The
        // migration itself runs when a Realm is first opened with this configuration.
        TWXPreferences.setSchemaVersion(realmConfiguration.getSchemaVersion(), context);
    }

    private static void resetFlags(Context context) {
        // This is the first Realm opened during startup, so any pending migration is applied here.
        Realm realm = Realm.getDefaultInstance();

        // Each project gets its own short transaction rather than one for the whole loop.
        for (TWXProject project : allProjects(context, realm)) {
            // An exception for one project is caught and ignored, and the loop continues with the
            // next project.
            try {
                if (project.isValid()) {
                    realm.beginTransaction();
                    // Sets the project's next full reload to null.
                    project.setNextFullReload(null, context);
                    realm.commitTransaction();
                }
            }catch (Exception e){}
        }

        // Closes the instance opened above.
        closeRealm(realm);
    }

    /**
     * Starts as null and is filled by the first migrate call, then reused for the life of the
     * process.
     */
    private static RealmConfiguration realmConfiguration = null;


    //endregion

    //region Realm

    public static void closeRealm(Realm realm) {
        // Accepts null and already-closed instances, so callers can call it without checking
        // first.
        if (realm != null && !realm.isClosed()) {
            realm.close();
        }
    }
    //endregion

    //region Collections

    public static TWXCollection rootCollectionForProjectId(String projectId, Context context, Realm realm) {
        // Returns null when no root collection matches. If several match, the first in Realm order
        // is returned. The projectId comparison ignores case.
        TWXCollection twxCollection = realm.where(TWXCollection.class).
                equalTo("isRoot", true).
                equalTo("projectId", projectId, Case.INSENSITIVE).
                findFirst();
        return twxCollection;

    }

    public static RealmResults<TWXCollection> allCollectionsForProjectId(String projectId, Context context, Realm realm) {
        // Returns live results that are empty, not null, when nothing matches.
        RealmResults<TWXCollection> items = realm.where(TWXCollection.class).
                equalTo("projectId", projectId, Case.INSENSITIVE).
                findAll();
        return items;
    }

    public static RealmResults<TWXCollection> allCollectionsOffline(Realm realm) {
        // Not limited to one project.
        RealmResults<TWXCollection> items = realm.where(TWXCollection.class).
                equalTo("isOffline", true).
                findAll();
        return items;
    }

    //endregion

    //region Fonts

    public static RealmResults<TWXCustomFont> allCustomFontsForProjectId(String projectId, Context context, Realm realm) {
        RealmResults<TWXCustomFont> items = realm.where(TWXCustomFont.class).
                equalTo("projectId", projectId, Case.INSENSITIVE).
                findAll();
        return items;
    }

    //endregion

    //region Projects

    public static RealmResults<TWXProject> allProjects(Context context, Realm realm) {
        // Sorted by sortName, with name breaking ties. Two projects that share a sortName are
        // ordered by their names.
        RealmResults<TWXProject> projects = realm.where(TWXProject.class).findAllSorted("sortName", Sort.ASCENDING, "name", Sort.ASCENDING);
        return projects;
    }

    public static RealmResults<TWXProject> allProjects(final String owner, final Context context, Realm realm, final String query) {
        RealmResults<TWXProject> items;
        // query must not be null, since equals is called on it. An empty query lists every project
        // of the owner, with owner matched case-sensitively.
        if (query.equals("")) {
            items = realm.where(TWXProject.class).equalTo("owner", owner).findAllSorted("sortTitle", Sort.ASCENDING, "title", Sort.ASCENDING);
        } else {
            // For a non-empty query, owner is matched ignoring case, and a project is kept if
            // title, id or summary contains the query in any case. For example, "alp" matches a
            // title "Alps".
            items = realm.where(TWXProject.class).
                    equalTo("owner", owner, Case.INSENSITIVE).
                    beginGroup().
                    contains("title", query, Case.INSENSITIVE).
                    or().
                    contains("id", query, Case.INSENSITIVE).
                    or().
                    contains("summary", query, Case.INSENSITIVE).
                    endGroup().
                    findAllSorted("sortTitle", Sort.ASCENDING, "title", Sort.ASCENDING);
        }
        return items;
    }

    //endregion

    //region Content items

    public static RealmResults<TWXContentItem> leastVisitedContentItems(Context context, Realm realm) {
        // Only items that use disk space are returned, with the least recently visited first.
        RealmResults<TWXContentItem> items = realm.where(TWXContentItem.class).
                greaterThan("diskUsage", 0).
                findAllSorted("lastVisit", Sort.ASCENDING);
        return items;
    }

    //endregion

    //region Models

    public static TWXProject projectById(String projectId, Context context, Realm realm) {
        // Returns null if no project has this id, ignoring case.
        TWXProject project = realm.where(TWXProject.class).
                equalTo("id", projectId, Case.INSENSITIVE).
                findFirst();
        return project;
    }

    public static TWXCustomFont fontById(String fontId, Realm realm) {
        TWXCustomFont font = realm.where(TWXCustomFont.class).
                equalTo("id", fontId, Case.INSENSITIVE).
                findFirst();
        return font;
    }

    public static TWXCollection collectionById(String collectionId, Context context, Realm realm) {
        TWXCollection collection = realm.where(TWXCollection.class).
                equalTo("id", collectionId, Case.INSENSITIVE).
                findFirst();

        return collection;
    }

    public static RealmResults<TWXContentItem> allContentItemsForCollectionId(String collectionId, Context context, Realm realm) {
        // Collects all items of the collection, then reorders them by that collection's own sort
        // settings.
        RealmResults<TWXContentItem> items = realm.where(TWXContentItem.class).
                equalTo("collectionId", collectionId, Case.INSENSITIVE).
                findAll();
        items = sortContentItemsWithCollection(items, collectionId, context, realm);
        return items;
    }

    public static RealmResults<TWXContentItem> searchContentItems(String searchQuery, String projectId, Context context, Realm realm) {
        // The groups are ANDed. An item needs showInDetail or a pdf content type, metadata
        // containing the query, and no targetContentItemId (empty or null). projectId here must
        // match exactly, including case.
        RealmResults<TWXContentItem> items = realm.where(TWXContentItem.class).
                beginGroup().
                equalTo("showInDetail", true).
                or().
                equalTo("contentType", "pdf", Case.INSENSITIVE).
                endGroup().
                beginGroup().
                contains("searchMetadata", searchQuery.toLowerCase(), Case.INSENSITIVE).
                endGroup().
                beginGroup().
                isEmpty("targetContentItemId").
                or().
                isNull("targetContentItemId").
                endGroup().
                equalTo("projectId", projectId).findAll();

        return items;
    }

    public static RealmResults<TWXContentItem> allBrowseContentItemsForCollectionId(String collectionId, Context context, Realm realm) {
        // Like allContentItemsForCollectionId, but keeps only items flagged for browse.
        RealmResults<TWXContentItem> items = realm.where(TWXContentItem.class).
                equalTo("collectionId", collectionId, Case.INSENSITIVE).
                equalTo("showInBrowse", true).
                findAll();
        items = sortContentItemsWithCollection(items, collectionId, context, realm);
        return items;
    }

    public static RealmResults<TWXContentItem> allDetailContentItemsForCollectionId(String collectionId, Context context, Realm realm) {
        RealmResults<TWXContentItem> items = realm.where(TWXContentItem.class).
                equalTo("collectionId", collectionId, Case.INSENSITIVE).
                equalTo("showInDetail", true).
                findAll();
        items = sortContentItemsWithCollection(items, collectionId, context, realm);
        return items;
    }

    public static RealmResults<TWXContentItem> allTocContentItemsForCollectionId(String collectionId, Context context, Realm realm) {
        // An item must be flagged for both detail and table of contents to be listed.
        RealmResults<TWXContentItem> items = realm.where(TWXContentItem.class).
                equalTo("collectionId", collectionId, Case.INSENSITIVE).
                equalTo("showInDetail", true).
                equalTo("showInToc", true).
                findAll();
        items = sortContentItemsWithCollection(items, collectionId, context, realm);
        return items;
    }

    private static RealmResults<TWXContentItem> sortContentItemsWithCollection(RealmResults<TWXContentItem> items, String collectionId, Context context, Realm realm) {
        // With empty results the collection lookup is skipped. If the collection is missing,
        // Realm's order is kept.
        if (items != null && items.size() > 0) {
            TWXCollection collection = collectionById(collectionId, context, realm);
            if (collection != null) {
                // Sorts by the collection's sortField and direction, then by createdOn ascending.
                // Two items with equal sortField values keep creation order. Realm returns new
                // results and leaves the input unchanged.
                items = items.sort(collection.sortField(), collection.sortAscending(), "createdOn", Sort.ASCENDING);
            }
        }
        return items;
    }

    public static RealmResults<TWXDuration> allDurationsForProjectId(String projectId, Context context, Realm realm) {
        RealmResults<TWXDuration> items = realm.where(TWXDuration.class).
                equalTo("projectId", projectId, Case.INSENSITIVE).
                findAll();
        if (items != null) {
            // Durations come back shortest first.
            items = items.sort("duration", Sort.ASCENDING);
        }
        return items;
    }

    //endregion

    //region Move everything to content repository

    public static boolean checkIfMovesToDataAreNeeded(Context context) {
        // Returns false straight away when there is no old caches path.
        String oldCachesPath = TWXFileKit.oldCachesPath(context);
        boolean needsToMoveDataFiles = false;

        if (oldCachesPath != null) {
            // Visible and hidden variants of the old data folders
            String oldFontsFolder = TWXFileKit.oldCachesPath("AllalinCustomFonts", context);
            String oldHiddenFontsFolder = TWXFileKit.oldCachesPath(".AllalinCustomFonts", context);
            String oldLocalFolder = TWXFileKit.oldCachesPath("AllalinContentRepository", context);
            String oldHiddenLocalFolder = TWXFileKit.oldCachesPath(".AllalinContentRepository", context);
            String oldTargetFolder = TWXFileKit.oldCachesPath("AllalinCache", context);
            String oldHiddenTargetFolder = TWXFileKit.oldCachesPath(".AllalinCache", context);

            // Any one of the six legacy folders existing is enough to require a move.
            if (TWXFileKit.fileExists(oldFontsFolder) || TWXFileKit.fileExists(oldHiddenFontsFolder) ||
                    TWXFileKit.fileExists(oldLocalFolder) || TWXFileKit.fileExists(oldHiddenLocalFolder) ||
                    TWXFileKit.fileExists(oldTargetFolder) || TWXFileKit.fileExists(oldHiddenTargetFolder)) {
                needsToMoveDataFiles = true;
            }
        }

        return needsToMoveDataFiles;
    }

    public static void moveEverythingToData(Context context) {
        // Fonts and the content repository keep their visible folder names, but the cache moves
        // into the hidden .AllalinCache path.
        moveFolderToData("AllalinCustomFonts", fontsPath(context), context);
        moveFolderToData("AllalinContentRepository", localPath(context), context);
        moveFolderToData("AllalinCache", cachePath(context), context);
    }

    private static void moveFolderToData(String folderName, String targetPath, Context context) {
        // Old visible and hidden folders, plus the hidden folder in the current caches path
        String oldCachesFolder = TWXFileKit.oldCachesPath(folderName, context);
        String oldHiddenFontsFolder = TWXFileKit.oldCachesPath("." + folderName, context);
        String visibleFontsFolder = TWXFileKit.cachesPath("." + folderName, context);

        // The old folder is deleted only after copyDirectory finished without an exception. A
        // failed copy leaves the legacy data in place for a later attempt.
        if (TWXFileKit.fileExists(oldCachesFolder)) {
            boolean copied = false;
            try {
                TWXLogger.info("Moving: " + oldCachesFolder);
                TWXLogger.info("    To: " + targetPath);
                TWXFileKit.copyDirectory(new File(oldCachesFolder), new File(targetPath));
                copied = true;
            } catch (Exception e) {
                TWXLogger.error(e);
            }

            // Existence is checked again before deleting.
            if (copied && TWXFileKit.fileExists(oldCachesFolder)) {
                TWXLogger.info("Deleting: " + oldCachesFolder);
                TWXFileKit.deleteRecursive(oldCachesFolder);
            }
        }

        // The hidden legacy folder is passed to moveItemFromPath, then goes through the same
        // copy-then-delete steps as the visible one.
        if (TWXFileKit.fileExists(oldHiddenFontsFolder)) {
            TWXFileKit.moveItemFromPath(oldHiddenFontsFolder, targetPath);

            boolean copied = false;
            try {
                TWXLogger.info("Moving: " + oldHiddenFontsFolder);
                TWXLogger.info("    To: " + targetPath);
                TWXFileKit.copyDirectory(new File(oldHiddenFontsFolder), new File(targetPath));
                copied = true;
            } catch (Exception e) {
                TWXLogger.error(e);
            }

            if (copied && TWXFileKit.fileExists(oldHiddenFontsFolder)) {
                TWXLogger.info("Deleting: " + oldHiddenFontsFolder);
                TWXFileKit.deleteRecursive(oldHiddenFontsFolder);
            }
        }

        // The hidden variant in the current caches path is deleted unless it is the target itself.
        // For fonts the target is the visible AllalinCustomFonts path, so .AllalinCustomFonts is
        // removed. For the cache the target is .AllalinCache, so it is kept.
        if (!visibleFontsFolder.equals(targetPath) && TWXFileKit.fileExists(visibleFontsFolder)) {
            TWXLogger.info("Deleting: " + visibleFontsFolder);
            TWXFileKit.deleteRecursive(visibleFontsFolder);
        }
    }

    public static String fontsPath(Context context) {
        return TWXFileKit.cachesPath("AllalinCustomFonts", context);
    }

    public static String localPath(Context context) {
        return TWXFileKit.cachesPath("AllalinContentRepository", context);
    }

    public static String cachePath(Context context) {
        return TWXFileKit.cachesPath(".AllalinCache", context);
    }

    //endregion

    //region Helpers

    public static void removeAll() {
        // Opens and closes its own default Realm. All ten model classes are emptied inside one
        // transaction.
        Realm realm = Realm.getDefaultInstance();

        realm.beginTransaction();
        realm.delete(TWXAnalyticsSession.class);
        realm.delete(TWXAnalyticsView.class);
        realm.delete(TWXCellStyle.class);
        realm.delete(TWXCollection.class);
        realm.delete(TWXCollectionStyle.class);
        realm.delete(TWXContentItem.class);
        realm.delete(TWXContentTemplate.class);
        realm.delete(TWXCustomFont.class);
        realm.delete(TWXDuration.class);
        realm.delete(TWXProject.class);
        realm.commitTransaction();

        closeRealm(realm);
    }

    /**
     * Opens its own Realm and returns only the id string. A managed TWXCollection cannot be read
     * after closeRealm below. projectId is matched case-sensitively here, and null is returned
     * when no hamburger-menu collection exists.
     */
    public static String getHamburgerCollection(String pProjectId) {
        Realm realm = Realm.getDefaultInstance();

        TWXCollection collection = realm.where(TWXCollection.class).equalTo("isHamburgerMenu", true).equalTo("projectId", pProjectId).findFirst();

        String collectionId = null;
        if (collection != null) {
            collectionId = collection.getId();
        }

        closeRealm(realm);
        return collectionId;
    }

    public static void updateLastVisitDateForContentItemId(String contentItemId, Context context) {
        Realm realm = Realm.getDefaultInstance();
        // Expects an item with this id to exist. A missing item leaves contentItem null before
        // setLastVisit is called.
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);

        realm.beginTransaction();
        // This timestamp is what leastVisitedContentItems orders by.
        contentItem.setLastVisit(new Date());
        realm.commitTransaction();

        closeRealm(realm);
    }

    //endregion

    //region Lookups by name or ID

    public static TWXCollection collectionByNameOrId(String nameOrId, String projectId, Context context, Realm realm) {
        // Scoped to the project. A collection is found when either its id or its name equals
        // nameOrId, ignoring case. If an id and a name both match, the first in Realm order is
        // returned.
        TWXCollection twxCollection = realm.where(TWXCollection.class).
                equalTo("projectId", projectId, Case.INSENSITIVE).
                beginGroup().
                equalTo("id", nameOrId, Case.INSENSITIVE).
                or().
                equalTo("name", nameOrId, Case.INSENSITIVE).
                endGroup().
                findFirst();
        return twxCollection;
    }

    public static TWXContentItem contentItemById(String contentItemId, Context context, Realm realm) {
        TWXContentItem contentItem = realm.where(TWXContentItem.class).
                equalTo("id", contentItemId, Case.INSENSITIVE).
                findFirst();
        return contentItem;
    }

    public static TWXContentItem contentItemByNamed(String name, Context context, Realm realm) {
        // Unlike the other lookups, the name is matched case-sensitively and not limited to a
        // project.
        TWXContentItem contentItem = realm.where(TWXContentItem.class).
                equalTo("name", name).
                findFirst();
        return contentItem;
    }


    public static TWXCollectionStyle collectionStyleById(String collectionStyleId, Context context, Realm realm) {
        TWXCollectionStyle collectionStyle = realm.where(TWXCollectionStyle.class).
                equalTo("id", collectionStyleId, Case.INSENSITIVE).findFirst();

        return collectionStyle;
    }

    public static TWXCellStyle cellStyleById(String cellStyleId, Context context, Realm realm) {
        TWXCellStyle cellStyle = realm.where(TWXCellStyle.class).
                equalTo("id", cellStyleId, Case.INSENSITIVE).findFirst();

        return cellStyle;
    }

    public static TWXContentItem contentItemByNameOrId(String nameOrId, String collectionId, String projectId, Context context, Realm realm) {
        // Scoped to both project and collection, with id or name matched ignoring case.
        return realm.where(TWXContentItem.class).
                equalTo("projectId", projectId, Case.INSENSITIVE).
                equalTo("collectionId", collectionId, Case.INSENSITIVE).
                beginGroup().
                equalTo("id", nameOrId, Case.INSENSITIVE).
                or().
                equalTo("name", nameOrId, Case.INSENSITIVE).
                endGroup().
                findFirst();
    }

    public static TWXContentTemplate contentTemplateByName(String name, String projectId, Context context, Realm realm) {
        // Both name and projectId are matched ignoring case.
        TWXContentTemplate template = realm.where(TWXContentTemplate.class).
                equalTo("name", name, Case.INSENSITIVE).
                equalTo("projectId", projectId, Case.INSENSITIVE).
                findFirst();
        return template;
    }

    public static void forceFullRefresh(Context context, Realm realm) {
        // Covers every project unsorted. Unlike resetFlags, no transaction is begun here.
        RealmResults<TWXProject> projects = realm.where(TWXProject.class).findAll();
        for (TWXProject project : projects) {
            project.setNextFullReload(null, context);
        }
    }

    //endregion

    //region StoreKit

    public static TWXDuration durationByProductIdentifier(String productIdentifier, Context context, Realm realm) {
        // Returns null when no duration has this product identifier, ignoring case.
        TWXDuration duration = realm.where(TWXDuration.class).
                equalTo("productIdentifier", productIdentifier, Case.INSENSITIVE).
                findFirst();

        return duration;
    }

    public static void markAsFree(String collectionOrContentItemID, Context context, Realm realm) {
        // The id is looked up as a collection and as a content item. Each match is marked free in
        // its own transaction, so an id that exists in both tables marks both.
        TWXCollection collection = TWXContentRepository.collectionById(collectionOrContentItemID, context, realm);
        if (collection != null) {
            realm.beginTransaction();
            collection.setIsFree(true);
            realm.commitTransaction();
        }

        TWXContentItem contentItem = TWXContentRepository.contentItemById(collectionOrContentItemID, context, realm);
        if (contentItem != null) {
            realm.beginTransaction();
            contentItem.setIsFree(true);
            realm.commitTransaction();
        }
    }

    //endregion

    private static RealmResults<TWXContentItem> allContentItemsForProjectId(String projectId, Realm realm) {
        // Only used by hasInAppProductsForProjectId, which opens and closes the Realm passed here.
        RealmResults<TWXContentItem> items = realm.where(TWXContentItem.class).
                equalTo("projectId", projectId, Case.INSENSITIVE).
                findAll();
        return items;
    }

    public static boolean hasInAppProductsForProjectId(String projectId, Context context) {
        // The reviewer app type reports no in-app products without opening Realm.
        if (TWXReaderSettings.appType(context) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) return false;

        // Phase one: any duration for the project is enough to return true.
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TWXDuration> durations = allDurationsForProjectId(projectId, context, realm);
        int durationCount = 0;
        if (durations != null) {
            durationCount = durations.size();
        }
        // This instance is closed before phase two opens a fresh one.
        closeRealm(realm);
        if (durationCount > 0) return true;

        realm = Realm.getDefaultInstance();
        // Phase two: starting from free, one non-free content item flips the result. Three items
        // with one paid gives true, and a project with no items gives false.
        boolean isFree = true;
        RealmResults<TWXContentItem> contentItems = allContentItemsForProjectId(projectId, realm);
        if (contentItems != null && contentItems.size() > 0) {
            for (int i = 0; i < contentItems.size(); i++) {
                TWXContentItem contentItem = contentItems.get(i);
                if (!contentItem.isFree()) {
                    isFree = false;
                }
            }
        }
        closeRealm(realm);
        return !isFree;
    }

}

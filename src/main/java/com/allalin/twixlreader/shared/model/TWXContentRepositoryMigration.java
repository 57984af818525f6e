/*
 * Brings the stored Realm schema of the content repository up to the shape the model classes
 * expect, by adding and dropping fields on seven object classes during a Realm migration. migrate
 * fetches each class's schema and logs its current field names, then runs a fixed sequence of
 * guarded add and remove steps. The steps never branch on oldVersion or newVersion, so every step
 * runs on each migration and one pass serves any starting schema. Order matters where a field is
 * added and later removed in the same pass.
 */
package com.allalin.twixlreader.shared.model;

import android.content.Context;

import com.allalin.twixlreader.shared.core.TWXLogger;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Migrations for the content repository
 */
public class TWXContentRepositoryMigration implements RealmMigration {

	private Context _context;

	public Context getContext() {
		return this._context;
	}

	public void setContext (Context context) {
		this._context = context;
	}

	/**
	 * Migrate database to the new version (if needed)
	 *
	 * @param realm      The instance of the Realm on which the schema migration is performed.
	 * @param oldVersion The version of the schema before any migrations have been applied.
	 * @param newVersion The version of the schema after all the migrations have been applied.
	 */
	@Override
	public void migrate (DynamicRealm realm, long oldVersion, long newVersion) {

		// The dynamic schema is edited in place, so changes made through it alter the file being
		// opened.
		RealmSchema schema = realm.getSchema();

		// The versions only feed this log message; the steps below run even when the two versions
		// match.
		if (oldVersion != newVersion) {
			TWXLogger.info("Migrating DB from version " + oldVersion + " to " + newVersion);
		}

		// Classes are looked up by name string, so renaming a model class means updating the
		// matching name here.
		RealmObjectSchema _collectionStyle = schema.get("TWXCollectionStyle");
		RealmObjectSchema _project = schema.get("TWXProject");
		RealmObjectSchema _collection = schema.get("TWXCollection");
		RealmObjectSchema _contentItem = schema.get("TWXContentItem");
		RealmObjectSchema _cellStyle = schema.get("TWXCellStyle");
		RealmObjectSchema _analyticsView = schema.get("TWXAnalyticsView");
		RealmObjectSchema _customFont = schema.get("TWXCustomFont");

		// Dumps each class's fields as they stand before any change below, so the log shows which
		// of the later steps will take effect.
		TWXLogger.info("TWXCollectionStyle----------------------");
		TWXLogger.info(_collectionStyle.getFieldNames().toString());
		TWXLogger.info("TWXProject----------------------");
		TWXLogger.info(_project.getFieldNames().toString());
		TWXLogger.info("TWXCollection----------------------");
		TWXLogger.info(_collection.getFieldNames().toString());
		TWXLogger.info("TWXContentItem----------------------");
		TWXLogger.info(_contentItem.getFieldNames().toString());
		TWXLogger.info("TWXCellStyle----------------------");
		TWXLogger.info(_cellStyle.getFieldNames().toString());
		TWXLogger.info("TWXAnalyticsView----------------------");
		TWXLogger.info(_analyticsView.getFieldNames().toString());
		TWXLogger.info("TWXCustomFont----------------------");
		TWXLogger.info(_customFont.getFieldNames().toString());

		// Each add is guarded by hasField because Realm's addField throws when the name already
		// exists; the guard makes the whole pass repeatable on any schema. String fields are added
		// as nullable, so existing objects read null.
		if (!_project.hasField("mode")) {
			_project.addField("mode", String.class);
		}

		if (!_project.hasField("etag")) {
			_project.addField("etag", String.class);
		}

		// Remove isDownloading from content items
		if (_contentItem.hasField("isDownloading")) {
			// Removals are guarded the same way, since removing an absent field throws; removing a
			// field drops its stored value from every existing object.
			_contentItem.removeField("isDownloading");
		}

		if (!_project.hasField("googleAnalyticsKeyAndroid")) {
			_project.addField("googleAnalyticsKeyAndroid",
					String.class);
		}

		// Together with the removal just below, this puts nextFullReload on the project instead of
		// the collection. No values are carried across, so the new project field starts empty on
		// existing rows.
		if (!_project.hasField("nextFullReload")) {
			_project.addField("nextFullReload", Date.class);
		}

		if (_collection.hasField("nextFullReload")) {
			_collection.removeField("nextFullReload");
		}

		// Primitive boolean, int and float fields are added as required fields, so existing
		// objects read false or 0 until the app writes a value.
		if (!_project.hasField("promptForAppStoreRating")) {
			_project.addField("promptForAppStoreRating", boolean.class);
		}

		if (!_project.hasField("entitlementsUrl")) {
			_project.addField("entitlementsUrl", String.class);
		}

		if (!_project.hasField("entitlementsUrlStyle")) {
			_project.addField("entitlementsUrlStyle", String.class);
		}

		if (!_project.hasField("entitlementsRequired")) {
			_project.addField("entitlementsRequired", boolean.class);
		}

		if (!_project.hasField("entitlementsAutoLogout")) {
			_project.addField("entitlementsAutoLogout", boolean.class);
		}

		if (!_project.hasField("entitlementsLoginTitle")) {
			_project.addField("entitlementsLoginTitle", String.class);
		}

		if (!_project.hasField("entitlementsLogoutTitle")) {
			_project.addField("entitlementsLogoutTitle", String.class);
		}

		// The two _tmp spacing fields are dropped outright; nothing in this method copies their
		// contents into another field first.
		if (_collectionStyle.hasField("spacingHorizontal_tmp")) {
			_collectionStyle.removeField("spacingHorizontal_tmp");
		}

		if (_collectionStyle.hasField("spacingVertical_tmp")) {
			_collectionStyle.removeField("spacingVertical_tmp");
		}

		if (!_project.hasField("entitlementToken")) {
			_project.addField("entitlementToken", String.class);
		}

		if (_project.hasField("projectUrl")) {
			_project.removeField("projectUrl");
		}

		// The steps do not depend on one another, so a further field change can be appended as
		// another guarded step at the end of the sequence.
		if (!_collection.hasField("requiresEntitlements")) {
			_collection.addField("requiresEntitlements", boolean.class);
		}

		if (!_project.hasField("offlineMode")) {
			_project.addField("offlineMode", boolean.class);
		}

		if (!_cellStyle.hasField("cellBackgroundColor")) {
			_cellStyle.addField("cellBackgroundColor", String.class);
		}

		if (!_contentItem.hasField("searchTitleText")) {
			_contentItem.addField("searchTitleText", String.class);
		}

		if (!_contentItem.hasField("searchSubtitleText")) {
			_contentItem.addField("searchSubtitleText", String.class);
		}

		if (!_contentItem.hasField("targetContentItemId")) {
			_contentItem.addField("targetContentItemId", String.class);
		}

		if (!_contentItem.hasField("showInBrowse")) {
			_contentItem.addField("showInBrowse", boolean.class);
		}

		if (!_project.hasField("sortName")) {
			_project.addField("sortName", String.class);
		}

		if (!_contentItem.hasField("tocImageUrl")) {
			_contentItem.addField("tocImageUrl", String.class);
		}

		// page is an int on TWXAnalyticsView, so views stored before this step read 0.
		if (!_analyticsView.hasField("page")) {
			_analyticsView.addField("page", int.class);
		}

		if (!_project.hasField("privacyPolicyButtonTitle")) {
			_project.addField("privacyPolicyButtonTitle", String.class);
		}

		if (!_project.hasField("privacyPolicyUrl")) {
			_project.addField("privacyPolicyUrl", String.class);
		}

		if (!_contentItem.hasField("purchaseTitle")) {
			_contentItem.addField("purchaseTitle", String.class);
		}

		if (!_contentItem.hasField("purchaseInfo")) {
			_contentItem.addField("purchaseInfo", String.class);
		}

		if (!_collection.hasField("purchaseTitle")) {
			_collection.addField("purchaseTitle", String.class);
		}

		if (!_collection.hasField("purchaseInfo")) {
			_collection.addField("purchaseInfo", String.class);
		}

		if (!_collection.hasField("isMostRecent")) {
			_collection.addField("isMostRecent", boolean.class);
		}

		if (!_contentItem.hasField("isMostRecent")) {
			_contentItem.addField("isMostRecent", boolean.class);
		}

		if (!_project.hasField("subscriptionType")) {
			_project.addField("subscriptionType", String.class);
		}

		if (!_project.hasField("keepAllDataOffline")) {
			_project.addField("keepAllDataOffline", boolean.class);
		}

		if (!_project.hasField("entitlementsLoginDescription")) {
			_project.addField("entitlementsLoginDescription", String.class);
		}

		if (!_project.hasField("entitlementsLogoutDescription")) {
			_project.addField("entitlementsLogoutDescription", String.class);
		}

		// Dropping rawData discards whatever existing TWXCustomFont objects held in that field.
		if (_customFont.hasField("rawData")) {
			_customFont.removeField("rawData");
		}

		// These four float fields are removed again further down in the same pass, so once migrate
		// returns none of them exists, whatever the starting schema. For example, on a schema
		// without searchCellHeightLandscape, this step creates it and the later removal deletes
		// it.
		if (!_project.hasField("searchCellHeightLandscape")) {
			_project.addField("searchCellHeightLandscape", float.class);
		}

		if (!_project.hasField("searchCellHeightPortrait")) {
			_project.addField("searchCellHeightPortrait", float.class);
		}

		if (!_project.hasField("searchCellWidthLandscape")) {
			_project.addField("searchCellWidthLandscape", float.class);
		}

		if (!_project.hasField("searchCellWidthPortrait")) {
			_project.addField("searchCellWidthPortrait", float.class);
		}

		if (!_project.hasField("searchCellStyleId")) {
			_project.addField("searchCellStyleId", String.class);
		}

		if (!_project.hasField("searchCollectionStyleId")) {
			_project.addField("searchCollectionStyleId", String.class);
		}

		if (!_collection.hasField("isOffline")) {
			_collection.addField("isOffline", boolean.class);
		}

		if (!_contentItem.hasField("coverImageUrlOffline")) {
			_contentItem.addField("coverImageUrlOffline", String.class);
		}

		// The opacity fields are floats, so existing cell styles read an opacity of 0 until a
		// value is written.
		if (!_cellStyle.hasField("borderColorBottomOpacity")) {
			_cellStyle.addField("borderColorBottomOpacity", float.class);
		}

		if (!_cellStyle.hasField("borderColorLeftOpacity")) {
			_cellStyle.addField("borderColorLeftOpacity", float.class);
		}

		if (!_cellStyle.hasField("borderColorRightOpacity")) {
			_cellStyle.addField("borderColorRightOpacity", float.class);
		}

		if (!_cellStyle.hasField("borderColorTopOpacity")) {
			_cellStyle.addField("borderColorTopOpacity", float.class);
		}

		if (!_cellStyle.hasField("cellBackgroundColorOpacity")) {
			_cellStyle.addField("cellBackgroundColorOpacity", float.class);
		}

		if (!_cellStyle.hasField("coverBackgroundColorOpacity")) {
			_cellStyle.addField("coverBackgroundColorOpacity", float.class);
		}

		if (!_cellStyle.hasField("subtitleColorOpacity")) {
			_cellStyle.addField("subtitleColorOpacity", float.class);
		}

		if (!_cellStyle.hasField("titleColorOpacity")) {
			_cellStyle.addField("titleColorOpacity", float.class);
		}

		if (!_project.hasField("useHamburgerMenu")) {
			_project.addField("useHamburgerMenu", boolean.class);
		}

		if (!_project.hasField("hamburgerMenuWidth")) {
			_project.addField("hamburgerMenuWidth", float.class);
		}

		if (!_project.hasField("hamburgerMenuHeight")) {
			_project.addField("hamburgerMenuHeight", float.class);
		}

		if (!_collection.hasField("isHamburgerMenu")) {
			_collection.addField("isHamburgerMenu", boolean.class);
		}

		if (!_project.hasField("sortTitle")) {
			_project.addField("sortTitle", String.class);
		}

		if (!_project.hasField("owner")) {
			_project.addField("owner", String.class);
		}

		// filter and allowArticlePreloading are removed from the project, while
		// allowCollectionDownload is added between them as a separate boolean.
		if (_project.hasField("filter")) {
			_project.removeField("filter");
		}

		if (!_project.hasField("allowCollectionDownload")) {
			_project.addField("allowCollectionDownload", boolean.class);
		}

		if (_project.hasField("allowArticlePreloading")) {
			_project.removeField("allowArticlePreloading");
		}

		// The four size fields are removed from content items, and no replacement is added to this
		// class here.
		if (_contentItem.hasField("widthPortrait")) {
			_contentItem.removeField("widthPortrait");
		}

		if (_contentItem.hasField("heightPortrait")) {
			_contentItem.removeField("heightPortrait");
		}

		if (_contentItem.hasField("widthLandscape")) {
			_contentItem.removeField("widthLandscape");
		}

		if (_contentItem.hasField("heightLandscape")) {
			_contentItem.removeField("heightLandscape");
		}

		// These removals must stay after the matching adds above; moved earlier, they would find
		// nothing to remove and the later adds would leave the fields in the final schema.
		if (_project.hasField("searchCellHeightLandscape")) {
			_project.removeField("searchCellHeightLandscape");
		}

		if (_project.hasField("searchCellHeightPortrait")) {
			_project.removeField("searchCellHeightPortrait");
		}

		if (_project.hasField("searchCellWidthLandscape")) {
			_project.removeField("searchCellWidthLandscape");
		}

		if (_project.hasField("searchCellWidthPortrait")) {
			_project.removeField("searchCellWidthPortrait");
		}

		// searchMetadata is the last step; as a nullable String it reads null on existing content
		// items.
		if (!_contentItem.hasField("searchMetadata")) {
			_contentItem.addField("searchMetadata", String.class);
		}

	}

	/**
	 * Every instance equals every other, whatever context it holds, so Realm configurations built
	 * with separate instances of this migration compare as equal.
	 */
	@Override
	public boolean equals (Object o) {
		return (o instanceof TWXContentRepositoryMigration);
	}

}

package com.allalin.twixlreader.shared.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.categories.TWXString;
import com.allalin.twixlreader.shared.core.TWXLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * TWXPreferences
 * <p/>
 * Application-wide non-Realm-based persistent data storage
 */
public final class TWXPreferences {

	/**
	 * Static helpers only; never instantiated.
	 */
	private TWXPreferences () {
	}

	/**
	 * Get string from manifest (string|resource)
	 *
	 * @param key The key of the metadata item
	 *
	 * @return A String containing the metadata value
	 */
	public static String getAppMetadata (Context context, String key) {
		// Returns null when the key is missing or is not a string, and also on any failure, such
		// as the app having no meta-data bundle at all; failures are logged.
		String returnValue;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			returnValue = bundle.getString(key, null);
		} catch (Exception e) {
			returnValue = null;
			TWXLogger.error(e);
		}
		return returnValue;
	}

	/////  PUSH NOTIFICATIONS  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Push Notification Token
	 *
	 * @param context The current context
	 *
	 * @return The push notification token
	 */
	public static String pushNotificationToken (Context context) {
		// Empty string until a token is stored.
		return TWXPreferences.stringWithName(TWXAppConstants.kPushNotificationToken, "", context);
	}

	public static void setPushNotificationToken (String pushNotificationToken, Context context) {
		setString(TWXAppConstants.kPushNotificationToken, pushNotificationToken, context);
	}

	public static int systemBarHeight (Context context) {
		return TWXPreferences.intWithName(TWXAppConstants.kSystemBarHeight, 0, context);
	}

	public static void setSystemBarHeight (int systemBarHeight, Context context) {
		TWXLogger.info("Setting system bar height: " + systemBarHeight + " sp");
		setInt(TWXAppConstants.kSystemBarHeight, systemBarHeight, context);
	}

	/////  USER DATA  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Last Login User Name
	 * <p/>
	 * Identifies the last user name used to log in
	 *
	 * @param context The current context
	 *
	 * @return The last login user name
	 */
	public static String lastLoginUserName (Context context) {
		// Stored as given but returned lowercased, so callers must compare against the lowercase
		// form. The empty default means toLowerCase never sees null.
		return TWXPreferences.stringWithName(TWXAppConstants.kPreferenceLastLoginUserName, "", context).toLowerCase();
	}

	public static void setLastLoginUserName (String string, Context context) {
		setString(TWXAppConstants.kPreferenceLastLoginUserName, string, context);
	}


	/////  PASSWORD  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Identifies the last password used to log in
	 */
	public static String lastLoginPassword (Context context) {
		return TWXPreferences.stringWithName(TWXAppConstants.kPreferenceLastLoginPassword, "", context);
	}

	public static void setLastUsedPassword (String string, Context context) {
		setString(TWXAppConstants.kPreferenceLastLoginPassword, string, context);
	}


	//////  LAST REPORT A PROBLEM EMAIL  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Report a problem email
	 * <p/>
	 * Identifies the last e-mail address used to report a problem
	 */
	public static String lastReportAProblemEmail (Context context) {
		return TWXPreferences.stringWithName(TWXAppConstants.kPreferenceLastReportAProblemEmail, "", context);
	}

	public static void setLastReportAProblemEmail (String string, Context context) {
		setString(TWXAppConstants.kPreferenceLastReportAProblemEmail, string, context);
	}

	/////  SHOW STATUS OVERLAY  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Show status overlays
	 * <p/>
	 * This setting indicates if status overlays are shown.
	 */
	public static boolean showStatusOverlays (Context context) {
		// Defaults to true when never set, so overlays show until false is stored.
		return TWXPreferences.boolWithName(TWXAppConstants.kPreferenceShowStatusOverlays, true, context);
	}

	public static void setShowStatusOverlays (boolean shouldShowStatusOverlays, Context context) {
		setBool(TWXAppConstants.kPreferenceShowStatusOverlays, shouldShowStatusOverlays, context);
	}


	/////  SEND ANALYTICS DATA  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Send analytics data
	 * <p/>
	 * This setting indicates if analytics data
	 * is sent and collected by the app
	 */
	public static boolean sendAnalyticsData (Context context) {
		// Also defaults to true: analytics are sent until false is stored.
		return TWXPreferences.boolWithName(TWXAppConstants.kPreferenceAllowAnalytics, true, context);
	}

	public static void setSendAnalyticsData (boolean allow, Context context) {
		setBool(TWXAppConstants.kPreferenceAllowAnalytics, allow, context);
	}


	/////  SETTINGS_CHECKSUM  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Retrieve the checksum of the settings data
	 */
	public static String settingsChecksum (Context context) {
		// Lowercased on read, like the user name, so comparisons must use the lowercase form.
		return TWXPreferences.stringWithName(TWXAppConstants.kSettingsChecksum, "", context).toLowerCase();
	}

	public static void setSettingsChecksum (String newChecksum, Context context) {
		setString(TWXAppConstants.kSettingsChecksum, newChecksum, context);
	}


	/////  PAGE NUMBER FOR DOCUMENT  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Page number for document
	 *
	 * @param filename the filename whose pagenumber must be returned
	 *
	 * @return the page number
	 */
	public static int pageNumberForDocument (final String filename, Context context) {
		// Returns 0 when no page was stored for this path. The key comes from the path string, so
		// a moved or renamed document starts again at 0.
		return intWithName(pageNumberKeyForPath(filename), 0, context);
	}

	/**
	 * Set page number for document
	 *
	 * @param pageNumberToStore The page number to store
	 * @param filename          The filename to which this setting applies
	 */
	public static void setPageNumberForDocument (int pageNumberToStore, final String filename, Context context) {
		// Uses the same key derivation as pageNumberForDocument, so the page stored here is found
		// again only for the identical path string.
		String key = TWXPreferences.pageNumberKeyForPath(filename);
		TWXPreferences.setInt(key, pageNumberToStore, context);
	}


	/////  SCHEMA VERSION (DATABASE)  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Schema Version for Database
	 * <p/>
	 * Used for keeping track of the schema version
	 * of the repository to apply required migrations
	 *
	 * @param context The current context
	 *
	 * @return previously-stored schema version
	 */
	public static long schemaVersion (Context context) {
		// Returns 0 when no version has ever been stored.
		return TWXPreferences.longWithName(TWXAppConstants.kPreferenceSchemaVersion, 0, context);
	}

	public static void setSchemaVersion (long schemaVersion, Context context) {
		TWXPreferences.setLong(TWXAppConstants.kPreferenceSchemaVersion, schemaVersion, context);
	}


	/////  PURCHASES  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Registers the given IAB SKU as a purchased product
	 *
	 * @param sku     the sku
	 * @param context a context
	 */
	public static void registerPurchase (String sku, Context context) {
		// The set returned by getStringSet must not be modified, so it is copied before the sku is
		// added. A null result means nothing is stored yet. When the sku is already present, the
		// same set is written back unchanged.
		Set<String> purchases = registeredPurchases(context);
		if (purchases == null) {
			purchases = new HashSet<>();
		}
		if (!purchases.contains(sku)) {
			purchases = new HashSet<>(purchases);
			purchases.add(sku);
		}

		SharedPreferences preferences = TWXPreferences.getPreferences(context);
		// commit writes synchronously, so the purchase is on disk when this returns.
		preferences.edit().putStringSet("purchases", purchases).commit();
	}

	/**
	 * Checks if the given sku has been locally registered as a previously purchased item
	 *
	 * @param sku     the sku to check if registered
	 * @param context a context
	 *
	 * @return true if the sku was locally registered as a purchase
	 */
	public static boolean isRegisteredAsPurchase (String sku, Context context) {
		// No stored set means no purchases.
		Set<String> purchases = registeredPurchases(context);
		if (purchases == null) {
			return false;
		}
		return purchases.contains(sku);
	}

	/**
	 * Returns the list of registered purchases, or null if none were stored
	 *
	 * @param context a context
	 */
	public static Set<String> registeredPurchases (Context context) {
		// Returns null rather than an empty set when nothing is stored. The returned set must not
		// be modified; copy it first.
		return getPreferences(context).getStringSet("purchases", null);
	}

	/**
	 * Removes all registered purchases
	 *
	 * @param context a context
	 */
	public static void removeAllPurchases (Context context) {
		// Clears only the purchase set; all other preferences stay.
		getPreferences(context).edit().remove("purchases").commit();
	}

	/////  PRIVATE HELPERS  ////////////////////////////////////////////////////////////////////////////

	/**
	 * Calculates the page number key for a given document
	 * <p/>
	 * Returns pageNumberKey hashed with SHA1, or unhashed if an exception occurs
	 *
	 * @param path The path to the PDF/document
	 */
	private static String pageNumberKeyForPath (String path) {
		String key;

		// If hashing throws, the raw path is used instead. Reads and writes both go through here,
		// so a path keeps one key as long as hashing behaves the same each time.
		try {
			String hashedPath = TWXString.sha1(path);
			key = "TWX_PageNumber_" + hashedPath;
		} catch (Exception exception) {
			key = "TWX_PageNumber_" + path;
		}

		return key;
	}

	/**
	 * Retrieves a string from the preferences based on the given key
	 *
	 * @param key          The preference record to retrieve
	 * @param defaultValue The default value to return
	 *
	 * @return The string value, or the default value
	 */
	private static String stringWithName (String key, String defaultValue, Context context) {
		SharedPreferences preferences = TWXPreferences.getPreferences(context);
		// The default is returned only when the key is absent; a key holding another type throws
		// ClassCastException, as in the getters below.
		return preferences.getString(key, defaultValue);
	}

	/**
	 * Retrieves an int from the preferences based on the given key
	 *
	 * @param key          The preference record to retrieve
	 * @param defaultValue The default value to return
	 *
	 * @return The int value, or the default value
	 */
	private static int intWithName (String key, int defaultValue, Context context) {
		SharedPreferences preferences = TWXPreferences.getPreferences(context);
		return preferences.getInt(key, defaultValue);
	}

	/**
	 * Retrieves a long from the preferences based on the given key
	 *
	 * @param key          The preference record to retrieve
	 * @param defaultValue The default value to return
	 *
	 * @return The long value, or the default value
	 */
	private static long longWithName (String key, long defaultValue, Context context) {
		SharedPreferences preferences = TWXPreferences.getPreferences(context);
		return preferences.getLong(key, defaultValue);
	}

	/**
	 * Retrieves a boolean from the preferences based on the given key
	 *
	 * @param key          The preference record to retrieve
	 * @param defaultValue The fallback value if null
	 *
	 * @return The boolean (or default boolean)
	 */
	private static boolean boolWithName (String key, boolean defaultValue, Context context) {
		context.getSharedPreferences("my_preferences", Context.MODE_PRIVATE);
		SharedPreferences preferences = TWXPreferences.getPreferences(context);
		return preferences.getBoolean(key, defaultValue);
	}

	/**
	 * Storing null removes the key, after which the getters return their defaults.
	 */
	private static void setString (String key, String value, Context context) {
		// Only the key is logged, so stored strings such as the password stay out of the log; the
		// numeric setters also log the value.
		TWXLogger.debug("Setting string preference: " + key);
		SharedPreferences preferences = TWXPreferences.getPreferences(context);
		// commit blocks the calling thread until the write finishes, as in the setters below.
		preferences.edit().putString(key, value).commit();
	}

	private static void setInt (String key, int value, Context context) {
		TWXLogger.debug("Setting int preference: " + key + " = " + value);
		SharedPreferences preferences = TWXPreferences.getPreferences(context);
		preferences.edit().putInt(key, value).commit();
	}

	private static void setLong (String key, long value, Context context) {
		TWXLogger.debug("Setting long preference: " + key + " = " + value);
		SharedPreferences preferences = TWXPreferences.getPreferences(context);
		preferences.edit().putLong(key, value).commit();
	}

	private static void setBool (String key, boolean value, Context context) {
		TWXLogger.debug("Setting bool preference: " + key + " = " + value);
		SharedPreferences preferences = TWXPreferences.getPreferences(context);
		preferences.edit().putBoolean(key, value).commit();
	}

	private static SharedPreferences getPreferences (Context context) {
		// Every key in this class, including "purchases" and the page number keys, shares the
		// app's default preferences file, so new key names must not clash with these.
		return PreferenceManager.getDefaultSharedPreferences(context);
	}


}

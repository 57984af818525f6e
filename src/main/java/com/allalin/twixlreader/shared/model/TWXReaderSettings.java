/*
 * Exposes build-time reader settings from the bundled twx_settings.json asset, plus values derived
 * from them and from the installed package. getSettings parses the asset into a static JSONObject
 * that every getString and getBoolean call shares. Each typed accessor names a key and a default.
 * appType is the main switch: an app with no application id is treated as the reviewer build. That
 * choice changes colors, refresh interval, app name, crash reporting and cache sizing.
 */
package com.allalin.twixlreader.shared.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDebugKit;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXFileSystemKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.realm.TWXProject;

import io.realm.Realm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class TWXReaderSettings {

    /**
     * Reviewer is chosen when no application id is configured, and Plain when one is; see appType.
     */
    public enum TWXAppType {
        TWXAppTypeReviewer,
        TWXAppTypePlain
    }

    /**
     * Parsed settings shared by the whole process. It stays null until the first successful
     * getSettings, and is left null after a failed load so the next call retries.
     */
    private static JSONObject settings;

    private TWXReaderSettings() {
    }

    /**
     * Reviewer builds refresh every 5 minutes, plain apps every 30.
     */
    public static int defaultRefreshIntervalInMinutes(final Context context) {
        return appType(context) == TWXAppType.TWXAppTypeReviewer ? 5 : 30;
    }

    /**
     * Starts from the configured twxApiUrl, and a staging environment (in any case) replaces it
     * outright. A trailing slash is then appended so callers can add paths, e.g. .../api/2 becomes
     * .../api/2/.
     */
    public static String apiUrlString(final Context context) {
        String url = getString("twxApiUrl", "https://platform.vendor.example/api/2", context);
        if (environment(context).equalsIgnoreCase("staging")) {
            url = "https://platform-staging.vendor.example/api/2";
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        
        return url;
    }

    /**
     * Uses the settings file only for the environment: a local environment (in any case) swaps the
     * host. The slash check keeps the same ending as apiUrlString.
     */
    public static String apiUrlStringNew(final Context context) {
        String url = "https://api.vendor.example/reader/3";
        if (environment(context).equalsIgnoreCase("local")) {
            url = "https://localhost/reader/3";
        }
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    public static String environment(final Context context) {
        return getString("twxEnvironment", "production", context);
    }

    public static String publicKey(final Context context) {
        return getString("twxAndroidPublicKey", "", context);
    }

    public static String launchScreenTextStyle(final Context context) {
        return getString("twxLaunchScreenTextStyle", TWXAppConstants.kTextStyleLight, context);
    }

    public static String appBuildType(final Context context) {
        return getString("twxAppBuildType", "", context);
    }

    public static String appIdentifier(final Context context) {
        return context.getPackageName();
    }

    /**
     * For example, API level 33 on release 13 gives 33 (13).
     */
    public static String androidVersion() {
        return Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")";
    }

    /**
     * Non-empty only when the environment is exactly local, matched case-sensitively, and then it
     * reports the API URL.
     */
    public static String environmentName(final Context context) {
        return environment(context).equals("local") ? apiUrlString(context) : "";
    }

    /**
     * An absent or empty twxApplicationId marks the reviewer build; applicationId's default here
     * is null.
     */
    public static TWXAppType appType(final Context context) {
        return TextUtils.isEmpty(applicationId(context)) ? TWXAppType.TWXAppTypeReviewer : TWXAppType.TWXAppTypePlain;
    }

    /**
     * Reviewer builds are tinted by release channel: alpha first, then beta (red), otherwise a
     * fixed hex color. Alpha wins if the version name holds both words. Plain apps use the default
     * tint constant.
     */
    public static int appTintColor(final Context context) {
        return (appType(context) == TWXAppType.TWXAppTypeReviewer) ?
                isAlphaVersion(context) ?
                        TWXColorKit.parseColor("00c693") : (isBetaVersion(context) ?
                        Color.RED : TWXColorKit.parseColor("E41382"))
                : TWXColorKit.parseColor(TWXAppConstants.kDefaultAppTintColor);
    }

    /**
     * Uses the same channel rule as appTintColor for reviewer builds; plain apps get a white bar.
     */
    public static int navBarBackgroundColor(final Context context) {
        return (appType(context) == TWXAppType.TWXAppTypeReviewer) ?
                isAlphaVersion(context) ?
                        TWXColorKit.parseColor("00c693") : (isBetaVersion(context) ?
                        Color.RED : TWXColorKit.parseColor("E41382"))
                : Color.WHITE;
    }

    public static int navBarForegroundColor(final Context context) {
        return (appType(context) == TWXAppType.TWXAppTypeReviewer) ? Color.WHITE : Color.BLACK;
    }

    public static int navBarTintColor(final Context context) {
        return (appType(context) == TWXAppType.TWXAppTypeReviewer) ? Color.WHITE : TWXColorKit.parseColor(TWXAppConstants.kDefaultAppTintColor);
    }

    public int selectionHighlightColor(final Context context) {
        final String color = getString("twxSelectionHighlightColor", "40DDDDDD", context);
        return TWXColorKit.parseColor(color);
    }

    public static String applicationId(final Context context) {
        return getString("twxApplicationId", null, context);
    }

    /**
     * Matches alpha anywhere in the lower-cased version name. appVersion returns an empty string
     * on failure, which gives false.
     */
    public static boolean isAlphaVersion(final Context context) {
        return appVersion(context).toLowerCase().contains("alpha");
    }

    public static boolean isBetaVersion(final Context context) {
        return appVersion(context).toLowerCase().contains("beta");
    }

    public static boolean showInteractiveElements(final Context context) {
        return getBoolean("twxShowInteractiveElements", false, context);
    }

    public static String twixlVersion(final Context context) {
        return getString("twxTwixlVersion", "", context);
    }

    /**
     * Takes the part before the first dash, splits it on dots and multiplies major and minor by
     * 1000, then zero-pads each to four digits and joins them. For 2.5-beta that gives 2000 and
     * 5000, hence 20005000. A string without a dot, including the empty default, falls back to
     * 1.0, giving 10000000. Only the first two parts count, so 2.5.3 equals 2.5. Non-numeric parts
     * throw NumberFormatException to the caller.
     */
    public static int twixlVersionAsInt(final Context context) {
        final String[] versionStr = twixlVersion(context).split("-");
        final String[] parts = Pattern.compile("\\.", 2).split(versionStr[0]);
        final String[] version;
        if (parts.length < 2) {
            version = new String[]{"1", "0"};
        } else {
            version = parts;
        }
        final int majorVersion = Integer.parseInt(version[0]) * 1000,
                minorVersion = Integer.parseInt(version[1]) * 1000;
        return Integer.parseInt(String.format("%04d%04d", Integer.valueOf(majorVersion), Integer.valueOf(minorVersion)));
    }

    public static String twixlBuild(final Context context) {
        return getString("twxTwixlBuildNumber", "", context);
    }

    public static String appName(final Context context) {
        return appType(context) == TWXAppType.TWXAppTypeReviewer
                ? TWXTranslationKit.translate(context, R.string.full_app_name)
                : TWXTranslationKit.translate(context, R.string.app_name);
    }

    /**
     * Returns the installed package's versionName. If the lookup throws, it logs the error and
     * returns an empty string.
     */
    public static String appVersion(final Context context) {
        String version = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            TWXLogger.error("Failed to get app version", e);
        }
        return version;
    }

    public static String fullAppName(final Context context) {
        final String appName = appName(context);
        final String version = appVersion(context);
        return appName + " " + version;
    }

    /**
     * Starts from twxMaxCacheSize in bytes (default 750000000) and caps it so that used space plus
     * cache stays within 95% of the disk. Example: 10 GB total gives a 9.5 GB ceiling, and with 9
     * GB used, 750 MB would overshoot, so the result becomes 500 MB.
     */
    public static Long maxCacheSize(final Context context) {
        long maxCacheSize = Long.parseLong(getString("twxMaxCacheSize", "750000000", context));
        final long totalDiskSpace = TWXFileSystemKit.totalDiskSpace();
        final long usedDiskSpace = TWXFileSystemKit.usedDiskSpace();
        final long maxUsedSize = (long) (totalDiskSpace * 0.95);
        TWXLogger.info("Disk Space (used / total > max): " + TWXFileKit.formattedFileSize(usedDiskSpace) + " / " + TWXFileKit.formattedFileSize(totalDiskSpace) + " > " + TWXFileKit.formattedFileSize(maxUsedSize), context);
        // For a plain app in offline mode, the cap is raised to the whole 95% ceiling, which the
        // clamp below cuts to the room left under it. The Realm opened here is closed before the
        // method goes on.
        if (appType(context) == TWXAppType.TWXAppTypePlain) {
            final Realm realm = Realm.getDefaultInstance();
            final TWXProject app = TWXContentRepository.projectById(applicationId(context), context, realm);
            if (app != null && app.isOfflineMode()) {
                maxCacheSize = maxUsedSize;
                TWXLogger.info("App is using offline mode, disabling cache", context);
            }
            TWXContentRepository.closeRealm(realm);
        }
        // A negative used-space reading falls back to a fixed 100 MiB (104857600 bytes) and skips
        // the clamp.
        if (usedDiskSpace < 0) {
            maxCacheSize = 100 * 1024 * 1024;
        } else if (usedDiskSpace + maxCacheSize > maxUsedSize) {
            maxCacheSize = maxUsedSize - usedDiskSpace;
        }

        TWXLogger.info("Maximum cache size: " + TWXFileKit.formattedFileSize(maxCacheSize), context);
        return maxCacheSize;
    }

    /**
     * Off in debug mode. Otherwise it is on for reviewer builds, and for plain apps whose manifest
     * metadata holds a non-empty io.fabric.ApiKey.
     */
    public static boolean enableCrashReporting(final Context context) {
        if (TWXDebugKit.isDebugMode()) return false;
        return TWXReaderSettings.appType(context) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer || !TextUtils.isEmpty(TWXPreferences.getAppMetadata(context, "io.fabric.ApiKey"));
    }

    /**
     * Looks the key up in the shared parsed settings. A missing key, or a JSON error while reading
     * it, leaves defaultValue, which may be null.
     */
    public static String getString(final String name, final String defaultValue, final Context context) {
        final JSONObject settings = getSettings(context);
        String value = defaultValue;
        try {
            if (settings.has(name)) {
                value = settings.getString(name);
            }
        } catch (final Exception ignored) {
        }

        return value;
    }

    /**
     * Uses the same lookup as getString. A value that JSONObject cannot read as a boolean falls
     * back to defaultValue.
     */
    public static boolean getBoolean(final String name, final boolean defaultValue, final Context context) {
        final JSONObject settings = getSettings(context);
        boolean value = defaultValue;
        try {
            if (settings.has(name)) {
                value = settings.getBoolean(name);
            }
        } catch (final Exception ignored) {
        }

        return value;
    }

    /**
     * Loads and caches the asset on first use. On any failure it returns a new empty object
     * without caching it, so every lookup yields its default and the next call tries the asset
     * again.
     */
    public static JSONObject getSettings(final Context context) {
        try {
            if (settings == null) {
                final InputStream is = context.getAssets().open("twx_settings.json");
                final byte[] data = new byte[is.available()];
                //noinspection ResultOfMethodCallIgnored
                is.read(data);
                final String json = new String(data);
                settings = new JSONObject(json);
            }
            return settings;
        } catch (final Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Hashes the raw asset bytes with MD5 in 8 KB chunks, apart from the cached parsed copy.
     * Returns null when MD5 is unavailable, the asset cannot be opened or reading fails.
     */
    public static String getSettingsChecksum(final Context context) {
        try {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (final NoSuchAlgorithmException e) {
                TWXLogger.error("Exception while getting Digest", e);
                return null;
            }
            final InputStream is = context.getAssets().open("twx_settings.json");
            final byte[] buffer = new byte[8192];
            int read;
            try {
                while ((read = is.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
                final byte[] md5sum = digest.digest();
                final BigInteger bigInt = new BigInteger(1, md5sum);
                final String output = bigInt.toString(16);
                // BigInteger drops leading zero digits, so the hex string is left-padded with
                // zeros to 32 characters.
                return String.format("%32s", output).replace(' ', '0');
            } catch (final IOException e) {
                return null;
            } finally {
                try {
                    is.close();
                } catch (final IOException e) {
                    TWXLogger.error("Exception on closing MD5 input stream", e);
                }
            }
        } catch (final Exception e) {
            return null;
        }
    }


}

/*
 * Measures how much disk space the app's font folder, local content folder, media cache folder,
 * Realm database file and cache directory use, and turns each byte count into short text such as
 * "1.5 kB". Each private size getter builds a File from a path, returns null when the path does
 * not exist, and otherwise sums bytes with getFolderSize and formats them with readableFileSize.
 * logDiskUsage and diskUsageInfo call the five getters in the same order and skip null or empty
 * results. One writes each result to the log; the other passes a newline-joined string to a
 * callback.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.text.TextUtils;

import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXContentRepository;

import io.realm.Realm;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Helper methods to find out how much disk storage is used and more
 */

public class TWXDiskUsageKit {

  /**
   * Writes one info log line per location that exists; a missing location produces no line.
   */
  public static void logDiskUsage(Context context) {
    String customfont_folder = getFontSize(context);
    String twixlcontentrepository_folder = getLocalSize(context);
    String twixlmediacache_folder = getCacheSize(context);
    String realm_database = getRealmSize(context);
    String picasso = getPicassoSize(context);
    if (!TextUtils.isEmpty(customfont_folder)) {
      TWXLogger.info("AllalinCustomFonts: " + customfont_folder);
    }
    if (!TextUtils.isEmpty(twixlcontentrepository_folder)) {
      TWXLogger.info("TwixlContentRepository: " + twixlcontentrepository_folder);
    }
    if (!TextUtils.isEmpty(twixlmediacache_folder)) {
      TWXLogger.info("AllalinCache: " + twixlmediacache_folder);
    }
    if (!TextUtils.isEmpty(realm_database)) {
      TWXLogger.info("Realm Database: " + realm_database);
    }
    if (!TextUtils.isEmpty(picasso)) {
      TWXLogger.info("Image Cache: " + picasso);
    }
  }

  /**
   * Runs synchronously and calls the callback before returning; when no location exists the
   * callback receives an empty string.
   */
  public static void diskUsageInfo(Context context, TWXCallbackCompletion completionCallback) {
    String diskUsageInfo = "";
    String customfont_folder = getFontSize(context);
    String twixlcontentrepository_folder = getLocalSize(context);
    String twixlmediacache_folder = getCacheSize(context);
    String realm_database = getRealmSize(context);
    String picasso = getPicassoSize(context);
    if (!TextUtils.isEmpty(customfont_folder)) {
      diskUsageInfo += "AllalinCustomFonts: " + customfont_folder + "\n";
    }
    if (!TextUtils.isEmpty(twixlcontentrepository_folder)) {
      diskUsageInfo += "TwixlContentRepository: " + twixlcontentrepository_folder + "\n";
    }
    if (!TextUtils.isEmpty(twixlmediacache_folder)) {
      diskUsageInfo += "AllalinCache: " + twixlmediacache_folder + "\n";
    }
    if (!TextUtils.isEmpty(realm_database)) {
      diskUsageInfo += "Realm Database: " + realm_database + "\n";
    }
    if (!TextUtils.isEmpty(picasso)) {
      diskUsageInfo += "Image Cache: " + picasso + "\n";
    }
    // trim drops the newline left after the last entry.
    completionCallback.complete(diskUsageInfo.trim());
  }

  /**
   * Returns null when the fonts folder is absent, so callers skip it.
   */
  private static String getFontSize(Context context) {
    String customfont_folder = null;
    String path = TWXContentRepository.fontsPath(context);
    File customfont_dir = new File(path);
    if (customfont_dir.exists()) {
      customfont_folder = readableFileSize(getFolderSize(customfont_dir));
    }
    return customfont_folder;
  }

   private static String getLocalSize(Context context) {
    String twixlcontentrepository_folder = null;
    String path = TWXContentRepository.localPath(context);
    File localPath = new File(path);
    if (localPath.exists()) {
      twixlcontentrepository_folder = readableFileSize(getFolderSize(localPath));
    }
    return twixlcontentrepository_folder;
  }

  private static String getCacheSize(Context context) {
    String twixlmediacache_folder = null;
    String path = TWXContentRepository.cachePath(context);
    File cachePath = new File(path);
    if (cachePath.exists()) {
      twixlmediacache_folder = readableFileSize(getFolderSize(cachePath));
    }
    return twixlmediacache_folder;
  }

   private static String getRealmSize(Context context) {
    String realm_database = null;
    Realm realm = Realm.getDefaultInstance();
    // The path is read before the instance is closed; the size is then taken from the database
    // file itself, where getFolderSize falls through to File.length.
    String path = realm.getConfiguration().getPath();
    TWXContentRepository.closeRealm(realm);
    File realmDatabasePath = new File(path);
    if (realmDatabasePath.exists()) {
      realm_database = readableFileSize(getFolderSize(realmDatabasePath));
    }
    return realm_database;
   }

    private static String getPicassoSize(Context context) {
    String picasso_folder = null;
    // Sizes the package's whole cache directory under /data/data, counting everything stored
    // there.
    String path = "/data/data/" + context.getApplicationContext().getPackageName() + "/cache";
    File picassoPath = new File(path);
    if (picassoPath.exists()) {
      picasso_folder = readableFileSize(getFolderSize(picassoPath));
    }
    return picasso_folder;
    }

    /**
     * Scales bytes by powers of 1024 and picks the matching unit: for 1536,
     * log10(1536)/log10(1024) is about 1.06, so digitGroups is 1 and the result is 1536/1024 =
     * "1.5 kB"; 1023 stays in group 0 as "1,023 B".
     */
    public static String readableFileSize(long size) {
      try {
        // Zero or negative sizes return "0" with no unit, which also keeps log10 away from
        // non-positive values.
        if (size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
      } catch (Exception e) {
        TWXLogger.error(e);
        return "Failed";
      }
    }

    // Get folder and all subfolders size
    public static long getFolderSize(File dir) {
      // Recursively totals File.length of every regular file below dir; a plain file returns its
      // own length, and a missing path returns 0 because it is not a directory and its length is
      // 0.
      long size = 0;
      if (dir.isDirectory()) {
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read, which counts as size 0.
        if (children != null && children.length > 0) {
          for (File file : dir.listFiles()) {
            size += getFolderSize(file);
          }
        }
      }
      else {
        size = dir.length();
      }
      return size;
    }
}

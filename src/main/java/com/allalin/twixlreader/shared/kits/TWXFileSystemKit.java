package com.allalin.twixlreader.shared.kits;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class TWXFileSystemKit {

  /**
   * @return total disk space in bytes.
   */
  public static long totalDiskSpace() {
    // Measures external storage, not the app's internal storage.
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    // Before API 18 only int block counts exist. The cast to long before multiplying keeps large
    // volumes from overflowing int.
    long bytesTotal = (Build.VERSION.SDK_INT < 18) ? (long) stat.getBlockCount() * stat.getBlockSize() : stat.getTotalBytes();
    return bytesTotal;
  }

  /**
   * @return available disk space in bytes.
   */
  public static long freeDiskSpace() {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    long bytesAvailable = (Build.VERSION.SDK_INT < 18) ? (long) stat.getAvailableBlocks() * stat.getBlockSize() : stat.getAvailableBytes();
    return bytesAvailable;
  }

  /**
   * @return used disk space in bytes.
   */
  public static long usedDiskSpace() {
    return totalDiskSpace() - freeDiskSpace();
  }

}

package com.allalin.twixlreader.shared.kits;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * File system helpers; all paths are plain path strings.
 */
public final class TWXFileKit {

    private TWXFileKit() {
    }

    //region Storage locations

    /** Path of the given folder in the app's internal storage (the folder is not created). */
    public static String cachesPath(String name, Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + name;
    }

    /** The storage location that older versions of the app used, or null if it is not available. */
    public static String oldCachesPath(Context context) {
        File oldCachesDir = context.getExternalFilesDir(null);
        return (oldCachesDir == null) ? null : oldCachesDir.getAbsolutePath();
    }

    /** Path of the given folder in the old storage location, or null if that location is not available. */
    public static String oldCachesPath(String name, Context context) {
        String oldCachesPath = oldCachesPath(context);
        return (oldCachesPath == null) ? null : oldCachesPath + File.separator + name;
    }

    //endregion

    //region Queries

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** True for an existing regular file and for a directory that holds at least one entry. */
    public static boolean hasFiles(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            String[] names = file.list();
            return names != null && names.length > 0;
        }
        return file.exists();
    }

    /** Size in bytes of a file, or of all files below a directory; 0 if the path does not exist. */
    public static long fileSize(String path) {
        return TWXDiskUsageKit.getFolderSize(new File(path));
    }

    public static String formattedFileSize(long size) {
        return TWXDiskUsageKit.readableFileSize(size);
    }

    /** The extension of the file name without the dot, or "" if it has none. */
    public static String getExtension(String filename) {
        String name = new File(filename).getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1);
    }

    /** Names of the entries of a directory (empty if the directory does not exist). */
    public static ArrayList<String> listContentsOfPath(String path) {
        return listContentsOfPath(path, null);
    }

    /** Names of the entries of a directory that end with the given suffix (case-insensitive). */
    public static ArrayList<String> listContentsOfPath(String path, String suffix) {
        ArrayList<String> result = new ArrayList<String>();
        String[] names = new File(path).list();
        if (names != null) {
            for (String name : names) {
                if (suffix == null || name.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
                    result.add(name);
                }
            }
        }
        return result;
    }

    //endregion

    //region Changes

    /** Creates the directory and its parents if missing. */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /** Deletes the directory with all its contents and creates it again, empty. */
    public static boolean recreateDirectory(String path) {
        deleteRecursive(path);
        return createDirectory(path);
    }

    /** Deletes a file, or a directory with all its contents. */
    public static boolean deleteItem(String path) {
        return deleteRecursive(path);
    }

    public static boolean deleteRecursive(String path) {
        return path != null && deleteRecursive(new File(path));
    }

    /** Deletes a file, or a directory with all its contents; true if nothing is left at that path. */
    public static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Moves a file or directory, replacing an existing file at the target.
     * If it cannot be renamed (e.g. to another file system or onto an existing directory), it is copied and then deleted.
     */
    public static boolean moveItemFromPath(String fromPath, String toPath) {
        File from = new File(fromPath);
        File to = new File(toPath);
        if (from.getAbsolutePath().equals(to.getAbsolutePath())) {
            return true;
        }
        if (!from.exists()) {
            return false;
        }

        File parent = to.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (to.isFile()) {
            to.delete();
        }
        if (from.renameTo(to)) {
            return true;
        }

        try {
            copyDirectory(from, to);
        } catch (IOException e) {
            return false;
        }
        return deleteRecursive(from);
    }

    /** Copies a file, or a directory with all its contents, merging into an existing target directory. */
    public static void copyDirectory(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create directory " + target.getAbsolutePath());
            }
            String[] names = source.list();
            if (names != null) {
                for (String name : names) {
                    copyDirectory(new File(source, name), new File(target, name));
                }
            }
        } else {
            InputStream in = new FileInputStream(source);
            try {
                writeStream(in, target);
            } finally {
                in.close();
            }
        }
    }

    //endregion

    //region Reading and writing

    public static String readTextFile(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static JSONObject readJsonObjectFromFile(String path) throws Exception {
        return new JSONObject(readTextFile(path));
    }

    /** Writes the bytes to the file, replacing its contents; creates the parent directories. */
    public static void writeBytesToFile(String path, byte[] data) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static void writeStream(InputStream in, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    //endregion
}

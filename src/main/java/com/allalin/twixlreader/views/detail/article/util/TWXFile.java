/*
 * Turns article-relative URLs into files under a root folder, with TWXFileLocator picking the
 * actual file on disk. It rewrites webresource URLs into file URLs under WebResources, decodes
 * images into Drawables and checks whether files exist. Failures are logged and come back as the
 * original URL, null or false; nothing is thrown.
 */
package com.allalin.twixlreader.views.detail.article.util;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.allalin.twixlreader.shared.core.TWXLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class TWXFile {

    public static String getWebviewUrl(String url, File rootFolder) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme().equalsIgnoreCase("webresource")) {

            String[] relativePath = url.split("://");
            // With nothing after "://" the URL is returned unchanged. Only the text between the
            // first and second "://" is used.
            if (relativePath.length > 1) {
                File filePath = TWXFileLocator.getPathForUrl("WebResources/" + relativePath[1], rootFolder);
                url = Uri.fromFile(filePath).getScheme() + "://" + filePath.getAbsolutePath();
            }

        }
        return url;
    }

    public static Drawable loadImage(String url, File rootFolder) {
        InputStream fis = null;
        Drawable drawable = null;

        try {

            // Lookup falls back to @2x or @3x variants. A file that cannot be opened or decoded
            // gives null, and the exception is logged.
            File imageFile = TWXFileLocator.getPathForUrl(url, rootFolder);
            if (imageFile != null) {
                fis = new FileInputStream(imageFile);
            }

            if (fis != null) {
                drawable = Drawable.createFromStream(fis, null);
                fis.close();
            }
        } catch (Exception e) {
            TWXLogger.error("Could not find image: " + url + " " + e);
        }


        return drawable;
    }

    public static boolean fileExists(String path, File rootFolder) {
        boolean fileFound = false;
        File filePath = TWXFileLocator.getPathForUrl(path, rootFolder);
        if (filePath != null && filePath.exists()) {
            fileFound = true;
        } else {
            TWXLogger.error("File not found: " + path);
        }
        return fileFound;
    }

}

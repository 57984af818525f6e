/*
 * Maps a requested path to a file on disk by trying density variants in the same directory. The
 * plain name comes first, then the @2x name, then the @3x name; if none exists, the requested path
 * comes back unchanged. TWXFile and the PDF download path both resolve through here.
 */
package com.allalin.twixlreader.views.detail.article.util;

import com.allalin.allalin.Allalin;

import java.io.File;

public class TWXFileLocator {

    private static final String PDF_FOLDER = "external/pdf/";

    public static File getPathForUrl(String url, File rootFolder) {
        File foundFilePath = new File(rootFolder, url);
        return locateFoundFilePath(foundFilePath);
    }

    public static File locateFoundFilePath(File foundFilePath) {

        File returnFile = null;

        // A null file, or one with no parent directory, gives null.
        if (foundFilePath == null || foundFilePath.getParentFile() == null) {
            returnFile = null;
        } else {
            String dirName = foundFilePath.getParentFile().getAbsolutePath();
            String baseName = Allalin.fileBaseNameWithoutExtension(foundFilePath.getAbsolutePath());
            String ext = Allalin.fileExt(foundFilePath.getAbsolutePath());

            baseName = baseName.replace("@3x", "").replace("@2x", "");

            File file3X = new File(dirName, baseName + "@3x." + ext);
            File file2X = new File(dirName, baseName + "@2x." + ext);
            File fileX = new File(dirName, baseName + "." + ext);

            returnFile = fileX;

            if (returnFile != null && !returnFile.exists()) {
                if (file2X != null && file2X.exists()) {
                    returnFile = file2X;
                } else if (file3X != null && file3X.exists()) {
                    returnFile = file3X;
                } else {
                    // When no candidate exists, the requested path itself is returned, so callers
                    // must still check exists().
                    returnFile = foundFilePath;
                }
            }
        }
        return returnFile;
    }

    /**
     * Downloaded PDFs live under rootFolder/external/pdf/<filename> and go through the same
     * variant lookup.
     */
    public static File getDownloadPathForPDF(String filename, File rootFolder) {
        return getPathForUrl(PDF_FOLDER + filename, rootFolder);
    }
}

/*
 * Wraps the PlugPDF library: it initializes the library at startup, reads a document's top-level
 * outline, classifies its page orientations and tests whether a password opens it. Each document
 * method opens its own PDFDocument from a path and password. Exceptions from opening or reading
 * are caught, so callers get null, a default orientation or false instead.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.graphics.PointF;

import com.epapyrus.plugpdf.core.OutlineItem;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.allalin.twixlreader.shared.core.TWXLogger;

import java.util.List;

public final class TWXPDFKit {
    private TWXPDFKit () { }

    public enum TWXPDFOrientation {
        TWXPDFOrientationPortraitOnly,
        TWXPDFOrientationLandscapeOnly,
        TWXPDFOrientationMixed
    }

    public static List<OutlineItem> getOutline(String path, String password, Context context) {
        List<OutlineItem> tocList = null;
        try {
            PDFDocument pdfDocument = new PDFDocument(path, password);

            tocList = pdfDocument.getOutline();

            if(tocList != null){
                // Walks backward so that removing an entry does not shift indexes still to be
                // visited; only depth-0 entries remain.
                int i = tocList.size() -1;
                for(;i >= 0; i--){
                    if(tocList.get(i).getDeps() > 0)
                        tocList.remove(tocList.get(i));
                }
            }

            // Releases the document after reading; if opening throws, the catch logs the error and
            // tocList stays null.
            if (pdfDocument != null && !pdfDocument.wasReleased()) {
                pdfDocument.release();
            }
        } catch (Exception e) {
            TWXLogger.error(e.toString());
        }
        return tocList;
    }

    public static TWXPDFOrientation getOrientations(String path, String password, Context context) {
        Boolean containsPortrait = false;
        Boolean containsLandscape = false;
        PointF pageSize;
        // Starts at 1, so a document that fails to open ends in the single-page case below.
        int pageCount = 1;
        PDFDocument pdfDocument = null;

        try {
            pdfDocument = new PDFDocument(path, password);
            pageCount = pdfDocument.getPageCount();
            // Stops at the first page that completes both orientations: for pages of 600×800 then
            // 800×600 the loop ends after the second page and the result is Mixed.
            for (int index = 0; index < pageCount; index++) {
                pageSize = pdfDocument.getPageSize(index);

                // A square page counts as both portrait and landscape.
                if (pageSize.y >= pageSize.x) containsPortrait = true;
                if (pageSize.x >= pageSize.y) containsLandscape = true;

                // already both orientations, break skipping left over pages
                if (containsPortrait && containsLandscape) break;
            }
            if (pdfDocument != null && !pdfDocument.wasReleased()) {
                pdfDocument.release();
            }
        } catch (Exception e) {
            TWXLogger.error(e.toString());
        }

        // Single-page documents, and documents that failed to open, report LandscapeOnly whatever
        // the page shape.
        if (pageCount == 1) return TWXPDFOrientation.TWXPDFOrientationLandscapeOnly;

        if (containsLandscape && containsPortrait) return TWXPDFOrientation.TWXPDFOrientationMixed;
        if (containsLandscape) return TWXPDFOrientation.TWXPDFOrientationLandscapeOnly;
        return TWXPDFOrientation.TWXPDFOrientationPortraitOnly;
    }

    /**
     * Initializes the library with the application context, turns off its update check and caps
     * zoom at 5x; an invalid license is logged, and other exceptions are not caught here.
     */
    public static void performStartupTasks(Context context) {
        String registrationKey = "YOUR_PLUGPDF_LICENSE_KEY";
        try {
            PlugPDF.init(context.getApplicationContext(), registrationKey);
            PlugPDF.setUpdateCheckEnabled(false);
            PropertyManager.setMaximumZoomLevel(5.0);
        } catch (PlugPDFException.InvalidLicense ex) {
            TWXLogger.error("Failed to initialize PlugPDF", ex);
        }
    }

    /**
     * Any exception while opening counts as not unlockable; on success the document is released at
     * once.
     */
    public static boolean canBeUnlockedWithPassword (String path, String password) {
        try {
            PDFDocument pdfDocument = new PDFDocument(path, password);
            pdfDocument.release();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core;

/** Viewer properties set by the app; only the bilateral cover display is kept, as the viewer reads it. */
public final class PropertyManager {
    private static volatile boolean useBilateralCoverDisplay;

    private PropertyManager() { }

    // The stand-in does not zoom, so the level is not kept.
    public static void setMaximumZoomLevel(double level) {
    }

    // The stand-in draws pages at the size shown, so the coefficient is not kept.
    public static void setPreviewQualityCoef(double coef) {
    }

    /** In bilateral display, the first page (the cover) is shown alone, then pages 2-3, 4-5, ... */
    public static void setUseBilateralCoverDisplay(boolean use) {
        useBilateralCoverDisplay = use;
    }

    public static boolean getUseBilateralCoverDisplay() {
        return useBilateralCoverDisplay;
    }
}

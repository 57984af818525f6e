// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core;

/** Viewer properties set by the app; the values are kept. */
public final class PropertyManager {
    private static volatile double maximumZoomLevel = 1.0;
    private static volatile double previewQualityCoef = 1.0;
    private static volatile boolean useBilateralCoverDisplay;

    private PropertyManager() { }

    public static void setMaximumZoomLevel(double level) {
        maximumZoomLevel = level;
    }

    public static double getMaximumZoomLevel() {
        return maximumZoomLevel;
    }

    public static void setPreviewQualityCoef(double coef) {
        previewQualityCoef = coef;
    }

    public static double getPreviewQualityCoef() {
        return previewQualityCoef;
    }

    /** In bilateral display, the first page (the cover) is shown alone, then pages 2-3, 4-5, ... */
    public static void setUseBilateralCoverDisplay(boolean use) {
        useBilateralCoverDisplay = use;
    }

    public static boolean getUseBilateralCoverDisplay() {
        return useBilateralCoverDisplay;
    }
}

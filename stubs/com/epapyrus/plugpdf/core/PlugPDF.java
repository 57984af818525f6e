// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core;

import android.content.Context;

/**
 * Licence gate of the PlugPDF stand-in. The licence check stays in force: this stand-in knows no valid
 * licence key, so {@link #init} refuses every key, and documents and viewers refuse to open, until a
 * test marks the stand-in licensed with {@link #setLicensedForTesting(boolean)}.
 */
public final class PlugPDF {
    private static volatile boolean licensed;

    private PlugPDF() { }

    /** Checks the licence key; succeeds only once a test has marked the stand-in licensed. */
    public static void init(Context context, String licenseKey) throws PlugPDFException.InvalidLicense {
        checkLicense();
    }

    // The stand-in makes no update checks, so there is nothing to turn off.
    public static void setUpdateCheckEnabled(boolean enabled) {
    }

    /** For tests only (the app never calls it): marks the stand-in licensed or unlicensed. */
    public static void setLicensedForTesting(boolean isLicensed) {
        licensed = isLicensed;
    }

    static void checkLicense() throws PlugPDFException.InvalidLicense {
        if (!licensed) {
            throw new PlugPDFException.InvalidLicense("PlugPDF licence key is not valid");
        }
    }
}

// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core;

/** Errors of the PlugPDF stand-in. The app catches {@link InvalidLicense} around {@link PlugPDF#init}. */
public class PlugPDFException extends Exception {

    public PlugPDFException(String message) {
        super(message);
    }

    public PlugPDFException(String message, Throwable cause) {
        super(message, cause);
    }

    /** No valid licence: thrown by {@link PlugPDF#init} and by every open while the stand-in is unlicensed. */
    public static class InvalidLicense extends PlugPDFException {
        public InvalidLicense(String message) {
            super(message);
        }
    }

    /** The password does not open the document. */
    public static class WrongPassword extends PlugPDFException {
        public WrongPassword(String message, Throwable cause) {
            super(message, cause);
        }
    }
}

// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core.viewer;

/** Outcome of {@link ReaderView#openFile}, reported by {@link ReaderListener#onLoadFinish}. */
public final class DocumentState {
    private DocumentState() { }

    public enum OPEN {
        SUCCESS,
        ALL_TASK_COMPLETED,
        WRONG_PASSWD,
        INVALID_LICENSE,
        CORRUPTED
    }
}

// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.RectF;

/**
 * A link annotation. Its destination is "URI:" followed by the URL for a web link, or "GOTO:" followed by
 * the 0-based target page for a link inside the document.
 */
public class AnnotLink extends BaseAnnot {
    private final String destination;
    private final int destPageIdx;

    public AnnotLink(RectF rect, String destination, int destPageIdx) {
        super(rect);
        this.destination = destination;
        this.destPageIdx = destPageIdx;
    }

    public String getDestination() {
        return destination;
    }

    /** 0-based page a "GOTO:" link leads to, -1 for a web link. */
    public int getDestPageIdx() {
        return destPageIdx;
    }
}

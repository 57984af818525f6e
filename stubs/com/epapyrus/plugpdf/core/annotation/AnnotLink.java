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

    public AnnotLink(int pageIdx, RectF rect, String destination, int destPageIdx) {
        super(pageIdx, rect);
        this.destination = destination;
        this.destPageIdx = destPageIdx;
    }

    /** A link that is on no page, e.g. for calling an {@link AnnotEventListener} directly. */
    public AnnotLink(String destination) {
        this(-1, new RectF(), destination, -1);
    }

    public String getDestination() {
        return destination;
    }

    /** 0-based page a "GOTO:" link leads to, -1 for a web link. */
    public int getDestPageIdx() {
        return destPageIdx;
    }
}

// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.RectF;

/** An annotation on a page: its 0-based page and its rectangle in page points (origin top-left). */
public class BaseAnnot {
    private final int pageIdx;
    private final RectF rect;

    public BaseAnnot(int pageIdx, RectF rect) {
        this.pageIdx = pageIdx;
        this.rect = rect;
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public RectF getRect() {
        return rect;
    }
}

// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core.annotation;

import android.graphics.RectF;

/** An annotation on a page: its rectangle in page points (origin top-left). */
public class BaseAnnot {
    private final RectF rect;

    public BaseAnnot(RectF rect) {
        this.rect = rect;
    }

    public RectF getRect() {
        return rect;
    }
}

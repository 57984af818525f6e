// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core.annotation;

/** Told by the viewer about taps on annotations (see BasePlugPDFDisplay.setAnnotEventListener). */
public interface AnnotEventListener {
    /** A tap on an annotation; return true if handled (then the viewer does not follow a "GOTO:" link). */
    boolean onTapUp(BaseAnnot annot);

    boolean onLongPressDown(BaseAnnot annot);

    boolean onDoEditMenu(BaseAnnot annot, int x, int y);
}

// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core;

/** One entry of a document outline (bookmark), as listed by {@link PDFDocument#getOutline()}. */
public class OutlineItem {
    private final String title;
    private final int pageIdx;
    private final int deps;

    OutlineItem(String title, int pageIdx, int deps) {
        this.title = title;
        this.pageIdx = pageIdx;
        this.deps = deps;
    }

    public String getTitle() {
        return title;
    }

    /** 0-based page the entry points to, or -1 if it points to no page. */
    public int getPageIdx() {
        return pageIdx;
    }

    /** Depth in the outline tree: 0 for top-level entries. */
    public int getDeps() {
        return deps;
    }
}

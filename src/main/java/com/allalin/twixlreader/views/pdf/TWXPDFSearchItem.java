/*
 * Immutable value for one search result: the title shown, a PDF path, and the page index used both
 * to render the row's thumbnail and as the value reported on a tap.
 */
package com.allalin.twixlreader.views.pdf;

public final class TWXPDFSearchItem {

    private String title;
    private String pdfPath;
    private int pageIndex;

    public TWXPDFSearchItem(String title, String pdfPath, int pageIndex){
        this.title = title;
        this.pdfPath = pdfPath;
        this.pageIndex = pageIndex;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPdfPath() {
        return this.pdfPath;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }
}

/*
 * Immutable value for one menu row: its title, a PDF path, and the page index whose thumbnail the
 * menu adapter renders from the file given to setMenuItem.
 */
package com.allalin.twixlreader.views.pdf;

public final class TWXPDFMenuItem {

    private String title;
    private String pdfPath;
    private int pageIndex;

    public TWXPDFMenuItem(String title, String pdfPath, int pageIndex){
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

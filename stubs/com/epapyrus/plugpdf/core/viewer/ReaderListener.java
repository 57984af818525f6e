// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

/** Events of a {@link ReaderView}, all called on the main thread. */
public interface ReaderListener {
    /** The document given to openFile was opened (SUCCESS) or not; posted after openFile returns. */
    void onLoadFinish(DocumentState.OPEN state);

    /** A single tap that was not a thumbnail pick (after AnnotEventListener.onTapUp when on a link). */
    void onSingleTapUp(MotionEvent e);

    void onDoubleTapUp(MotionEvent e);

    void onLongPress(MotionEvent e);

    void onScroll(int dx, int dy);

    /** Not sent: the stand-in does not zoom. */
    void onChangeZoom(double zoom);

    /** The display mode changed, or a thumbnail was picked (then the mode is the page mode and pageIdx the page). */
    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIdx);

    /** The current page was set (goToPage, a swipe, scrolling or a search hit); curPage is 0-based. */
    void onGoToPage(int curPage, int pageCount);

    void onSearchFinish(boolean isFound);
}

// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDFException;

/**
 * PDF viewer: opens a document (which needs the PlugPDF licence, see PlugPDF) and shows it in its
 * {@link BasePlugPDFDisplay}. The outcome of openFile is posted to the main thread and reported to the
 * {@link ReaderListener} as onLoadFinish, so a listener set right after openFile hears it.
 */
public class ReaderView extends FrameLayout {
    private final BasePlugPDFDisplay display;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ReaderView(Context context) {
        super(context);
        display = new BasePlugPDFDisplay(context);
        addView(display, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Takes all the room offered, also when added with wrap_content (as by a plain addView). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(fill(widthMeasureSpec), fill(heightMeasureSpec));
    }

    private static int fill(int measureSpec) {
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.AT_MOST) {
            return MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(measureSpec), MeasureSpec.EXACTLY);
        }
        return measureSpec;
    }

    public void openFile(String path, String password) {
        DocumentState.OPEN state = DocumentState.OPEN.SUCCESS;
        try {
            display.setDocument(new PDFDocument(path, password));
        } catch (PlugPDFException e) {
            Log.e("PlugPDF", "Cannot open " + path, e);
            if (e instanceof PlugPDFException.InvalidLicense) {
                state = DocumentState.OPEN.INVALID_LICENSE;
            } else if (e instanceof PlugPDFException.WrongPassword) {
                state = DocumentState.OPEN.WRONG_PASSWD;
            } else {
                state = DocumentState.OPEN.CORRUPTED;
            }
        }
        final DocumentState.OPEN result = state;
        handler.post(() -> display.notifyLoadFinish(result));
    }

    public BasePlugPDFDisplay getPlugPDFDisplay() {
        return display;
    }

    public void setReaderListener(ReaderListener listener) {
        display.setReaderListener(listener);
    }

    public void setFitType(BasePlugPDFDisplay.FitType fitType) {
        display.setFitType(fitType);
    }

    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        display.setPageDisplayMode(mode);
    }

    /** Shows the 0-based page (clamped to the document) and reports onGoToPage. */
    public void goToPage(int pageIdx) {
        display.goToPage(pageIdx);
    }

    public int getPageIdx() {
        return display.getPageIdx();
    }

    /** Goes to the next page holding the text (direction 1 forward, -1 backward), highlights it, reports onSearchFinish. */
    public void search(String text, int direction) {
        display.search(text, direction);
    }

    public void resetSearchInfo() {
        display.resetSearchInfo();
    }

    /** Closes the document and drops the pages. */
    public void clear() {
        display.clear();
    }
}

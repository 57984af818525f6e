// Stand-in for PlugPDF (com.epapyrus.plugpdf), written from this app's calls, over Apache PDFBox; not the vendor's code.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.annotation.AnnotEventListener;
import com.epapyrus.plugpdf.core.annotation.AnnotLink;

import java.util.ArrayList;
import java.util.List;

/**
 * The page display inside a {@link ReaderView}: one ImageView per page shown, with the page drawn by
 * {@link PDFDocument#drawPage}, in a vertical scroller. Pages near the visible area get a bitmap; others drop it.
 * HORIZONTAL shows one page, BILATERAL_HORIZONTAL a spread of two (swipe sideways to turn), VERTICAL all pages
 * one under the other, THUMBNAIL a grid of small pages (tap one to go back to the page mode at that page).
 */
public class BasePlugPDFDisplay extends FrameLayout {

    public enum FitType {
        WIDTH,
        MINIMUM
    }

    public enum PageDisplayMode {
        HORIZONTAL,
        VERTICAL,
        BILATERAL_HORIZONTAL,
        THUMBNAIL
    }

    private static final int THUMBNAIL_COLUMNS = 3;
    private static final String TAG = "PlugPDF";

    private final ScrollView scroller;
    private final LinearLayout column;
    private final List<PageView> pageViews = new ArrayList<>();
    private final GestureDetector gestures;
    private final Paint highlightPaint = new Paint();
    private PDFDocument document;
    private ReaderListener readerListener;
    private AnnotEventListener annotEventListener;
    private FitType fitType = FitType.WIDTH;
    private PageDisplayMode displayMode = PageDisplayMode.HORIZONTAL;
    private PageDisplayMode pageMode = PageDisplayMode.HORIZONTAL;
    private int pageIdx;
    private boolean scrollToPage;
    private String searchText;
    private int searchPage = -1;
    private RectF[] searchRects;

    public BasePlugPDFDisplay(Context context) {
        super(context);
        scroller = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                onScrolled();
            }
        };
        scroller.setFillViewport(true);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        scroller.addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        highlightPaint.setColor(0x66FFD600);
        gestures = new GestureDetector(context, new Gestures());
    }

    /** Told about taps and long presses on link annotations. */
    public void setAnnotEventListener(AnnotEventListener listener) {
        annotEventListener = listener;
    }

    void setDocument(PDFDocument doc) {
        document = doc;
        pageIdx = 0;
        rebuild();
    }

    void setReaderListener(ReaderListener listener) {
        readerListener = listener;
    }

    void notifyLoadFinish(DocumentState.OPEN state) {
        if (readerListener != null) {
            readerListener.onLoadFinish(state);
        }
    }

    void setFitType(FitType type) {
        fitType = type;
        rebuild();
    }

    void setPageDisplayMode(PageDisplayMode mode) {
        if (mode == displayMode) {
            return;
        }
        displayMode = mode;
        if (mode != PageDisplayMode.THUMBNAIL) {
            pageMode = mode;
        }
        rebuild();
        if (readerListener != null && document != null) {
            readerListener.onChangeDisplayMode(mode, pageIdx);
        }
    }

    void goToPage(int page) {
        if (document == null) {
            return;
        }
        pageIdx = Math.max(0, Math.min(page, document.getPageCount() - 1));
        if (displayMode == PageDisplayMode.HORIZONTAL || displayMode == PageDisplayMode.BILATERAL_HORIZONTAL) {
            rebuild();
        } else {
            scrollToPage = true;
            requestLayout();
        }
        if (readerListener != null) {
            readerListener.onGoToPage(pageIdx, document.getPageCount());
        }
    }

    int getPageIdx() {
        return pageIdx;
    }

    /** Finds the text on the current page onwards (direction 1) or backwards (-1); a repeat moves past the last hit. */
    void search(String text, int direction) {
        if (document == null) {
            return;
        }
        int step = direction < 0 ? -1 : 1;
        int count = document.getPageCount();
        int start = text.equals(searchText) && searchPage == pageIdx ? pageIdx + step : pageIdx;
        for (int i = start; i >= 0 && i < count; i += step) {
            RectF[] rects = document.getSearchPage(i, text, false);
            if (rects.length > 0) {
                searchText = text;
                searchPage = i;
                searchRects = rects;
                if (i != pageIdx) {
                    goToPage(i);
                }
                invalidatePages();
                if (readerListener != null) {
                    readerListener.onSearchFinish(true);
                }
                return;
            }
        }
        if (readerListener != null) {
            readerListener.onSearchFinish(false);
        }
    }

    void resetSearchInfo() {
        searchText = null;
        searchPage = -1;
        searchRects = null;
        invalidatePages();
    }

    void clear() {
        column.removeAllViews();
        pageViews.clear();
        if (document != null && !document.wasReleased()) {
            document.release();
        }
        document = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(this::rebuild);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (scrollToPage) {
            scroller.scrollTo(0, rowTop(pageIdx));
            scrollToPage = false;
        }
        renderVisible();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        return true;
    }

    private void rebuild() {
        column.removeAllViews();
        pageViews.clear();
        int width = getWidth();
        int height = getHeight();
        if (document == null || width == 0 || height == 0) {
            return;
        }
        int count = document.getPageCount();
        if (displayMode == PageDisplayMode.THUMBNAIL) {
            int slot = width / THUMBNAIL_COLUMNS;
            for (int first = 0; first < count; first += THUMBNAIL_COLUMNS) {
                LinearLayout row = addRow();
                for (int i = first; i < Math.min(first + THUMBNAIL_COLUMNS, count); i++) {
                    addPage(row, i, slot, slot, FitType.MINIMUM, true);
                }
            }
        } else if (displayMode == PageDisplayMode.VERTICAL) {
            for (int i = 0; i < count; i++) {
                addPage(addRow(), i, width, height, fitType, false);
            }
        } else if (displayMode == PageDisplayMode.BILATERAL_HORIZONTAL) {
            LinearLayout row = addRow();
            int first = spreadStart(pageIdx);
            for (int i = first; i <= spreadEnd(first); i++) {
                addPage(row, i, width / 2, height, fitType, false);
            }
        } else {
            addPage(addRow(), pageIdx, width, height, fitType, false);
        }
        scrollToPage = true;
    }

    private LinearLayout addRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        column.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addPage(LinearLayout row, int page, int slotW, int slotH, FitType fit, boolean thumbnail) {
        PointF size = document.getPageSize(page);
        float scale = slotW / size.x;
        if (fit == FitType.MINIMUM) {
            scale = Math.min(scale, slotH / size.y);
        }
        if (thumbnail) {
            scale *= 0.9f;
        }
        int w = Math.round(size.x * scale);
        int h = Math.round(size.y * scale);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        if (thumbnail) {
            params.setMargins((slotW - w) / 2, (slotH - h) / 2, slotW - w - (slotW - w) / 2, slotH - h - (slotH - h) / 2);
        }
        PageView view = new PageView(getContext(), page, scale, w, h);
        row.addView(view, params);
        pageViews.add(view);
    }

    // Bilateral spreads: with the cover display the first page stands alone, then 1-2, 3-4, ...; else 0-1, 2-3, ...
    private int spreadStart(int page) {
        if (PropertyManager.getUseBilateralCoverDisplay()) {
            return page == 0 ? 0 : page - (page - 1) % 2;
        }
        return page - page % 2;
    }

    private int spreadEnd(int first) {
        if (PropertyManager.getUseBilateralCoverDisplay() && first == 0) {
            return 0;
        }
        return Math.min(first + 1, document.getPageCount() - 1);
    }

    private int rowTop(int page) {
        for (PageView view : pageViews) {
            if (view.pageIdx == page) {
                return ((LinearLayout) view.getParent()).getTop();
            }
        }
        return 0;
    }

    private Rect rectOf(PageView view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    private void renderVisible() {
        int height = getHeight();
        for (PageView view : pageViews) {
            if (view.isLaidOut()) {
                Rect rect = rectOf(view);
                view.setShown(rect.bottom > -height && rect.top < 2 * height);
            }
        }
    }

    private void onScrolled() {
        renderVisible();
        // Scrolls made while a page is being shown do not change the current page.
        if (displayMode != PageDisplayMode.VERTICAL || document == null || scrollToPage) {
            return;
        }
        // In the vertical mode the current page is the one across the middle of the display.
        int middle = getHeight() / 2;
        for (PageView view : pageViews) {
            Rect rect = rectOf(view);
            if (view.isLaidOut() && rect.top <= middle && rect.bottom > middle) {
                if (view.pageIdx != pageIdx) {
                    pageIdx = view.pageIdx;
                    if (readerListener != null) {
                        readerListener.onGoToPage(pageIdx, document.getPageCount());
                    }
                }
                return;
            }
        }
    }

    private void invalidatePages() {
        for (PageView view : pageViews) {
            view.invalidate();
        }
    }

    private PageView pageViewAt(MotionEvent e) {
        for (PageView view : pageViews) {
            if (view.isLaidOut() && rectOf(view).contains((int) e.getX(), (int) e.getY())) {
                return view;
            }
        }
        return null;
    }

    private AnnotLink linkAt(MotionEvent e) {
        PageView view = pageViewAt(e);
        if (view == null || displayMode == PageDisplayMode.THUMBNAIL) {
            return null;
        }
        Rect rect = rectOf(view);
        float x = (e.getX() - rect.left) / view.scale;
        float y = (e.getY() - rect.top) / view.scale;
        for (AnnotLink link : document.getAnnotLinks(view.pageIdx)) {
            if (link.getRect().contains(x, y)) {
                return link;
            }
        }
        return null;
    }

    private void onTap(MotionEvent e) {
        if (displayMode == PageDisplayMode.THUMBNAIL) {
            PageView view = pageViewAt(e);
            if (view != null) {
                pageIdx = view.pageIdx;
                setPageDisplayMode(pageMode);
                return;
            }
        }
        AnnotLink link = linkAt(e);
        if (link != null) {
            boolean handled = annotEventListener != null && annotEventListener.onTapUp(link);
            if (!handled && link.getDestPageIdx() >= 0) {
                goToPage(link.getDestPageIdx());
            }
        }
        if (readerListener != null) {
            readerListener.onSingleTapUp(e);
        }
    }

    private void turnTo(int page) {
        if (page >= 0 && page < document.getPageCount()) {
            goToPage(page);
        }
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onTap(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (readerListener != null) {
                readerListener.onDoubleTapUp(e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            AnnotLink link = linkAt(e);
            if (link != null && annotEventListener != null) {
                annotEventListener.onLongPressDown(link);
            }
            if (readerListener != null) {
                readerListener.onLongPress(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (readerListener != null) {
                readerListener.onScroll((int) distanceX, (int) distanceY);
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (document == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
                return false;
            }
            if (displayMode == PageDisplayMode.HORIZONTAL) {
                turnTo(velocityX < 0 ? pageIdx + 1 : pageIdx - 1);
            } else if (displayMode == PageDisplayMode.BILATERAL_HORIZONTAL) {
                int first = spreadStart(pageIdx);
                turnTo(velocityX < 0 ? spreadEnd(first) + 1 : (first > 0 ? spreadStart(first - 1) : -1));
            }
            return true;
        }
    }

    /** One page: its bitmap is drawn at the view's size; search hits on it are highlighted. */
    private final class PageView extends ImageView {
        final int pageIdx;
        final float scale;
        private final int w;
        private final int h;
        private boolean rendered;

        PageView(Context context, int pageIdx, float scale, int w, int h) {
            super(context);
            this.pageIdx = pageIdx;
            this.scale = scale;
            this.w = w;
            this.h = h;
            setScaleType(ScaleType.FIT_XY);
            setBackgroundColor(0xFFFFFFFF);
        }

        void setShown(boolean shown) {
            if (shown && !rendered) {
                rendered = true;
                try {
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    document.drawPage(pageIdx, bitmap, w, h, 0, 0, w, h, 255.0);
                    setImageBitmap(bitmap);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Cannot draw page " + pageIdx, e);
                }
            } else if (!shown && rendered) {
                rendered = false;
                setImageDrawable(null);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (searchRects != null && searchPage == pageIdx) {
                for (RectF r : searchRects) {
                    canvas.drawRect(r.left * scale, r.top * scale, r.right * scale, r.bottom * scale, highlightPaint);
                }
            }
        }
    }
}

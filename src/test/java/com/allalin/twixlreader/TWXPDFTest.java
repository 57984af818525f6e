/*
 * Robolectric tests that drive the app from TWXMainActivity to the PDF viewer for the content item
 * with id "i-pdf", against the platform replacement that TWXAppDriver starts. One test turns on
 * PlugPDF's testing licence and checks the viewer's thumbnail grid, outline and text search, each
 * jump being read back from ReaderView's page index. The other test leaves the licence off and
 * checks the error dialog, and that its OK button finishes the viewer. Each test starts from a
 * fresh process, and teardown stops the server and switches the licence off again.
 */
package com.allalin.twixlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.allalin.twixlreader.controllers.reader.TWXPDFActivity;
import com.allalin.twixlreader.controllers.reader.TWXPDFDownloadProgressActivity;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.viewer.ReaderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TWXPDFTest {

    // TWXPDFActivity's menu item ids
    private static final int SEARCH = 0;
    private static final int OUTLINE = 3;
    private static final int GRID = 5;

    @Before
    public void newProcess() throws Exception {
        TWXAppDriver.newProcess();
    }

    @After
    public void tearDown() {
        PlatformServer.stop();
        // The licence flag is set back to false so that a test which turns it on does not leave it
        // on for the next test, whose error path needs it off.
        PlugPDF.setLicensedForTesting(false);
    }

    @Test
    public void pdfItemBehindTheLicenceOpensWithItsPagesAndOutlineAndSearchJump() throws Exception {
        PlugPDF.setLicensedForTesting(true);
        Activity pdf = openPdfItemFromTheStart();
        // Takes the first ReaderView in the window's view tree; get(0) throws if the viewer added
        // none.
        ReaderView reader = (ReaderView) views(pdf.getWindow().getDecorView(), ReaderView.class).get(0);

        shadowOf(pdf).clickMenuItem(GRID);
        settle();
        // In grid mode the reader is expected to hold three ImageView thumbnails once the looper
        // has run.
        assertEquals("thumbnails", 3, views(reader, ImageView.class).size());

        shadowOf(pdf).clickMenuItem(OUTLINE);
        RecyclerView outline = pdf.findViewById(R.id.pdfMenu);
        settle();
        assertEquals("[Demo Manual, Chapter 2: Reading, Chapter 3: Settings]", rowTexts(outline).toString());
        // Outline rows lead to zero-based page indices, so "Chapter 2: Reading" moves the reader
        // to index 1.
        clickRow(outline, "Chapter 2: Reading");
        assertEquals(1, reader.getPageIdx());

        shadowOf(pdf).clickMenuItem(SEARCH);
        ((SearchView) pdf.findViewById(R.id.rlTopbarSearch)).setQuery("chapter", true);
        RecyclerView results = pdf.findViewById(R.id.lvTOC);
        // Search results arrive asynchronously, so the test polls until the results adapter holds
        // at least one row.
        assertTrue(TWXAppDriver.waitFor(10, () -> results.getAdapter().getItemCount() > 0));
        settle();
        // Result rows are labelled with one-based page numbers, so tapping "Page 3" is expected to
        // move the reader to index 2.
        assertEquals("[Page 2, Page 3]", rowTexts(results).toString());
        clickRow(results, "Page 3");
        assertEquals(2, reader.getPageIdx());
    }

    @Test
    public void withoutTheLicenceThePdfItemTakesTheErrorPath() throws Exception {
        Activity pdf = openPdfItemFromTheStart();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(pdf.getString(R.string.error_failed_to_open_pdf), shadowOf(dialog).getMessage().toString());
        // Without the licence, no ReaderView is ever added to the window.
        assertTrue(views(pdf.getWindow().getDecorView(), ReaderView.class).isEmpty());
        // OK closes the viewer, which has no document for its menu
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The activity finishing shows that the dialog's OK button closed the viewer.
        assertTrue(TWXAppDriver.waitFor(2, pdf::isFinishing));
    }

    /** From TWXMainActivity to the root collection, a tap on the PDF item, its download screen and the viewer. */
    private static Activity openPdfItemFromTheStart() throws Exception {
        TWXAppDriver.startPlatform();
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        // The first activity that the main activity starts is skipped, and the one after it is the
        // root collection's browse screen.
        TWXAppDriver.next(10);
        Activity browse = TWXAppDriver.next(20);
        // The condition is never true, so this only lets time pass while the browse screen loads
        // its cells.
        TWXAppDriver.waitFor(2, () -> false);
        // Every view in the window is checked for a content item stored as its tag under
        // R.id.my_btn, and the cell holding "i-pdf" is clicked.
        for (View cell : views(browse.getWindow().getDecorView(), View.class)) {
            Object item = cell.getTag(R.id.my_btn);
            if (item instanceof TWXContentItemPojo && ((TWXContentItemPojo) item).getId().equals("i-pdf")) {
                cell.performClick();
            }
        }
        // A tap on the PDF item first opens the download progress screen, and that screen then
        // starts the viewer.
        assertEquals(TWXPDFDownloadProgressActivity.class, TWXAppDriver.next(5).getClass());
        Activity pdf = TWXAppDriver.next(20);
        assertEquals(TWXPDFActivity.class, pdf.getClass());
        return pdf;
    }

    private static void settle() {
        // Runs the main-looper tasks that fall due within 500 ms of simulated time, so that lists
        // lay out their rows before the test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static List<String> rowTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows that are not laid out are missing from the
        // list; each row must contain a TextView with id menuTextview.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.menuTextview)).getText().toString());
        }
        return texts;
    }

    private static void clickRow(RecyclerView list, String text) {
        // The text must be on a laid-out row: indexOf gives -1 otherwise, getChildAt(-1) gives
        // null, and the click then throws.
        list.getChildAt(rowTexts(list).indexOf(text)).performClick();
        settle();
    }

    /**
     * Depth-first, pre-order search that includes the root itself; passing View.class returns
     * every view in the tree.
     */
    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}

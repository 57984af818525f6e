/*
 * Opens a PDF linked from an article in the PDF controller at a given page. For a remote web URL,
 * the cached copy under the article's external/pdf folder is opened when present. Otherwise it
 * warns that a download is busy, or starts a pooled download task. Local and webresource URLs are
 * rewritten to file paths by TWXFile and opened directly. The title is the file name, and the
 * project id of the content item goes along with each navigation.
 */
package com.allalin.twixlreader.views.detail.article.util;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.categories.TWXList;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.views.detail.TWXDetailPage;
import com.allalin.twixlreader.views.detail.article.model.TWXTwixlElement;
import com.allalin.twixlreader.views.detail.article.tasks.TWXDownloadPdfTask;

import java.io.File;

public class TWXPdfUtil {

    public static void handlePdf(TWXDetailPage twxDetailPageArticle, String pdfUrl, int pageNumber) {
        File rootFolder = new File(twxDetailPageArticle.getContentItemLocalFolder());

        Uri uri = Uri.parse(pdfUrl);
        // The remote branch is taken only for valid web URLs whose scheme is neither "file" nor
        // "webresource". Everything else is treated as already on disk.
        if (TWXTwixlElement.isValidWebUrl(pdfUrl) && !uri.getScheme().equalsIgnoreCase("file") && !uri.getScheme().equalsIgnoreCase("webresource")) {
            // The cache file is keyed only on the name Allalin.fileBaseName derives from the URL.
            // Two URLs that yield the same name therefore share one cached file.
            String pdfFilename = Allalin.fileBaseName(pdfUrl);
            File currentPdfFile = TWXFileLocator.getDownloadPathForPDF(pdfFilename, rootFolder);
            boolean downloadIsBusy = TWXDownloadPdfTask.tasksRunning(pdfUrl);
            // A cached file is opened only when no download task for this URL is running. This
            // keeps a file that a running task may still be writing from being opened.
            if (currentPdfFile.exists() && !downloadIsBusy) {
                String path = currentPdfFile.getAbsolutePath();
                String title = currentPdfFile.getName();
                String pubId = twxDetailPageArticle.getContentItemProjectId();
                TWXNavigator.navigateToPDFController(path, title, pubId, twxDetailPageArticle.getActivity(), null, pageNumber);
            } else {
                Context context = twxDetailPageArticle.getContext();
                if (downloadIsBusy) {
                    TWXAlerter.showError(R.string.pdf_download_busy, context);
                    Toast.makeText(context, TWXTranslationKit.translate(context, R.string.pdf_download_busy), Toast.LENGTH_SHORT).show();
                } else {
                    // The page number goes to the task along with the URL. A busy download never
                    // starts a second task for the same URL.
                    TWXDownloadPdfTask downloadPdfTask = new TWXDownloadPdfTask(twxDetailPageArticle, pdfUrl, pageNumber);
                    downloadPdfTask.executeToPool();
                    Toast.makeText(context, TWXTranslationKit.translate(context, R.string.pdf_download_started), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            String pdfWebviewUrl = TWXFile.getWebviewUrl(pdfUrl, rootFolder);
            twxDetailPageArticle.getContext();
            String path = Uri.parse(pdfWebviewUrl).getPath();
            // The title is the last path segment of the rewritten URL.
            String title = TWXList.getLast(Uri.parse(pdfWebviewUrl).getPathSegments());
            String charSet = null;
            String pubId = twxDetailPageArticle.getContentItemProjectId();
            TWXNavigator.navigateToPDFController(path, title, pubId, twxDetailPageArticle.getActivity(), charSet, pageNumber);
        }
    }
}

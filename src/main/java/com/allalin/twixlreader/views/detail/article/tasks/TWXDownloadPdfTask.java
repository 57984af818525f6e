/*
 * Downloads a PDF on a background thread into a new subfolder of the content cache, then opens it
 * on the UI thread in the PDF viewer at the requested page. A static map keyed by URL records
 * tasks started through executeToPool, so callers can ask tasksRunning before starting a second
 * copy. onPostExecute removes that entry whether or not the download succeeded. destinationFile
 * also serves as the result: it is null after any failure, and then navigation is skipped.
 */
package com.allalin.twixlreader.views.detail.article.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.views.detail.TWXDetailPage;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class TWXDownloadPdfTask extends AsyncTask<Void, Integer, Void> {

    private TWXDetailPage twxDetailPageArticle;
    private String urlString;
    private int pageNumber;
    private File destinationFile;

    /**
     * Keyed by the exact URL string passed to the constructor. An entry is added in executeToPool
     * and removed in onPostExecute.
     */
    private static HashMap<String, TWXDownloadPdfTask> runningTasks = new HashMap<>();

    public static boolean tasksRunning(String href) {
        return runningTasks.containsKey(href);
    }

    public TWXDownloadPdfTask(TWXDetailPage twxDetailPage, String urlString, int pageNumber) {
        this.twxDetailPageArticle = twxDetailPage;
        this.urlString = urlString;
        this.pageNumber = pageNumber;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            URL url = new URL(urlString);

            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(false);
            urlConnection.setRequestProperty ("Accept", "*/*");
            urlConnection.connect();

            // Uri.decode undoes percent escapes in the name taken from the URL, so %20 in it
            // becomes a space in the saved file name.
            String fileLocation = Uri.decode(Allalin.fileBaseName(urlString));
            // Each download gets its own subfolder, named by TWXUUID.UUIDString(), inside the
            // cache path.
            File singlePdfParentFolder = new File(TWXContentRepository.cachePath(twxDetailPageArticle.getContext()), TWXUUID.UUIDString());
            destinationFile = TWXFileLocator.getDownloadPathForPDF(fileLocation, singlePdfParentFolder);

            // mkdirs creates any missing cache and subfolder levels in one call. Without it, the
            // FileOutputStream below would fail with FileNotFoundException.
            if (!destinationFile.getParentFile().exists()) {
                destinationFile.getParentFile().mkdirs();
            }

            FileOutputStream fileOutput = new FileOutputStream(destinationFile);

            InputStream inputStream = urlConnection.getInputStream();
            // getContentLength returns -1 when the server sends no length. The value is only
            // passed on to updateProgress.
            int totalSize = urlConnection.getContentLength();
            int downloadedSize = 0;

            byte[] buffer = new byte[1024];
            int bufferLength;

            // read returns -1 at end of stream, and the '> 0' test also ends the loop on a
            // zero-byte read.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                updateProgress(downloadedSize, totalSize);
            }
            fileOutput.close();

        } catch (Exception e) {
            // Any failure lands here, including a malformed URL, a connection error, folder
            // creation or writing.
            TWXLogger.error("Error while downloading the PDF file: " + urlString + ", error: " + e.toString());
            // Clearing destinationFile is what tells onPostExecute not to open a missing or partly
            // written file.
            destinationFile = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The entry is removed before the null check, so after a failed download
        // tasksRunning(href) returns false and the download can be started again.
        runningTasks.remove(urlString);
        if (destinationFile == null) {
            return;
        }
        String path = destinationFile.getAbsolutePath();
        String title = destinationFile.getName();
        TWXNavigator.navigateToPDFController(path, title,
                twxDetailPageArticle.getContentItemProjectId(), twxDetailPageArticle.getActivity(), twxDetailPageArticle.getContentItemId(), pageNumber);

    }

    private void updateProgress(int downloadedSize, int totalSize) {
    }

    /**
     * Runs on the shared parallel thread pool instead of the default serial executor, and
     * registers the task under its URL for tasksRunning.
     */
    public void executeToPool() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        runningTasks.put(urlString, this);

    }
}

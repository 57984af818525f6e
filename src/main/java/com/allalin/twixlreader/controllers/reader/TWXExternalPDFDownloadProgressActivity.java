/*
 * Downloads a PDF from the url intent extra into a new UUID-named folder under the cache path and
 * then opens it in the PDF viewer. onCreate reads the url and projectId, builds a centred file
 * name label, a status label and a hidden progress bar tinted with the project colour, and then
 * starts the download task on the thread pool. The task sends percentages through onProgressUpdate
 * to didUpdateProgress, and its result string through onPostExecute to didFinishDownload. A null
 * result opens the viewer and closes this screen; any other result is shown as an error.
 */
package com.allalin.twixlreader.controllers.reader;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.controllers.base.TWXBaseActivity;
import com.allalin.twixlreader.shared.categories.TWXUUID;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXActivityKit;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXBoldLabel;
import com.allalin.twixlreader.views.base.TWXLabel;
import com.allalin.twixlreader.views.base.TWXProgressView;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*!
 * @discussion This class provides a view controller to download a pdf from an external link and open it.
 */
public final class TWXExternalPDFDownloadProgressActivity extends TWXBaseActivity {

    private String url;
    private String projectId;
    private String fileName;

    private TWXLabel descriptionLabel;
    private TWXProgressView downloadProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent myIntent = getIntent();
        url = myIntent.getStringExtra("url");
        projectId = myIntent.getStringExtra("projectId");
        // Uri.decode turns the percent escapes in the name from Allalin.fileBaseName back into
        // characters, so %20 becomes a space. The result is used as the bar title, the title label
        // and the saved file name.
        fileName = Uri.decode(Allalin.fileBaseName(url));

        setBarTitle(fileName);

        // true shows the back button. A null or empty projectId configures the bar without a
        // project, as TWXBaseActivity does.
        configureWithProjectId(projectId, true);

        // -------------------- LAYOUT -------------------- //
        // Create Root view
        RelativeLayout relativeLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.setBackgroundColor(Color.WHITE);

        // Create Linear Layout for progress view items
        LinearLayout loadingLinearLayout = new LinearLayout(this);
        loadingLinearLayout.setOrientation(LinearLayout.VERTICAL);

        // Create the file name label view
        TWXBoldLabel titleLabel = new TWXBoldLabel(this, fileName);
        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        TWXPixelKit.setScaledPadding(titleLabel, 0, 10, 0, 0, this);

        // Create the description label view
        descriptionLabel = new TWXLabel(this, translate(R.string.preparing_download));
        descriptionLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        // Create the download progress view
        downloadProgressBar = new TWXProgressView(this, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams progressLayoutParams = TWXPixelKit.layoutWithScaledSize(280, 4, getApplicationContext());
        downloadProgressBar.setLayoutParams(progressLayoutParams);
        // INVISIBLE, unlike GONE, keeps the bar's space in the layout, so the labels do not move
        // when the first progress update shows it.
        downloadProgressBar.setVisibility(View.INVISIBLE);

        // With no project id, or no project found for it, the bar keeps its default colour. The
        // Realm is opened only for this lookup and closed right after.
        if (projectId != null) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, this, realm);
            if (project != null) {
                downloadProgressBar.setBarTintColor(TWXColorKit.parseColor(project.getAppTintColor()));
            }
            TWXContentRepository.closeRealm(realm);
        }

        // Place all the items together
        loadingLinearLayout.addView(titleLabel);
        loadingLinearLayout.addView(descriptionLabel);
        loadingLinearLayout.addView(downloadProgressBar);

        // Add the progress items centered
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(loadingLinearLayout, params);
        setContentView(relativeLayout, lParams);

        // Each download gets a new UUID folder, so two downloads of files with the same name do
        // not write to the same path.
        File singlePdfParentFolder = new File(TWXContentRepository.cachePath(this), TWXUUID.UUIDString());
        File destinationFile = TWXFileLocator.getDownloadPathForPDF(fileName, singlePdfParentFolder);
        // THREAD_POOL_EXECUTOR runs this download in parallel with other AsyncTasks instead of
        // queuing it behind them on the default serial executor.
        new TWXExternalPdfDownloadTask(url, destinationFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*!
     * @discussion Called with the download progress (0-100).
     */
    private void didUpdateProgress(int progressValue) {
        // The first update clears the preparing text and shows the bar; later updates repeat these
        // steps and only move the bar. Updates come only when the server sent a content length, so
        // without one the text stays and the bar stays hidden.
        descriptionLabel.setText("");
        downloadProgressBar.setVisibility(View.VISIBLE);
        downloadProgressBar.setProgress(progressValue);
    }

    /*!
     * @discussion Called when the download ended: opens the PDF, or shows the error.
     */
    private void didFinishDownload(File destinationFile, String error) {
        // The activity may have been closed during the download. In that case the result is
        // dropped and the file stays where it was saved.
        if (isFinishing()) {
            return;
        }
        if (error == null) {
            // The viewer gets the absolute path, the file name and the project id. Finishing
            // afterwards takes this progress screen off the back stack.
            TWXNavigator.navigateToPDFController(destinationFile.getAbsolutePath(), destinationFile.getName(), projectId, this, null, 0);
            finish();
        } else {
            // On error the screen stays open with its labels unchanged, and the alert shows the
            // exception text returned by doInBackground.
            TWXAlerter.showError(error, this);
        }
    }

    /*!
     * @discussion This method handles action taken in the option menu.
     * @param item, the MenuItem object for the option menu
     * @return the result of TWXActivityKit.onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is handed to TWXActivityKit together with this activity and its
        // projectId.
        return TWXActivityKit.onOptionsItemSelected(this, item, projectId, null);
    }

    /*!
     * @discussion Downloads the PDF file to the destination file, reporting the progress.
     */
    private final class TWXExternalPdfDownloadTask extends AsyncTask<Void, Integer, String> {

        private final String urlString;
        private final File destinationFile;

        TWXExternalPdfDownloadTask(String urlString, File destinationFile) {
            this.urlString = urlString;
            this.destinationFile = destinationFile;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL(urlString);

                // openConnection is cast to HttpURLConnection, so a url with a non-HTTP scheme
                // throws ClassCastException. The catch below turns that into the error text.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.setRequestProperty("Accept", "*/*");
                urlConnection.connect();

                // mkdirs creates the UUID folder and any missing parents under the cache path. The
                // FileOutputStream below cannot create the file if the folder does not exist.
                if (!destinationFile.getParentFile().exists()) {
                    destinationFile.getParentFile().mkdirs();
                }

                // For HTTP error codes such as 404, getInputStream throws, and the download ends
                // in the catch with that exception's text.
                InputStream inputStream = urlConnection.getInputStream();
                FileOutputStream fileOutput = new FileOutputStream(destinationFile);

                // getContentLength returns -1 when the server sends no length or the length does
                // not fit in an int. In that case no progress is published.
                int totalSize = urlConnection.getContentLength();
                int downloadedSize = 0;

                byte[] buffer = new byte[1024];
                int bufferLength;

                // read returns -1 at the end of the stream. The > 0 test also ends the loop on a
                // zero-length read.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;
                    if (totalSize > 0) {
                        // Multiplying in long avoids int overflow: 30,000,000 bytes times 100 is
                        // larger than Integer.MAX_VALUE. For example, 1,024,000 of 2,048,000 bytes
                        // gives 1,024,000 * 100 / 2,048,000 = 50.
                        publishProgress((int) (downloadedSize * 100L / totalSize));
                    }
                }
                fileOutput.close();
                inputStream.close();
                urlConnection.disconnect();

                // null is the success signal that didFinishDownload checks.
                return null;
            } catch (Exception e) {
                TWXLogger.error("Error while downloading the PDF file: " + urlString + ", error: " + e.toString());
                // The exception's toString, its class name followed by its message, becomes the
                // error that is shown to the user.
                return e.toString();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread. Each publishProgress call above passes a single value.
            didUpdateProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String error) {
            // Runs on the UI thread with null on success or with the error text.
            didFinishDownload(destinationFile, error);
        }
    }
}

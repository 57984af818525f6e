/*
 * Downloads one content item in its constructor without progress reporting. It streams the HTTP
 * body into a temp file in 8 KiB chunks and passes the temp path to TWXDownloadAPITask with the
 * low type. A non-2xx status reports HTTP error plus the code, and any exception reports its
 * toString, both through postDownloadFailed. Because the type is low, no observer notification
 * follows either outcome.
 */
package com.allalin.twixlreader.shared.networking;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.distributionplatform.TWXDownloadAPITask;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;

import java.io.File;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class TWXLowPriorityDownloadManager {

    public TWXLowPriorityDownloadManager(Context context, String contentItemId, String downloadCacheDir,
                                         String destinationPath, String destinationTmpPath, String urlString) {

        try {

            //Create folder in which to store the file downloads
            TWXFileKit.createDirectory(downloadCacheDir);
            TWXFileKit.createDirectory(destinationPath);

            //Create tmp file to download to
            File outputFile = new File(destinationTmpPath);
            // An existing temp file is kept here and truncated when Okio.sink opens it below.
            outputFile.createNewFile();

            //Start download client
            OkHttpClient client = new OkHttpClient();
            final Request request = TWXHttpKit.getRequest(urlString);

            Response response;
            // Blocking call, so it must run off the main thread.
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                BufferedSource source = body.source();
                BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
                Buffer sinkBuffer = sink.buffer();

                long totalBytesRead = 0;
                int bufferSize = 8 * 1024;
                // No content length is needed, since nothing is reported during the copy.
                for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                    sink.emit();
                    totalBytesRead += bytesRead;
                }
                // Flush before close writes any bytes still buffered, then both ends are released.
                sink.flush();
                sink.close();
                source.close();

                TWXLogger.info("Low Priority Download finished: " + contentItemId);

                if (outputFile != null) {
                    TWXDownloadAPITask.processDownloadedContentItem(contentItemId, TWXDownloadManager.kDownloadTypeLow, context, destinationTmpPath);
                }
            } else {
                response.body().close();
                // The body is closed first to release the connection, and the status code becomes
                // the failure text, for example HTTP error 404.
                TWXDownloadManager.postDownloadFailed("HTTP error " + response.code(), contentItemId, TWXDownloadManager.kDownloadTypeLow, context);
            }

        }
        catch (Exception e) {
            TWXLogger.error("Failed to Low Priority download file: " + urlString, e);
            // e.toString() carries the exception class and message as the error text.
            TWXDownloadManager.postDownloadFailed(e.toString(), contentItemId, TWXDownloadManager.kDownloadTypeLow, context);
        }
    }
}

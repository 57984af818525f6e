/*
 * Downloads one content item for offline use in its constructor, with the same streaming copy and
 * progress scale as the high priority manager. Progress is posted under targetId with the offline
 * type, which routes it to TWXOfflineDownloadQueue instead of observers, while success and failure
 * use contentItemId. On success the temp path goes to TWXDownloadAPITask with the offline type. A
 * non-2xx status or any exception goes to postDownloadFailed.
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

public final class TWXOfflineDownloadManager {

    public TWXOfflineDownloadManager(Context context, String contentItemId, String downloadCacheDir, String destinationPath,
                                     String destinationTmpPath, float timeout, String urlString, String contentItemType, String targetId) {
        try {
            //Create folder in which to store the file downloads
            TWXFileKit.createDirectory(downloadCacheDir);
            TWXFileKit.createDirectory(destinationPath);

            //Create tmp file to download to
            File outputFile = new File(destinationTmpPath);
            // An existing temp file is kept by createNewFile and truncated by Okio.sink below.
            outputFile.createNewFile();

            //Start download client
            OkHttpClient client = new OkHttpClient();
            final Request request = TWXHttpKit.getRequest(urlString);

            Response response;
            // Blocking network call; connection errors throw into the catch.
            response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                long contentLength = body.contentLength();

                BufferedSource source = body.source();
                BufferedSink sink = Okio.buffer(Okio.sink(outputFile));
                Buffer sinkBuffer = sink.buffer();

                long totalBytesRead = 0;
                int bufferSize = 8 * 1024;
                // Reads up to 8 KiB per pass into the sink buffer, then emit pushes those bytes to
                // the file.
                for (long bytesRead; (bytesRead = source.read(sinkBuffer, bufferSize)) != -1; ) {
                    sink.emit();
                    totalBytesRead += bytesRead;
                    // For example, 8192 of 32768 bytes is 25; an article or indesign-article
                    // halves it to 12, keeping the download within 0 to 50.
                    int progress = (int) ((totalBytesRead * 100) / contentLength);

                    if (contentItemType.equalsIgnoreCase("article") || contentItemType.equalsIgnoreCase("indesign-article")) {
                        progress = progress / 2;
                    }

                    if (progress % 10 == 0) {
                        TWXLogger.info("["+contentItemId+"] Download Progress: %d%%", progress);
                    }

                    // Progress is keyed by targetId, unlike the contentItemId used for completion
                    // and failure.
                    TWXDownloadManager.postProgress(String.valueOf(progress), targetId, TWXDownloadManager.kDownloadTypeOffline);
                }
                sink.flush();
                sink.close();
                source.close();

                // The final post sets the top of each scale, 50 for articles and 100 otherwise,
                // after the file is closed.
                if (contentItemType.equalsIgnoreCase("article") || contentItemType.equalsIgnoreCase("indesign-article")) {
                    TWXDownloadManager.postProgress("50", targetId, TWXDownloadManager.kDownloadTypeOffline);
                } else {
                    TWXDownloadManager.postProgress("100", targetId, TWXDownloadManager.kDownloadTypeOffline);
                }

                TWXLogger.info("Download finished: " + contentItemId);

                if (outputFile != null) {
                    TWXDownloadAPITask.processDownloadedContentItem(contentItemId, TWXDownloadManager.kDownloadTypeOffline, context, destinationTmpPath);
                }

            } else {
                response.body().close();
                TWXLogger.error("Failed to download file: " + urlString + " (HTTP " + response.code() + ")");
                // The status code goes into the message, for example server returned status 503,
                // while exceptions below use a fixed no-network text.
                String errorMessage = "Failed to load content item, server returned status " + response.code();
                TWXDownloadManager.postDownloadFailed(errorMessage, contentItemId, TWXDownloadManager.kDownloadTypeOffline, context);
            }

        }
        catch (Exception e) {
            TWXLogger.error("Failed to download file: " + urlString, e);
            String errorMessage = "Failed to load content item, no network connection";
            TWXDownloadManager.postDownloadFailed(errorMessage, contentItemId, TWXDownloadManager.kDownloadTypeOffline, context);
        }
    }
}

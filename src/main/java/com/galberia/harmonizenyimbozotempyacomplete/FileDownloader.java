/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as an intent handed to localBroadcastManager. onHandleIntent reads the request extras and
 * calls downloadFile, which holds a Wi-Fi lock, opens the connection through HttpDownloader and
 * writes to the file through a DownloadProgressListener that emits PROGRESS intents.
 * onStartCommand runs on the main thread while a download may be in progress, so a cancel request
 * acts only through the volatile sourceUri, timestamp and cancelled fields and the listener's
 * cancelled flag. Every broadcast copies the caller's extras so receivers can match it to their
 * request.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This class provides an Intent Service which performs file download actions in the background. Actions will be performed on
 * queued-request basis: one after other sequentially.
 */
public class FileDownloader extends IntentService {
    /**
     * The LocalBroadcastManager used to send messages.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Represents the source URI for the current download operation.
     */
    private volatile String sourceUri;

    /**
     * Represents the timestamp for the current download operation.
     */
    private volatile long timestamp;

    /**
     * Indicates whether the current download operation has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The DownloadProgressListener instance responsible for handling byte-level events for the current download.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * Creates an instance of FileDownloader.
     */
    public FileDownloader() {
        // The name is given to the worker thread that IntentService creates.
        super("FileDownloader");
    }

    /**
     * Downloads a file from an HTTP or HTTPS URI specified by {@code uri} to a specified {@code path} on the file system. Clients can specify filtering
     * criteria via the Accept Header and the unacceptable MIME types parameter. Filtering can be skipped by specifying {@code null} for each parameter.
     * Additionally, clients can elect to overwrite an existing file with the same destination path by setting {@code overwrite} to {@code true},
     * or can leave an existing file untouched by setting {@code overwrite} to {@code false}.
     *
     * @param uri The HTTP or HTTPS URI to download.
     * @param path The file path on the file system to save the downloaded data.
     * @param acceptHeader A comma-delimited list of expected MIME types such as {@code "image/png,image/gif,image/jpeg,video/3gp,video/mp4"}. This applies to the HTTP request, not the local file, and is set to {@code null} to ignore.
     * @param unacceptableMimeTypes A collection of MIME types such as {@code "image/png"} which will NOT be saved. Specify {@code null} to ignore.
     * @param overwrite Indicates whether an existing file is overwritten with the downloaded file.
     * @param callbackIntentData An Intent whose extras will be copied to the broadcasts.
     * @return The File object for the destination, or {@code null} if the download failed.
     */
    private File downloadFile(final String uri, final String path, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent callbackIntentData) {
        // Stays null when uri or path is null or when an IOException occurs. Otherwise it is the
        // destination file, including when an existing file is kept because overwrite is false.
        File result = null;

        if (uri != null && path != null) {
            File fileObj = new File(path);
            // A directory path gets a file name derived from the source URI appended, so the
            // download lands inside that directory.
            if (fileObj.isDirectory()) {
                String suggestedFileName = URLUtil.guessFileName(uri, null, null);

                if (suggestedFileName != null) {
                    fileObj = new File(fileObj, suggestedFileName);
                } else {
                    // This is thrown before the try block, so it leaves onHandleIntent rather than
                    // becoming an ERROR broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite false and the file already present, no request is made and the
            // existing file is returned at once.
            if (overwrite || !fileObj.exists()) {
                WifiManager.WifiLock wifiLock = null;

                try {
                    // Acquire a Wi-Fi lock so the radio stays on during the download
                    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    //noinspection ConstantConditions
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

                    // Make sure the lock is not reference-counted.
                    if (wifiLock != null) {
                        // Without reference counting, one release frees the lock however often it
                        // was acquired, so the single release in the finally block is enough.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A device that cannot take the lock only logs the exception, and the
                            // download goes on without the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Receivers get this absolute form in TO_PATH in both the DOWNLOADING and the
                    // DOWNLOADED broadcasts.
                    String normalizedPath = fileObj.getAbsolutePath();

                    Intent intent = new Intent();
                    intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (callbackIntentData != null) {
                        // The caller's extras go in first, so the FROM_URI and TO_PATH values
                        // added next replace any keys of the same name.
                        intent.putExtras(callbackIntentData.getExtras());
                    }

                    // Pull the necessary data into an Extras Bundle
                    Bundle extras = new Bundle();
                    extras.putString("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", uri);
                    extras.putString("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH", normalizedPath);

                    // Use the DOWNLOADING action to push the download initiation message. Pass the URI along via the FROM_URI extra.
                    intent.putExtras(extras);
                    // The DOWNLOADING intent goes out before the connection is opened, so
                    // receivers hear of the request even if it then fails.
                    localBroadcastManager.sendBroadcast(intent);

                    // Create the DownloadProgressListener instance for this request
                    progressListener = new DownloadProgressListener(uri, new Intent(callbackIntentData));

                    // Retrieve the actual file and store in the result
                    if (uri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpDownloader.openConnection(uri, acceptHeader, null, 30*1000, 60*1000);
                    if (connection != null) {
                        // The content type is checked after connecting but before download writes
                        // anything. Throwing FileNotFoundException sends the rejection through the
                        // IOException handler below, which broadcasts ERROR with the message
                        // Unacceptable content-type.
                        if (unacceptableMimeTypes != null && HttpDownloader.isContentTypeIn(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        // Each onProgress call on progressListener returns the listener's
                        // cancelled flag, which onStartCommand and onDestroy set.
                        HttpDownloader.download(connection, fileObj, progressListener);
                    }
                    result = fileObj;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Any I/O failure, including the content-type rejection, becomes an ERROR
                    // broadcast carrying the exception message, and result stays null.
                    broadcastError(uri, ex.getMessage(), callbackIntentData);
                } finally {
                    // The isHeld check covers the case where acquire threw, so release is called
                    // only on a lock that is actually held.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        // If we had a Wi-Fi lock, then release it
                        wifiLock.release();
                    }
                }
            } else {
                result = fileObj;
            }
        }

        return result;
    }

    /**
     * Broadcasts a CANCELLED message for the download specified via {@code uriStr}.
     *
     * @param uriStr The source HTTP or HTTPS URI that was cancelled.
     * @param callbackIntentData An optional Intent whose extras will be copied to the broadcast. Specify {@code null} to ignore.
     */
    private void broadcastCancelled(String uriStr, Intent callbackIntentData) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callbackIntentData != null) {
            // FROM_URI is added after the caller's extras, so it overrides any value the caller
            // had under that key.
            intent.putExtras(callbackIntentData.getExtras());
        }
        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", uriStr);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an ERROR message for failed operations such as downloads.
     *
     * @param uriStr The source HTTP or HTTPS URI that encountered an error.
     * @param errorMsg A description of the error.
     * @param callbackIntentData An optional Intent whose extras will be copied to the broadcast. Specify {@code null} to ignore.
     */
    private void broadcastError(String uriStr, String errorMsg, Intent callbackIntentData) {
        Intent intent = new Intent();
        intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callbackIntentData != null) {
            intent.putExtras(callbackIntentData.getExtras());
        }
        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", uriStr);
        // ERROR_MESSAGE can be null when the exception carried no message.
        intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.ERROR_MESSAGE", errorMsg);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called when this service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // This is set before any request is handled, because every broadcast path and
        // DownloadProgressListener go through this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when this service is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Both flags are set so that a transfer still running on the worker thread sees the cancel
        // through onProgress as the service goes away.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread with each request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // sourceUri and timestamp are written here on the worker thread and read by onStartCommand
        // on the main thread, which uses them to decide whether a cancel targets this download; a
        // missing TIMESTAMP reads as 0.
        sourceUri = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.OVERWRITE", true);

        // A missing source or destination skips the download and reports ERROR with the
        // invalid-parameters string instead.
        if (sourceUri != null && toPath != null) {
            final File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A set cancelled flag outranks the result: even when downloadFile returned a file,
            // only CANCELLED is sent. When downloadFile returned null, its ERROR broadcast has
            // already gone out, so nothing more is sent here.
            if (cancelled) {
                broadcastCancelled(sourceUri, intent);
            } else if (downloadedFile != null) {
                // Push a new message indicating that the requested URI has been downloaded. Make sure to pass the downloaded path via the TO_PATH extra.
                String normalizedPath = downloadedFile.getAbsolutePath();

                Intent downloadIntent = new Intent();
                downloadIntent.setAction("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.DOWNLOADED");
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadIntent.putExtras(intent.getExtras());
                }
                // These are put after the caller's extras, so they always hold the downloaded
                // source and the absolute destination.
                downloadIntent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", sourceUri);
                downloadIntent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TO_PATH", normalizedPath);

                localBroadcastManager.sendBroadcast(downloadIntent);
            }
        } else {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Called by the system every time a client explicitly starts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If this is a cancel request, then set the cancel flag
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TIMESTAMP", 0);
                // The cancel is ignored only when both timestamps are nonzero and the cancel is
                // older than the running request. With a running request stamped 200, a cancel
                // stamped 150 is ignored, while one stamped 200, 250 or 0 matches.
                boolean timestampMatches = !(cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp);

                // A null FROM_URI cancels whatever is running, and an empty one cancels nothing.
                // Any other value must equal the current sourceUri and pass the timestamp check.
                if (uri == null || (uri.length() > 0 && uri.equals(sourceUri) && timestampMatches)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // This reports the current sourceUri, not the URI carried by the cancel
                    // request.
                    broadcastCancelled(sourceUri, intent);

                    // If this is a cancel action with a matching timestamp then stop the service.
                    stopSelf();
                }
            }
        }

        // Every intent, cancel requests included, still goes to the superclass, which queues it
        // for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles byte-level events during an on-going download operation. Implements DownloadCallback so that it may be passed to
     * HttpDownloader.download().
     */
    final class DownloadProgressListener implements HttpDownloader.DownloadCallback {
        /**
         * Stays 0 until setTotalBytes is called, so before then getBufferSize returns its 2 MB
         * floor.
         */
        private long totalBytes;

        private String sourceUri;
        private Intent sourceIntent;
        /**
         * The service sets this on the main thread, and onProgress reads it on the worker thread.
         */
        volatile boolean cancelled;

        /**
         * Creates an instance of DownloadProgressListener with a uri describing the resource being downloaded and an intent with data to pass back to
         * the callback.
         */
        DownloadProgressListener(String sourceUri, Intent sourceIntent) {
            this.sourceUri = sourceUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Returns the buffer size: 5% of the total bytes, but at least 2 MB.
         */
        @Override
        public final int getBufferSize() {
            // For example, a 100,000,000-byte file gives 5,000,000, while a 10,000,000-byte file
            // gives 500,000, which is raised to 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 2097152);
        }

        /**
         * Broadcasts the progress and returns a value indicating whether the current download should be cancelled.
         */
        @Override
        public final boolean onProgress(long downloadedBytes) {
            // After a cancel, no more PROGRESS intents are built, and the true return value goes
            // back to the downloader.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.galberia.harmonizenyimbozotempyacomplete.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.FROM_URI", sourceUri);
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.PROGRESS_BYTES", downloadedBytes);
                // Holds whatever setTotalBytes last stored, or 0 if it was never called.
                intent.putExtra("com.galberia.harmonizenyimbozotempyacomplete.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}

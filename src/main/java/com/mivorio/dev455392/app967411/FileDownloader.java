/*
 * Downloads one URI at a time to a file or directory and reports every stage through local
 * broadcasts: downloading, progress, downloaded, error and cancelled. Download requests are queued
 * by IntentService and run in onHandleIntent on a worker thread, which resolves the destination,
 * holds a WiFi lock and calls FileFetcher.fetch with a ProgressReporter. Cancel intents are
 * handled at once in onStartCommand on the main thread, which reads the worker's volatile request
 * fields and sets the cancelled flags that the fetch checks through the reporter. Each broadcast
 * copies the extras of the request that caused it, so receivers can match results to their own
 * requests.
 */
package com.mivorio.dev455392.app967411;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker for the current request and read by onStartCommand to decide whether a
     * cancel applies, hence volatile.
     */
    private volatile String downloadUri;
    private volatile long requestTimestamp;
    /**
     * Set by a matching cancel or by onDestroy; checked after the fetch returns to choose the
     * cancelled broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Created per download; its own cancelled flag is what stops a running fetch, because
     * onProgress returns it.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancels are handled here, not in the queue, because the worker thread is busy with
            // the download being cancelled.
            if (action != null && action.equals(FileDownloader.ACTION_CANCEL)) {
                // Check timestamp of intent
                String uriToCancel = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                boolean cancel;
                // A timestamp of 0 on either side turns the check off. Example: a request stamped
                // 1000 and a cancel stamped 999 give false, so a cancel sent before this request
                // began does not stop it.
                if (timestamp != 0 && requestTimestamp != 0) {
                    // Check timestamp of intent matches (or is after) the current request
                    cancel = timestamp >= requestTimestamp;
                } else {
                    // Timestamp checking not used - just go ahead and cancel
                    cancel = true;
                }
                // A null URI cancels whatever is running, ignoring the timestamp; otherwise the
                // URI must be non-empty, equal the current download and pass the timestamp check.
                if (uriToCancel == null || (uriToCancel.length() > 0 && uriToCancel.equals(downloadUri) && cancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    } else {
                        // Without a fetch started, no worker reports this cancel.
                        broadcastCancelled(downloadUri, intent);
                    }
                    // Stops the service; onDestroy then sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The superclass still queues this intent, cancels included, which is why onHandleIntent
        // skips ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Recorded before the fetch so a cancel arriving meanwhile can be matched against this
        // request.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Missing source or destination is reported as an error broadcast rather than thrown.
        if (downloadUri == null || toPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);

        // A cancel wins over a completed fetch: if the flag was set meanwhile, receivers get
        // cancelled, not downloaded.
        if (cancelled) {
            broadcastCancelled(downloadUri, intent);
            return;
        }

        // Null here follows an IOException whose error was already broadcast by downloadFile.
        if (downloadedFile != null) {
            broadcastDownloaded(downloadUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Downloads the given file and returns the destination file.
     */
    private File downloadFile(String fromUri,
                                 String toPath,
                                 String acceptHeader,
                                 Collection<String> unacceptableTypes,
                                 boolean overwrite,
                                 Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // For a directory destination the name is guessed from the URI, e.g. a URI ending in
        // /b.pdf with directory /data/dl gives /data/dl/b.pdf. The IllegalArgumentException below
        // is not caught in this class.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // Don't download if overwrite not wanted and file exists
        if (!overwrite && toFile.exists()) {
            // An existing file is returned without fetching or a downloading broadcast, so the
            // caller reports it as downloaded.
            return toFile;
        }

        // Keeps WiFi awake while fetching; not reference-counted, so the single release in finally
        // frees it. A failed acquire is only logged and the download goes on.
        WifiManager.WifiLock wifiLock =
                ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException ex) {
                ex.printStackTrace();
            }
        }

        try {
            // Send download started intent
            String toFilePath = toFile.getAbsolutePath();
            Intent intentDownloading = new Intent();
            intentDownloading.setAction(BROADCAST_DOWNLOADING);
            intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                intentDownloading.putExtras(intent.getExtras());
            }
            intentDownloading.putExtra(EXTRA_FROM_URI, fromUri);
            intentDownloading.putExtra(EXTRA_TO_PATH, toFilePath);
            // Carries the resolved absolute path, which differs from the requested path when a
            // directory was given.
            broadcastManager.sendBroadcast(intentDownloading);

            // Configure progress listener
            Intent originalIntent = new Intent(intent);
            // Assigned before the fetch starts so a cancel that arrives during the fetch reaches
            // this reporter.
            progressListener = new ProgressReporter(fromUri, originalIntent);

            // Perform the file download
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableTypes,
                    progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // isHeld guards the case where acquire threw and nothing was taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        // Put after the copied extras so these values replace any same-named keys from the
        // request.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback fed by FileFetcher: each progress step sends a broadcast unless cancelled, and the
     * return value tells the fetch to stop.
     */
    private final class ProgressReporter implements FileFetcher.ProgressCallback {
        private String uri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String uri, Intent originalIntent) {
            this.uri = uri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getMinProgressStep() {
            // Five percent of the total but never below 2 MiB. Example: 100 MiB total gives 5 MiB
            // steps; 10 MiB total gives 512 KiB, raised to 2 MiB. Before setTotalBytes the total
            // is 0, so the step is 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Returns true from this method to cancel the fetch
         */
        @Override
        public final boolean onProgress(long bytesSoFar) {
            // Once cancelled, no further progress is broadcast, and true is returned to end the
            // fetch.
            if (!cancelled) {
                broadcastProgress(uri, bytesSoFar, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until the fetcher calls this, which also affects the step size and the total
            // in broadcasts.
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Extra keys shared by request intents and broadcasts; broadcasts reuse the request's extras
     * and override these.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app967411.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app967411.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app967411.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app967411.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app967411.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app967411.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app967411.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app967411.extra.OVERWRITE";
    /**
     * Compared with the current request's timestamp when a cancel arrives; absent or 0 turns that
     * check off.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app967411.extra.TIMESTAMP";

    /**
     * Action for cancel intents, acted on in onStartCommand and ignored in onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app967411.FileDownloader.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app's
     * process get them.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev455392.app967411.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev455392.app967411.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev455392.app967411.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app967411.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev455392.app967411.FileDownloader.broadcast.CANCELLED";
}

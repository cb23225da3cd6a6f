package com.elrerex.juicewrld;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService handles one start intent at a time on a worker thread. Cancels are acted on
 * earlier, in onStartCommand on the main thread, which is why the shared state below is volatile.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.example.juicewrld.FileDownloader.action.CANCEL";

    /**
     * REQUIRED. URL of file to download
     */
    public static final String EXTRA_FROM_URI = "com.example.juicewrld.extra.FROM_URI";

    /**
     * REQUIRED. Full path to save file to
     */
    public static final String EXTRA_TO_PATH = "com.example.juicewrld.extra.TO_PATH";

    /**
     * OPTIONAL. Accept header to use with the download request.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.example.juicewrld.extra.ACCEPT_HEADER";

    /**
     * OPTIONAL. List of MIME types to reject from downloads.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.juicewrld.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * OPTIONAL. True (default) to overwrite files that already exist,
     *  false to skip existing files (outcome will be treated as success)
     */
    public static final String EXTRA_OVERWRITE = "com.example.juicewrld.extra.OVERWRITE";

    /**
     * OPTIONAL. Timestamp of the start request.
     * Only used for valid comparison of cancel request timestamp
     */
    public static final String EXTRA_TIMESTAMP = "com.example.juicewrld.extra.TIMESTAMP";

    public static final String ACTION_DOWNLOADING = "com.example.juicewrld.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.example.juicewrld.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.example.juicewrld.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.example.juicewrld.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.example.juicewrld.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_PROGRESS_BYTES = "com.example.juicewrld.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.example.juicewrld.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.juicewrld.extra.ERROR_MESSAGE";

    public static final String CATEGORY_LOCALBROADCAST = Intent.CATEGORY_DEFAULT;

    /**
     * Written by the worker thread in onHandleIntent and read on the main thread when a cancel
     * arrives.
     */
    volatile private String fromUri;

    volatile private long timestamp;

    volatile private boolean cancelled;

    /**
     * Kept as a field so onStartCommand and onDestroy can set its flag while a transfer runs.
     */
    BroadcastProgressListener progressListener; // save a reference in order to forward cancellation message

    LocalBroadcastManager broadcastManager; // will be assigned in onCreate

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
        // Raises both flags so a transfer still running sees the cancel at its next progress step.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Handles cancel requests right away, before they reach the work queue.
     * A cancel without a URL cancels the current download; otherwise the URL must
     * match the current download and the cancel must not predate its start request.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String from = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero stamp on either side skips the check. Otherwise, with a download
                    // started at 1000, a cancel stamped 900 is ignored and one stamped 1000 or
                    // later applies.
                    boolean validTimestamp = (timestamp == 0 || this.timestamp == 0) || timestamp >= this.timestamp;
                    // A cancel with no URL always applies. An empty URL never matches.
                    if (from == null || (from.length() > 0 && from.equals(fromUri) && validTimestamp)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // The broadcast carries the cancel intent's extras, but its FROM_URI is
                        // replaced with the URL of the current download.
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, including a cancel, is still passed to IntentService and queued for
        // onHandleIntent, which ignores a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so a cancelled transfer reports cancelled even if a file
            // path came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }
            // A null result means an error was already broadcast in downloadFile. A file skipped
            // because overwrite is false still counts as downloaded.
            if (savedFile != null) {
                final String from = fromUri;
                final String to = savedFile.getAbsolutePath();

                // send a 'downloaded' notice
                Intent downloadComplete = new Intent();
                downloadComplete.setAction(ACTION_DOWNLOADED);
                downloadComplete.addCategory(CATEGORY_LOCALBROADCAST);
                if (intent != null) {
                    // put the extras back
                    downloadComplete.putExtras(intent.getExtras());
                }
                // Set after the copied extras so the resolved file path replaces the TO_PATH that
                // was passed in, which may be a directory.
                downloadComplete.putExtra(EXTRA_FROM_URI, from);
                downloadComplete.putExtra(EXTRA_TO_PATH, to);
                broadcastManager.sendBroadcast(downloadComplete);
            }
            return;
        }

        // Reached only when the source URL or the target path is missing.
        broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * Download the file synchronously.
     * Download errors are broadcast and result in a null return.
     * @param from URL of file to download
     * @param to Full path to save file to
     * @param acceptHeader Accept header to use with the download request.
     * @param unacceptableMimeTypes List of MIME types to reject from downloads.
     * @param overwrite True to overwrite files that already exist.
     *                  False to skip existing files (outcome will be treated as success)
     * @param intent The intent we are handling
     * @return saved file location, or null on error
     */
    private File downloadFile(String from, String to, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File savedFile = null;
        if (from != null && to != null) {
            File toFile = new File(to);
            // For a directory target, the name is guessed from the URL alone; a URL ending in
            // /a.mp3 gives dir/a.mp3.
            if (toFile.isDirectory()) {
                final String suggestedFileName = URLUtil.guessFileName(from, null, null);
                if (suggestedFileName == null) {
                    // Thrown rather than broadcast, so it leaves onHandleIntent with no error
                    // notice.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, suggestedFileName);
            }
            // Returns before the Wi-Fi lock and the 'downloading' notice, so a skipped file sends
            // only 'downloaded'.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so one release frees it however often acquire
                        // ran.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException communicationsException) {
                            communicationsException.printStackTrace();
                        }
                    }
                    // Start
                    final String savedFilePath = toFile.getAbsolutePath();

                    // send a 'downloading' notice
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction(ACTION_DOWNLOADING);
                    downloadIntent.addCategory(CATEGORY_LOCALBROADCAST);
                    if (intent != null) {
                        // put the extras back
                        downloadIntent.putExtras(intent.getExtras());
                    }
                    downloadIntent.putExtra(EXTRA_FROM_URI, from);
                    downloadIntent.putExtra(EXTRA_TO_PATH, savedFilePath);
                    broadcastManager.sendBroadcast(downloadIntent);

                    // Built from a copy of the start intent so progress broadcasts carry the same
                    // extras.
                    progressListener = new BroadcastProgressListener(from, new Intent(intent));
                    FileTransfer.downloadFile(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    savedFile = toFile;

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(from, e.getMessage(), intent);
                }
            } finally {
                if (wifiLock != null) {
                    // isHeld guards the case where acquire threw or never ran.
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return savedFile;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        // send a 'cancelled' notice
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_CANCELLED);
        errorIntent.addCategory(CATEGORY_LOCALBROADCAST);
        if (intent != null) {
            // put the extras back, if it has any
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastError(String from, String errorMessage, Intent intent) {
        // send a 'error' notice
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(CATEGORY_LOCALBROADCAST);
        if (intent != null) {
            // put the extras back, if it has any
            errorIntent.putExtras(intent);
        }
        errorIntent.putExtra(EXTRA_FROM_URI, from);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final class BroadcastProgressListener implements FileTransfer.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        volatile boolean cancelled;

        BroadcastProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // Example: 100 MB total gives 5 MB chunks. 10 MB gives 0.5 MB, which is raised to the
            // 2 MB floor, as is an unknown total of 0.
            return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2); // 5% total, min 2mb chunks
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                // Send a progress broadcast
                Intent progressIntent = new Intent();
                progressIntent.setAction(ACTION_PROGRESS);
                progressIntent.addCategory(CATEGORY_LOCALBROADCAST);
                if (sourceIntent != null) {
                    progressIntent.putExtras(sourceIntent.getExtras());
                }
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // Returns the cancel flag on every step. Once it is set, no further progress
            // broadcasts go out.
            return cancelled;
        }
    }
}

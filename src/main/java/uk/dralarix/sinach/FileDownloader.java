package uk.dralarix.sinach;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /** A String representing the action to cancel a download. */
    public final static String ACTION_CANCEL = "uk.dralarix.sinach." +
            "FileDownloader.action.CANCEL";

    /** A String representing the action to be broadcast when the
     * download has ended. */
    public final static String BROADCAST_DOWNLOADED = "uk.dralarix.sinach." +
            "FileDownloader.broadcast.DOWNLOADED";

    /** A String representing the action to be broadcast when the
     * download has started. */
    public final static String BROADCAST_DOWNLOADING = "uk.dralarix.sinach." +
            "FileDownloader.broadcast.DOWNLOADING";

    /** A String representing the action to be broadcast during
     * the download to show its progress. */
    public final static String BROADCAST_PROGRESS = "uk.dralarix.sinach." +
            "FileDownloader.broadcast.PROGRESS";

    /** A String representing the action to be broadcast when the
     * download has been cancelled. */
    public final static String BROADCAST_CANCELLED = "uk.dralarix.sinach." +
            "FileDownloader.broadcast.CANCELLED";

    /** A String representing the action broadcast if there is an error
     * while downloading the file. */
    public final static String BROADCAST_ERROR = "uk.dralarix.sinach." +
            "FileDownloader.broadcast.ERROR";

    /** The prefix of the Extra keys. */
    private final static String EXTRA_PREFIX = "uk.dralarix.sinach.extra.";

    /** A String representing the error message in the
     * {@link #BROADCAST_ERROR} Intent. */
    public final static String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX +
            "ERROR_MESSAGE";

    /** A String representing the URI of the file to be downloaded. */
    public final static String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";

    /** A String representing the path where the file is to be downloaded. */
    public final static String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";

    /** A long representing the number of bytes downloaded during the
     * {@link #BROADCAST_PROGRESS} broadcasts. */
    public final static String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX +
            "PROGRESS_BYTES";

    /** A long representing the total number of bytes that need to be
     * downloaded, sent with the {@link #BROADCAST_PROGRESS} broadcast. */
    public final static String EXTRA_TOTAL_BYTES = EXTRA_PREFIX +
            "TOTAL_BYTES";

    /** A long representing the timestamp of the request; a cancellation
     * with an older timestamp is ignored. */
    public final static String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    /** A String representing the Accept header used for the download.
     * This parameter is not mandatory.*/
    public final static String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX +
            "ACCEPT_HEADER";

    /** A String List of unacceptable MIME types for the download.
     * This parameter is not mandatory.*/
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX +
            "UNACCEPTABLE_MIME_TYPES";

    /** A boolean indicating if an existing file should be overwritten. */
    public final static String EXTRA_OVERWRITE = EXTRA_PREFIX +
            "OVERWRITE";

    /** A String representing the URI of the file being downloaded. */
    private volatile String fromUri;

    /** A long representing the timestamp passed in the Intent that started
     * this Service. */
    private volatile long timestamp;

    /** A boolean flag used to cancel the download if required. */
    private volatile boolean cancelled;

    /** The broadcaster used to send the PROGRESS, ERROR, etc. Intents. */
    LocalBroadcastManager broadcaster;

    /** The listener to report progress. */
    volatile ProgressListener listener;

    /**
     * The name given to the superclass names the worker thread, on which intents are handled one
     * at a time in the order they arrive.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads a file from the specified from URI to the specified to directory
     * or path.
     *
     * @param fromUri the URI to download from
     * @param toPath the path or directory to download the file to
     * @param acceptHeader the Accept header used for the download
     * @param unacceptableMimeTypes a String List of unacceptable MIME types
     * @param overwrite indicates if any existing file should be overwritten
     * @param intent the Intent that started this service
     *
     * @return the file downloaded, or the existing file if it is not to be
     * overwritten: null indicates that an error was encountered:
     * {@link #BROADCAST_ERROR} will have been broadcast
     */
    private File downloadFile(String fromUri, String toPath,
                              String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        // Tag identifying the Wifi lock taken by this service.
        final String wifiLockTag = "Andromo-FileDownloader";
        File toFile = null;

        // check parameters
        if (fromUri != null && toPath != null) {
            // if toPath is a directory, name the file after the URI
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // The name is guessed from the URI alone, since no content disposition or MIME
                // type is passed.
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    // This throws out of onHandleIntent instead of returning null, so no ERROR
                    // broadcast is sent for this case.
                    throw new IllegalArgumentException(getString(R.string
                            .unable_to_determine_filename));
                }
            }

            // does file need downloading?
            if (overwrite || !toFile.exists()) {
                // any error raised while downloading
                IOException error = null;

                // lock the Wifi connection against sleep mode
                WifiManager wifiManager = (WifiManager)
                        getApplicationContext().getSystemService(Context
                                .WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, wifiLockTag);
                try {
                    if (wifiLock != null) {
                        // Without reference counting, one release frees the lock however many
                        // times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If acquiring is unsupported, the download still goes ahead without
                            // the lock.
                            e.printStackTrace();
                        }
                    }
                    // get file - note: absolutePath is required in broadcasts
                    // just incase 'toPath' is actually a directory path
                    String absolutePath = toFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Extras from the start intent go in first so that the FROM_URI and
                        // TO_PATH put after them win, and TO_PATH then names the resolved file
                        // rather than a directory.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, absolutePath);
                    broadcaster.sendBroadcast(broadcastIntent);

                    // The listener is kept in a field so that onStartCommand and onDestroy can set
                    // its cancelled flag from the main thread. It gets a copy of the start intent
                    // to supply the extras of its broadcasts.
                    listener = new ProgressListener(fromUri, new Intent(intent));

                    UrlDownloader.download(fromUri, toFile, acceptHeader,
                            unacceptableMimeTypes, listener);
                } catch (IOException ioe) {
                    // Only IOException is caught here. Any other exception leaves without an ERROR
                    // broadcast, though the finally block still releases the lock.
                    error = ioe;
                } finally {
                    // This runs on success and failure alike, and the held check skips releasing a
                    // lock that was never acquired.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }

                // was there an error?
                if (error != null) {
                    error.printStackTrace();
                    broadcastError(fromUri, error.getMessage(), intent);
                    // Null tells onHandleIntent that the download failed. ERROR has already been
                    // sent, so nothing more is broadcast for this request.
                    toFile = null;
                }
            }
        } // otherwise 'toFile' will be 'null'

        return toFile;
    }

    /**
     * A custom class to broadcast file download progress.
     */
    final class ProgressListener implements UrlDownloader.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        private Intent baseIntent;
        volatile boolean cancelled;

        /**
         * @param fromUri the URI to download from
         * @param baseIntent the Intent used by this Service, the broadcasts
         * will use its extras
         */
        ProgressListener(String fromUri, Intent baseIntent) {
            this.fromUri = fromUri;
            this.baseIntent = baseIntent;
        }

        @Override
        public final int getReportInterval() {
            // report no more often than this
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no further PROGRESS is broadcast.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (baseIntent != null) {
                    broadcastIntent.putExtras(baseIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                // totalBytes stays 0 until setTotalBytes is called.
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            // The return value hands the cancel flag back to the caller on every report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long size) {
            totalBytes = size;
        }
    }

    /**
     * The broadcast method for the {@link #BROADCAST_CANCELLED} event.
     *
     * @param fromUri the URI to download from
     * @param intent the Intent that started this service
     */
    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast method for the {@link #BROADCAST_ERROR} event.
     *
     * @param fromUri the URI to download from
     * @param errorMessage the error message
     * @param intent the Intent that started this service
     */
    private void broadcastError(String fromUri, String errorMessage, Intent
            intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags tells a download that is still running to stop at its next progress
        // report.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand; each download starts uncancelled.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        // fromUri and timestamp are volatile because they are written here on the worker thread
        // and read by onStartCommand on the main thread to match cancel requests.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 means none was given and turns off the age check for cancellation.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite flag counts as true, so an existing file is fetched again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // When either value is missing, only ERROR is broadcast, and the fromUri it carries may be
        // null.
        if (fromUri != null && toPath != null) {
            File toFile = downloadFile(fromUri, toPath, acceptHeader,
                    unacceptableMimeTypes, overwrite, intent);

            // Cancellation is checked first, so a cancelled request reports CANCELLED and never
            // DOWNLOADED, even if a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else {
            broadcastError(fromUri, getString(R.string
                    .error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy on the worker thread.
        if (intent != null) {
            String action = intent.getAction();

            // if a CANCEL intent, set cancelled flag
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long otherTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean matchesTimestamp = true;

                // A cancel is refused only when both timestamps are set and the cancel is older.
                // With a running request at 2000, a cancel at 1500 is ignored, while a cancel at 0
                // or 2500 goes through.
                if (otherTimestamp != 0 && timestamp != 0 && otherTimestamp <
                        timestamp) {
                    matchesTimestamp = false;
                }

                // cancel the download if the URI matches or is null,
                // validating any timestamps along the way
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri
                        .equals(fromUri) && matchesTimestamp)) {
                    // close down the download
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // The download stops at its next progress report, and onHandleIntent then
                    // broadcasts CANCELLED; the queued downloads run on.
                }
            }
        }

        // Every intent, a cancel included, is handed to the superclass, which queues it for
        // onHandleIntent and stops the service after the last one.
        return super.onStartCommand(intent, flags, startId);
    }
}

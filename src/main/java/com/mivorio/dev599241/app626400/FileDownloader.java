/*
 * Downloads one URL per queued intent to a local file on the IntentService worker thread and
 * reports each stage by broadcast: DOWNLOADING before the request, PROGRESS as bytes arrive, then
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the extras, and downloadFile resolves the
 * destination, holds a Wi-Fi lock and hands the connection to ImageDownloader. The inner listener
 * turns ImageDownloader's callbacks into progress broadcasts. Cancellation arrives on the main
 * thread through onStartCommand or onDestroy, which set both the service's and the current
 * listener's cancelled flags; the worker reads them during and after the transfer.
 */
package com.mivorio.dev599241.app626400;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. That is why cancelled, fromUri, listener
 * and the listener's cancelled flag are volatile.
 */
public class FileDownloader extends IntentService {

    /**
     * Broadcast actions sent by this service; every broadcast also carries CATEGORY_DEFAULT and
     * the source URI in EXTRA_FROM_URI.
     */
    private static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev599241.app626400.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev599241.app626400.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev599241.app626400.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev599241.app626400.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev599241.app626400.FileDownloader.broadcast.CANCELLED";

    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts; EXTRA_FROM_URI
     * identifies which download a broadcast or cancel refers to.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev599241.app626400.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev599241.app626400.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev599241.app626400.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev599241.app626400.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev599241.app626400.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev599241.app626400.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev599241.app626400.extra.TOTAL_BYTES";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev599241.app626400.extra.AUTOPLAY";

    /**
     * Intent action that onStartCommand treats as a cancel request instead of a download.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev599241.app626400.FileDownloader.action.CANCEL";

    /**
     * Set by a cancel or by onDestroy; onHandleIntent checks it after downloadFile returns, so it
     * sends CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download most recently started; a cancel intent that carries a URI only acts when
     * that URI equals this one.
     */
    private volatile String fromUri;
    /**
     * Listener for the transfer in progress, replaced for each download so a cancel on the main
     * thread can reach its flag.
     */
    volatile DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file, which may be a file that already existed when overwrite is
     * false. Returns null when an argument is missing or an I/O error occurs, after an ERROR
     * broadcast. An IllegalArgumentException for an unnamed target is not caught here and leaves
     * onHandleIntent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);
        if (destFile.isDirectory()) {
            // The target is a directory: name the file after the source URL.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destFile = new File(destFile, filename);
        }

        // Skips the network entirely, and the existing file is reported as downloaded.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in finally undoes the acquire
                // whatever path the download took.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that cannot be acquired is logged, and the download goes ahead
                    // without it.
                    e.printStackTrace();
                }
            }

            // Pre-notify the things listening so they can tell the user what is happening.
            String localPath = destFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, localPath);
            sendBroadcast(broadcastIntent);

            // A fresh listener starts its byte count at zero for this download.
            listener = new DownloadProgressListener(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = ImageDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The content type is checked before any bytes are written, so a rejected type
                // leaves no file and ends in an ERROR broadcast through the FileNotFoundException
                // handler.
                if (unacceptableMimeTypes != null && ImageDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                ImageDownloader.downloadToFile(connection, destFile, listener);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
            return null;
        } finally {
            // Releases only a lock that is actually held, because acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return destFile;
    }

    @Override
    public void onDestroy() {
        // Tells a transfer still running on the worker thread to stop; the listener's flag is what
        // onProgress returns to its caller.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; its queued copy has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without this extra replaces any existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // downloadFile would also return null for these, but checking here gives the sender an
        // ERROR broadcast instead of no reply.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // A cancel takes precedence over the result, so even a finished file is reported as
        // CANCELLED. A null file with no cancel sends nothing here because downloadFile has
        // already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri);
        }
        else if (downloadedFile != null) {
            // Autoplay is only echoed back in the DOWNLOADED broadcast; this service does nothing
            // else with it.
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            // Notify success!
            String localPath = downloadedFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, localPath);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    // A cancel without a URI stops whatever is downloading. One with a URI must
                    // match the current fromUri, and an empty string never matches, because &&
                    // binds tighter than ||.
                    if (uri == null || uri.length() > 0 && uri.equals(fromUri)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        // Broadcasts the current fromUri rather than the cancel's extra, so
                        // receivers learn which download stopped.
                        broadcastCancelled(fromUri);
                        stopSelf();
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges ImageDownloader's progress callbacks to PROGRESS broadcasts for one download and
     * passes the cancel flag back to it.
     */
    private final class DownloadProgressListener implements ImageDownloader.ProgressCallback {
        private long bytesDone;
        private String fromUri;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final void addBytes(long bytes) {
            // Keeps a running sum of the amounts passed in, which is sent as EXTRA_TOTAL_BYTES
            // while bytesRead goes out as EXTRA_PROGRESS_BYTES. For example, addBytes(1000)
            // followed by onProgress(400) broadcasts progress 400 with total 1000.
            this.bytesDone += bytes;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            // Once cancellation is flagged, no more progress broadcasts are sent for this
            // download.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PROGRESS);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesRead);
                broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, bytesDone);
                sendBroadcast(broadcastIntent);
            }
            // Returns the cancel flag to the caller; it is true once a cancel or onDestroy has set
            // it.
            return cancelled;
        }
    }

}

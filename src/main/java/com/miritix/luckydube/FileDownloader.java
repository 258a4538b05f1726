/*
 * Downloads a URI to a local path for each queued intent on the IntentService worker thread. It
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED through app-local broadcasts that
 * carry the request's extras. onStartCommand runs on the main thread and can flag the current
 * download as cancelled through volatile fields shared with the worker. BroadcastProgressListener
 * relays byte counts and hands the cancel flag back to FileFetcher. downloadFile holds a Wi-Fi
 * lock for the whole fetch.
 */
package com.miritix.luckydube;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The URI and timestamp of the request being handled, written by the worker and read by
     * onStartCommand when matching a cancel.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /** Set once onStartCommand has reported the cancel, so the worker does not report it again. */
    private volatile boolean cancelReported;
    /**
     * Set in onCreate, before any intent is handled, and used by every broadcast helper.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download; kept in a field so onStartCommand and onDestroy can flag the
     * running fetch.
     */
    BroadcastProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running fetch so its next progress callback reports the cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.miritix.luckydube.FileDownloader.action.CANCEL")) {
                String requestId = intent.getStringExtra("com.miritix.luckydube.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("com.miritix.luckydube.extra.TIMESTAMP", 0);
                // A zero timestamp on either side always passes; otherwise, with a current
                // download stamped 200, a cancel stamped 100 is older and is ignored.
                boolean timestampOkay = (requestTimestamp == 0 || timestamp == 0 || requestTimestamp >= timestamp);
                // A cancel without a URI stops whatever is running; an empty URI never matches;
                // any other URI must equal the one being downloaded.
                if (requestId == null || (requestId.length() > 0 && requestId.equals(downloadUri) && timestampOkay)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(downloadUri, intent);
                    // Set after broadcasting so the worker sees it and sends no second CANCELLED.
                    cancelReported = true;
                    stopSelf();
                }
            }
        }
        // The cancel intent still goes to the queue, where onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops in turn.
        if ("com.miritix.luckydube.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Stored in the fields before the download starts, so a cancel that arrives meanwhile can
        // be matched against them.
        downloadUri = intent.getStringExtra("com.miritix.luckydube.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.miritix.luckydube.extra.TIMESTAMP", 0);
        String localPath = intent.getStringExtra("com.miritix.luckydube.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.miritix.luckydube.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.miritix.luckydube.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.miritix.luckydube.extra.OVERWRITE", true);
        // Reports an ERROR and downloads nothing when the source or target is missing.
        if (downloadUri == null || localPath == null) {
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(downloadUri, localPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked first, so a fetch that returned after a cancel reports CANCELLED, not
        // DOWNLOADED; a null file means downloadFile already sent an ERROR.
        if (cancelled) {
            if (!cancelReported)
                broadcastCancelled(downloadUri, intent);
        } else if (downloadedFile != null) {
            // Broadcast the downloaded file.
            String path = downloadedFile.getAbsolutePath();
            Intent bi = new Intent();
            bi.setAction("com.miritix.luckydube.FileDownloader.broadcast.DOWNLOADED");
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The request's extras are copied first, so TO_PATH is then overwritten with the
                // resolved absolute path, which names the file even when a directory was
                // requested.
                bi.putExtras(intent.getExtras());
            }
            bi.putExtra("com.miritix.luckydube.extra.FROM_URI", downloadUri);
            bi.putExtra("com.miritix.luckydube.extra.TO_PATH", path);
            localBroadcastManager.sendBroadcast(bi);
        }
    }

    /**
     * Resolves the target file and fetches into it, returning the file, or null after an
     * IOException that it has already broadcast as an ERROR.
     */
    private File downloadFile(String downloadUri, String localPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (downloadUri != null && localPath != null) {
            File localFile = new File(localPath);
            if (localFile.isDirectory()) {
                // With no content disposition or MIME type given, the name is derived from the URI
                // alone.
                String localFilename = URLUtil.guessFileName(downloadUri, null, null);
                if (localFilename == null) {
                    // Thrown before the try below, so this exception reaches the caller rather
                    // than becoming an ERROR broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                localFile = new File(localFile, localFilename);
            }
            // The existing file is then treated as downloaded, with no DOWNLOADING or PROGRESS
            // broadcasts.
            if (!overwrite && localFile.exists()) {
                return localFile;
            }

            // Hold a Wi-Fi lock to keep Wi-Fi from switching off during the download.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring fails, the failure is logged and the download goes on
                        // without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String filename = localFile.getAbsolutePath();
                Intent bi = new Intent();
                bi.setAction("com.miritix.luckydube.FileDownloader.broadcast.DOWNLOADING");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bi.putExtras(intent.getExtras());
                }
                bi.putExtra("com.miritix.luckydube.extra.FROM_URI", downloadUri);
                bi.putExtra("com.miritix.luckydube.extra.TO_PATH", filename);
                localBroadcastManager.sendBroadcast(bi);
                // A copy of the request intent is kept so that later progress broadcasts repeat
                // its extras.
                progressListener = new BroadcastProgressListener(downloadUri, new Intent(intent));
                FileFetcher.fetch(downloadUri, localFile, acceptHeader, unacceptableMimeTypes, progressListener);
                // Returned whenever the fetch ends without an exception, cancelled or not;
                // onHandleIntent decides what to report.
                return localFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(downloadUri, e.getMessage(), intent);
            } finally {
                // Runs on success, on IOException and on runtime exceptions alike.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    final class BroadcastProgressListener implements FileFetcher.ProgressCallback {

        private String fromUri;
        /**
         * Stays 0 until FileFetcher calls setTotalBytes.
         */
        private long totalBytes;
        private Intent requestIntent;
        volatile boolean cancelled;

        BroadcastProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, never below 2 MiB: a total of 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes or an unknown total of 0 gives 2,097,152.
            return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts go out.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            // True tells FileFetcher that the download has been cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Like the other broadcast helpers, this copies the request's extras first so the specific
     * keys set afterwards take precedence.
     */
    private void broadcastError(String fromUri, String error, Intent intent) {
        Intent bi = new Intent();
        bi.setAction("com.miritix.luckydube.FileDownloader.broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bi.putExtras(intent.getExtras());
        }
        bi.putExtra("com.miritix.luckydube.extra.FROM_URI", fromUri);
        bi.putExtra("com.miritix.luckydube.extra.ERROR_MESSAGE", error);
        localBroadcastManager.sendBroadcast(bi);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent bi = new Intent();
        bi.setAction("com.miritix.luckydube.FileDownloader.broadcast.CANCELLED");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bi.putExtras(intent.getExtras());
        }
        bi.putExtra("com.miritix.luckydube.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(bi);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent bi = new Intent();
        bi.setAction("com.miritix.luckydube.FileDownloader.broadcast.PROGRESS");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            bi.putExtras(intent.getExtras());
        }
        bi.putExtra("com.miritix.luckydube.extra.FROM_URI", fromUri);
        bi.putExtra("com.miritix.luckydube.extra.PROGRESS_BYTES", progressBytes);
        // A total of 0 means setTotalBytes has not yet been called.
        bi.putExtra("com.miritix.luckydube.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(bi);
    }

}

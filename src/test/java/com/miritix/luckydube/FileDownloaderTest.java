/*
 * Tests FileDownloader, driven through onStartCommand, and FileFetcher.fetch against the HTTP
 * server defined in AudioCacheServiceTest. setUp starts a fresh server and registers a receiver
 * that puts every FileDownloader broadcast into one list. tearDown unregisters that receiver and
 * stops the server with no delay. The downloader tests assert on the collected broadcasts, file
 * contents and server hit counts, and the fetcher test on progress values and which files exist.
 */
package com.miritix.luckydube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** FileDownloader on its own, and the FileFetcher under it, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Extra keys are formed by appending names such as FROM_URI or TO_PATH to this prefix shared
     * with AudioCacheServiceTest.
     */
    private static final String EXTRA = AudioCacheServiceTest.EXTRA;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioCacheServiceTest.Server server;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        server = new AudioCacheServiceTest.Server();
        IntentFilter filter = new IntentFilter();
        // Covers all five broadcast actions under the FileDownloader prefix, so no report escapes
        // the list.
        for (String name : new String[] { "DOWNLOADED", "DOWNLOADING", "PROGRESS", "CANCELLED", "ERROR" })
            filter.addAction("com.miritix.luckydube.FileDownloader.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.http.stop(0);
    }

    private void run(FileDownloader downloader, Intent intent) {
        downloader.onStartCommand(intent, 0, 1);
        // The service's looper runs first so its work is done and its broadcasts are sent, then
        // the main looper runs so LocalBroadcastManager delivers them before the test asserts.
        shadowOf(Host.serviceLooper(downloader)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMissingParameterIsAnErrorAndAnExistingFileIsNotFetchedAgain() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        String uri = server.url("/a.mp3");

        // Without TO_PATH the request is invalid and yields exactly one ERROR broadcast.
        run(downloader, new Intent().putExtra(EXTRA + "FROM_URI", uri));
        assertEquals(1, broadcasts.size());
        assertEquals("com.miritix.luckydube.FileDownloader.broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        File kept = new File(app.getFilesDir(), "kept.mp3");
        Files.write(kept.toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        broadcasts.clear();
        // With OVERWRITE false and the file already present, DOWNLOADED is reported at once, the
        // contents stay "old" and the server is never hit.
        run(downloader, new Intent().putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", kept.getPath()).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(1, broadcasts.size());
        assertEquals("com.miritix.luckydube.FileDownloader.broadcast.DOWNLOADED", broadcasts.get(0).getAction());
        assertEquals(kept.getAbsolutePath(), broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("old", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.US_ASCII));
        assertEquals(0, server.hits.get());
    }

    @Test
    public void aCancelThatMatchesNoDownloadReportsNothing() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();

        // A cancel for a URI that is not downloading produces no broadcast at all.
        run(downloader, new Intent("com.miritix.luckydube.FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", server.url("/other.mp3")));

        assertEquals(0, broadcasts.size());
    }

    /** Buffers of ten bytes; asks to stop once `stopAt` bytes are in, when that is above 0. */
    private static final class Recorder implements FileFetcher.ProgressCallback {
        final List<Long> progress = new ArrayList<>();
        /**
         * Zero or below disables stopping, so the whole body is fetched.
         */
        final long stopAt;
        long total = -1;

        Recorder(long stopAt) {
            this.stopAt = stopAt;
        }

        @Override
        public int getBufferSize() {
            return 10;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            progress.add(progressBytes);
            // Returning true asks the fetcher to stop after this buffer.
            return stopAt > 0 && progressBytes >= stopAt;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }
    }

    @Test
    public void theFetcherReportsEachBufferAndWritesOnlyACompleteFile() throws Exception {
        File target = new File(app.getFilesDir(), "fetched.mp3");
        List<String> refused = Collections.singletonList("text/html");
        Recorder whole = new Recorder(0);

        // The 32-byte body in 10-byte buffers reports 10, 20, 30 and then 32, and fetch returns
        // the total.
        assertEquals(32, FileFetcher.fetch(server.url("/a.mp3"), target, "audio/*", refused, whole));
        assertEquals(32, whole.total);
        assertEquals(Arrays.asList(10L, 20L, 30L, 32L), whole.progress);
        assertTrue(Arrays.equals(AudioCacheServiceTest.BODY, Files.readAllBytes(target.toPath())));
        // The accept type passed to fetch reaches the server as given.
        assertEquals("audio/*", server.accepts.get(0));

        target.delete();
        Recorder stopped = new Recorder(10);
        // Stopping after the first 10 bytes returns -1 and leaves neither the target nor its
        // partial file.
        assertEquals(-1, FileFetcher.fetch(server.url("/a.mp3"), target, "audio/*", refused, stopped));
        assertEquals(Arrays.asList(10L), stopped.progress);
        assertFalse(target.exists());
        assertFalse(FileFetcher.partialFile(target).exists());

        try {
            // A 404 must raise an IOException whose message names the status, and no target file
            // may be created.
            FileFetcher.fetch(server.url("/missing.mp3"), target, "audio/*", refused, new Recorder(0));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("404"));
        }
        assertFalse(target.exists());
    }
}

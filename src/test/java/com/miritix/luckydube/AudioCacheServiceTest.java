/*
 * Checks AudioCacheService together with its downloader, saver, loader and updater against an HTTP
 * server on loopback. Each test gets a fresh server on a free port, a Host, the service bound
 * through its binder, and a receiver that records the cache broadcasts in the order they arrive.
 * Most tests start the service with action intents, settle the host, then compare events() with
 * the expected sequence, look at files on disk and read saved cache files back with
 * AudioCacheMap.fromJson. Two tests build FileDownloader or AudioCacheSaver by hand and idle each
 * looper themselves so they can stop at a chosen moment. The last test uses AudioCacheMap on its
 * own.
 */
package com.miritix.luckydube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService with FileDownloader, the saver, the loader and the updater, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every extra key. The service's actions and broadcasts use their own prefixes,
     * written out where each one is used.
     */
    static final String EXTRA = "com.miritix.luckydube.extra.";
    /**
     * 32 ASCII bytes, served as the body of every successful answer. /slow splits them into 10 and
     * 22.
     */
    static final byte[] BODY = "RIFF-not-really-audio-0123456789".getBytes(StandardCharsets.US_ASCII);

    /** Requests served, and the two latches of /slow: reached once it sent half, released by the test. */
    static final class Server {
        final HttpServer http;
        final AtomicInteger hits = new AtomicInteger();
        final List<String> accepts = new ArrayList<>();
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        Server() throws Exception {
            // Port 0 lets the system choose a free port, which url() reads back from the bound
            // address.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // One handler at "/" serves every path. Each request adds to hits and records its
            // Accept header, so tests can check how many requests were made and what they asked
            // for.
            http.createContext("/", exchange -> {
                hits.incrementAndGet();
                accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
                String path = exchange.getRequestURI().getPath();
                // Paths starting with "/page" are answered as HTML and all others as audio/mpeg,
                // so a test can make a download meet a non-audio answer.
                boolean page = path.startsWith("/page");
                exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
                // "/missing" gets 404 with length -1, which means no body. Every other path gets
                // 200 with a Content-Length of 32.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // /slow sends 10 bytes, flushes them and counts down reached. It then waits up
                    // to 10 seconds for release before it sends the other 22 bytes, so the test
                    // can act while the download is half done.
                    if (path.startsWith("/slow")) {
                        out.write(BODY, 0, 10);
                        out.flush();
                        reached.countDown();
                        release.await(10, TimeUnit.SECONDS);
                        out.write(BODY, 10, BODY.length - 10);
                    } else if (!path.startsWith("/missing")) {
                        out.write(BODY);
                    }
                } catch (InterruptedException e) {
                    // await's InterruptedException is checked, and the handler lambda cannot throw
                    // it, so it is wrapped.
                    throw new IllegalStateException(e);
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }
    }

    private Server server;
    private Host host;
    private AudioCacheService cache;
    private final List<Intent> intents = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        server = new Server();
        host = new Host();
        // Every cache file name used in these tests is registered with null before the test runs.
        for (String name : new String[] { "audio_cache.dat", "a.dat", "b.dat", "x.dat", "y.dat", "old.dat" })
            AudioCacheService.registerCache(name, null);
        // The delete task runs where it is executed; its answer still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // Nine broadcast actions are heard, among them STATUS_CHANGE, whose status events()
        // reports in place of the action name.
        for (String name : new String[] { "DOWNLOADED", "DOWNLOADING", "DELETED", "ALREADY_IN_CACHE", "ERROR", "LOADED", "CANCELLED", "STATUS_CHANGE", "SAVED" })
            filter.addAction("com.miritix.luckydube.AudioCache.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are kept in the order they arrive; the tests compare that order
                // exactly.
                intents.add(intent);
            }
        }, filter);
        // Bound as the screen binds it: the binder hands out the service itself.
        cache = (AudioCacheService) ((ServiceBinder<?>) host.service(AudioCacheService.class).onBind(new Intent())).reference.get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test; the receivers of this test must not hear the next.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // The service was created through the host, so its onDestroy is called here by hand. The
        // server then stops with no delay.
        cache.onDestroy();
        server.http.stop(0);
    }

    /** The broadcasts so far by name, a status change by its status. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : intents) {
            // Everything after the last dot of the action. For example, "...broadcast.DOWNLOADED"
            // gives "DOWNLOADED", and a STATUS_CHANGE whose status is "QUEUED" gives "QUEUED".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            events.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : name);
        }
        return events;
    }

    private void start(String action, String extra, String value) {
        // The action gets the service's action prefix and the extra key gets EXTRA. Settling
        // afterwards means the broadcasts are recorded before the caller checks them.
        Intent intent = new Intent("com.miritix.luckydube.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        if (extra != null)
            intent.putExtra(EXTRA + extra, value);
        host.app.startService(intent);
        host.settle();
    }

    private void select(String fileName) {
        cache.selectCache(fileName);
        host.settle();
        // The broadcasts caused by switching caches are cleared, so the sequences the tests expect
        // start with the test's own step.
        intents.clear();
    }

    private AudioCacheMap savedFile(String name) throws Exception {
        // Reads the file the app wrote under the given name in its private files directory, as
        // UTF-8 JSON.
        String text = new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
        return AudioCacheMap.fromJson(new JSONObject(text), 16);
    }

    @Test
    public void downloadIsSavedThenAnsweredFromTheCacheThenDeleted() throws Exception {
        select("audio_cache.dat");
        String uri = server.url("/music/a.mp3");
        AudioCacheSaver saver = host.service(AudioCacheSaver.class);

        start("DOWNLOAD", "FROM_URI", uri);

        // Because events() turns a status change into its status, each name may come from a
        // STATUS_CHANGE or from the broadcast of that name. The fifth entry, at index 4, is the
        // one that carries TO_PATH.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED", "SAVED"), events());
        String path = cache.getFilePath(uri);
        assertEquals(path, intents.get(4).getStringExtra(EXTRA + "TO_PATH"));
        // The file lies directly under the cache directory, and its name ends with the address's
        // last segment after a hyphen.
        assertTrue(path.startsWith(cache.getCacheDirectory() + "/") && path.endsWith("-a.mp3"));
        assertTrue(Arrays.equals(BODY, Files.readAllBytes(new File(path).toPath())));
        // After a download completes, its temporary file no longer exists.
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertEquals("audio/*", server.accepts.get(0));
        assertTrue(savedFile("audio_cache.dat").isDownloaded(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The saver put itself in the foreground with the saving string's id as its notification
        // id, then left the foreground.
        assertEquals(R.string.audio_cache_saving, shadowOf(saver).getLastForegroundNotificationId());
        assertTrue(shadowOf(saver).isForegroundStopped());

        intents.clear();
        start("DOWNLOAD", "FROM_URI", uri);
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), events());
        // Still one request in all: the second download was answered from the cache without
        // reaching the server.
        assertEquals(1, server.hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());

        intents.clear();
        start("DELETE", "FROM_URI", uri);
        assertEquals(Arrays.asList("DELETED"), events());
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        String uri = server.url("/page");

        start("DOWNLOAD", "FROM_URI", uri);

        // The fifth broadcast's error message names the content type that was refused. Neither the
        // final file nor the temporary file is left behind.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "ERROR", "ERROR"), events());
        assertTrue(intents.get(4).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /**
     * Driven step by step, since the download waits for the test: FileDownloader runs outside
     * the host, and is destroyed after its stopSelf as the system would.
     */
    @Test
    public void cancelMidWayEndsCancelledAndOnlyAMatchingCancelCounts() throws Exception {
        String uri = server.url("/slow.mp3");
        // startDownload queues a start of FileDownloader, which is built here outside the host and
        // handed that intent with start id 1.
        cache.startDownload(uri, false, false, null);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Returns only once the server has sent its first 10 bytes, so the download is part way
        // through.
        assertTrue(server.reached.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        // A cancel for another address, and one for this address with timestamp 1, both leave the
        // item DOWNLOADING.
        downloader.onStartCommand(cancel(server.url("/other.mp3"), System.currentTimeMillis()), 0, 2);
        downloader.onStartCommand(cancel(uri, 1), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(uri).state);

        cache.cancelDownload(uri);
        // The cancel sent by cancelDownload is delivered with start id 4, and the downloader stops
        // itself.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 4);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        // Releasing the server lets the blocked transfer finish its read. join waits up to 5
        // seconds for the service looper's thread before the main looper takes in the outcome.
        server.release.countDown();
        Host.serviceLooper(downloader).getThread().join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        // The sequence ends with CANCELLED and has no DOWNLOADED in it, and neither file is left.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "CANCELLED"), events());
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    private Intent cancel(String uri, long timestamp) {
        // The cancel action of FileDownloader, naming the address and a timestamp.
        return new Intent("com.miritix.luckydube.FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    @Test
    public void saveCacheThenLoadCacheRestoresTheItems() throws Exception {
        select("x.dat");
        String uri = server.url("/x.mp3");
        // Size 5, PAUSED, downloaded and resume position 1234: each of these is checked again
        // after the load.
        cache.setItemSizeAndStatus(uri, 5, CacheItem.CacheState.PAUSED);
        cache.setItemDownloaded(uri, true);
        cache.setResumePosition(uri, 1234);
        start("SAVE_CACHE", null, null);
        // The last broadcast is SAVED and names the file that was written.
        assertEquals("x.dat", intents.get(intents.size() - 1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("SAVED", events().get(intents.size() - 1));
        // Another cache in between, then x.dat registered empty: only the file still has the item.
        AudioCacheService.registerCache("y.dat", new AudioCacheMap(8, null));
        select("y.dat");
        AudioCacheService.registerCache("x.dat", new AudioCacheMap(8, null));
        select("x.dat");
        // The item is now only in x.dat on disk.
        assertFalse(cache.hasItem(uri));

        start("LOAD_CACHE", null, null);

        assertEquals(Arrays.asList("LOADED"), events());
        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals(5, item.size);
        assertEquals(1234, item.resumePosition);
        assertTrue(item.sticky);
        // Besides its state, size and resume position, the loaded item comes back sticky and with
        // the same file path the cache gives it.
        assertEquals(cache.getFilePath(uri), item.filePath);
    }

    @Test
    public void aChangeWhileTheSaveIsWrittenIsSavedLater() throws Exception {
        select("x.dat");
        String uri = server.url("/x.mp3");
        cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        // The clock moves 10 ms before the save and 10 ms again before the next change, so the
        // save and each change have a different time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        cache.onStartCommand(new Intent("com.miritix.luckydube.AudioCache.action.SAVE_CACHE"), 0, 1);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        saver.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Only the saver's looper is idled: the file gets written while the service's main-looper
        // work waits.
        shadowOf(Host.serviceLooper(saver)).idle();
        // Written, and the saver's answer not yet taken in.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
        shadowOf(Looper.getMainLooper()).idle();
        // The file holds the status from before the save, PAUSED, even though the item became
        // PLAYING before the saver's answer was taken in.
        assertEquals(CacheItem.CacheState.PAUSED, savedFile("x.dat").getStatus(uri));

        host.app.startService(new Intent("com.miritix.luckydube.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();

        // A save with ONLY_IF_CHANGED still writes, which shows that the change made during the
        // earlier write was counted as not yet saved.
        assertEquals(CacheItem.CacheState.PLAYING, savedFile("x.dat").getStatus(uri));
    }

    @Test
    public void aFileWhoseLoadEndedAfterASwitchAwayLoadsAgain() throws Exception {
        Files.write(host.app.getFileStreamPath("a.dat").toPath(), new AudioCacheMap(8, null).toJson().toString().getBytes(StandardCharsets.UTF_8));
        AudioCacheService.registerCache("b.dat", new AudioCacheMap(8, null));
        // a.dat is selected and then left for b.dat before anything has run. Selecting a.dat again
        // and starting LOAD_CACHE must still give LOADED.
        cache.selectCache("a.dat");
        cache.selectCache("b.dat");
        host.settle();
        select("a.dat");

        start("LOAD_CACHE", null, null);

        assertEquals(Arrays.asList("LOADED"), events());
    }

    @Test
    public void loadAndMergeTakesInTheOtherFileOnceAndDeletesIt() throws Exception {
        String current = server.url("/current.mp3");
        String old = server.url("/old.mp3");
        AudioCacheMap oldMap = new AudioCacheMap(8, null);
        // old.dat holds one downloaded item, while the current cache, b.dat, holds a PLAYING item.
        oldMap.setDownloaded(old, true);
        oldMap.setStatus(old, CacheItem.CacheState.DOWNLOADED);
        Files.write(host.app.getFileStreamPath("old.dat").toPath(), oldMap.toJson().toString().getBytes(StandardCharsets.UTF_8));
        select("b.dat");
        cache.setItemStatus(current, CacheItem.CacheState.PLAYING);

        cache.loadAndMerge("old.dat");
        host.settle();

        // After the merge, b.dat has both items with the current one still PLAYING, old.dat is
        // unregistered, and its file is deleted.
        assertTrue(events().contains("LOADED"));
        assertTrue(cache.isDownloaded(old));
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem(current).state);
        assertTrue(AudioCacheService.findCache("b.dat").contains(old));
        assertNull(AudioCacheService.findCache("old.dat"));
        assertFalse(host.app.getFileStreamPath("old.dat").exists());
        cache.loadAndMerge("old.dat");
        // A second merge of the same name starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        select("a.dat");
        String uri = server.url("/for-a.mp3");
        cache.startDownload(uri, false, false, null);
        // b.dat becomes current before the download, which belongs to a.dat, has even begun.
        cache.selectCache("b.dat");

        host.settle();

        // The download was heard as DOWNLOADED but is missing from the current cache. a.dat, both
        // in memory and in its saved file, records it as downloaded with its path.
        assertTrue(events().contains("DOWNLOADED"));
        assertFalse(cache.hasItem(uri));
        String path = AudioCacheService.findCache("a.dat").getFilePath(uri);
        assertTrue(new File(path).exists());
        assertTrue(AudioCacheService.findCache("a.dat").isDownloaded(uri));
        AudioCacheMap saved = savedFile("a.dat");
        assertTrue(saved.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(uri));
        assertEquals(path, saved.getFilePath(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileStillEnds() {
        select("a.dat");
        // The server answers this path with 404. Even after the switch away, the item stops being
        // pending and the service leaves the foreground.
        String uri = server.url("/missing.mp3");
        cache.startDownload(uri, false, false, null);
        cache.selectCache("b.dat");

        host.settle();

        assertFalse(cache.isPending(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneStillClearsTheItem() {
        select("audio_cache.dat");
        String uri = server.url("/music/a.mp3");
        start("DOWNLOAD", "FROM_URI", uri);
        String path = cache.getFilePath(uri);
        // The map is taken before the service is destroyed, so the check below reads the same map
        // that the delete worked on.
        AudioCacheMap map = AudioCacheService.findCache("audio_cache.dat");

        cache.deleteCache(uri);
        // The service is destroyed before the main looper has run the delete's answer, so that
        // answer arrives after the service is gone.
        cache.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(map.isDownloaded(uri));
    }

    @Test
    public void theMapKeepsDownloadsApartAndMakesRoomByDroppingTheEldestIdleItem() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map with room for 2 items. Each removal is recorded as the address followed by the
        // done flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, done) -> deleted.add(uri + " " + done));
        String a = "http://host/a/track.mp3", b = "http://host/b/track.mp3", c = "http://host/c.mp3";
        // a and b share the file name track.mp3 but still get different paths.
        assertFalse(map.getFilePath(a).equals(map.getFilePath(b)));
        // An item's path passed back in as a key names the same file.
        assertEquals(map.getFilePath(a), map.getFilePath(map.getFilePath(a)));
        map.setDownloaded(a, true);
        map.setStatus(b, CacheItem.CacheState.READY);
        File leftover = new File(map.getFilePath(b));
        leftover.getParentFile().mkdirs();
        // A file for b is put on disk so the test can see that dropping b removes it.
        Files.write(leftover.toPath(), BODY);

        map.setStatus(c, CacheItem.CacheState.QUEUED);

        // Adding c makes three items. b is dropped and reported with done true, while a, which is
        // downloaded, stays.
        assertEquals(Arrays.asList(b + " true"), deleted);
        assertFalse(leftover.exists());
        assertTrue(map.contains(a) && map.contains(c) && !map.contains(b));
        AudioCacheMap newer = new AudioCacheMap(8, null);
        newer.setStatus(a, CacheItem.CacheState.PLAYING);
        // mergeFrom takes a's newer status, PLAYING, and a keeps its downloaded flag.
        map.mergeFrom(newer);
        assertEquals(CacheItem.CacheState.PLAYING, map.getStatus(a));
        assertTrue(map.isDownloaded(a));
        // EMPTY ignores setStatus and stays without items.
        AudioCacheMap.EMPTY.setStatus(a, CacheItem.CacheState.QUEUED);
        assertFalse(AudioCacheMap.EMPTY.contains(a));
    }
}

/*
 * Robolectric tests for the "Track info" item in a playlist row's context menu: they check that it
 * opens a dialog with the track's title, the tags or stream status found for it, and its
 * description. Each test writes a playlist JSON into the app's files, starts the activity through
 * the host, opens a row's menu and picks the item. AsyncTask work is queued on a paused executor,
 * so a test decides when the lookup runs; host.settle() then lets the main thread show its result.
 * A loopback HTTP server serves a status page at /7.html and records the request's User-Agent, so
 * a test can tell whether the page was fetched.
 */
package com.miritix.luckydube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** "Track info" in a row's context menu looks up the track's info and shows it in dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host and activity.
     */
    private final Host host = new Host();
    // The lookups wait here until the test runs them, so a cancel can come first.
    private final PausedExecutorService background = new PausedExecutorService();
    private HttpServer server;
    /**
     * The first test reads this as 5 listeners, a 1 giving status online, 9 peak, 100 max, 4
     * unique and 128 kbps, and expects all text after the sixth comma, with the entity decoded, as
     * the song.
     */
    private String page = "<html><body>5,1,9,100,4,128,Song, with &amp; comma</body></html>";
    /**
     * Stays null until a request reaches /7.html, which is how the cancel test proves no fetch
     * happened.
     */
    private String pageUser;

    @Before
    public void setUp() throws IOException {
        // Set before any activity starts, so every AsyncTask from now on waits in background until
        // runAll().
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 lets the system pick a free port, which port() reads back for the stream URIs;
        // only paths starting with /7.html get this page, whatever path a URI names.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageUser = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port before the next test makes a new server.
        server.stop(0);
    }

    @Test
    public void aStreamShowsItsStatusPageWithTheSongItPlays() throws IOException {
        Audio540250 activity = startWith(track("Radio", "Live talk", "http://127.0.0.1:" + port() + "/stream;", "stream"));

        Dialog dialog = trackInfo(activity, 1);

        assertEquals("Radio\n\nSong, with & comma", text(dialog, R.id.title_text));
        assertEquals("Status: online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertEquals("Live talk", text(dialog, R.id.description_text));
        // The status request must carry a browser-like User-Agent.
        assertTrue(pageUser.startsWith("Mozilla"));
    }

    @Test
    public void aStreamWhoseServerIsGoneOrSendsNoStatusShowsOnlyTheTrack() throws IOException {
        // Binding and closing a socket yields a port on which nothing listens, so the "Gone"
        // stream cannot connect.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // The second row's server answers, but with a page that is not in the status format.
        page = "<html><body>Not a status page</body></html>";
        Audio540250 activity = startWith(track("Gone", "Off the air", "http://127.0.0.1:" + closed + "/", "stream") + ","
                + track("Other", "Some page", "http://127.0.0.1:" + port() + "/listen", "stream"));

        for (int row = 1; row <= 2; row++) {
            Dialog dialog = trackInfo(activity, row);
            assertEquals(row == 1 ? "Gone" : "Other", text(dialog, R.id.title_text));
            assertEquals(row == 1 ? "Off the air" : "Some page", text(dialog, R.id.description_text));
            // Neither a failed connection nor an unreadable page may show the status view.
            assertFalse(shown(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void anAssetShowsTheTitleTagReadThroughItsDescriptor() throws IOException {
        Audio540250 activity = startWith(track("Saved song", "From the package", "evening.wav", "asset"));

        Dialog dialog = trackInfo(activity, 1);

        assertEquals("Saved song\n\nEvening", text(dialog, R.id.title_text));
        assertEquals("From the package", text(dialog, R.id.description_text));
    }

    @Test
    public void aFileShowsItsTagsAndOneWithoutTagsOnlyTheTrack() throws IOException {
        // Both files get the same bytes from the asset, so any difference in the dialogs comes
        // only from the metadata registered for tagged.
        File tagged = new File(host.app.getFilesDir(), "tagged.wav");
        File plain = new File(host.app.getFilesDir(), "plain.wav");
        try (InputStream in = host.app.getAssets().open("evening.wav")) {
            byte[] wav = in.readAllBytes();
            Files.write(tagged.toPath(), wav);
            Files.write(plain.toPath(), wav);
        }
        // Without the start example's Device.Retriever tags are read only through a descriptor, so
        // the tags of a path are registered here.
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
        // 32000 bits per second is expected to show as 32 kbps, that is 32000 / 1000.
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, "32000");
        Audio540250 activity = startWith(track("Mine", "Kept here", tagged.getPath(), "file") + ","
                + track("Bare", "No tags", plain.getPath(), "file"));

        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Mine\n\nEvening", text(dialog, R.id.title_text));
        // Only the end is checked, as other status lines may come before the bitrate.
        assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 32 kbps"));
        assertEquals("Kept here", text(dialog, R.id.description_text));

        dialog = trackInfo(activity, 2);
        assertEquals("Bare", text(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws IOException {
        Audio540250 activity = startWith(track("Radio", "Live talk", "http://127.0.0.1:" + port() + "/", "stream"));
        chooseTrackInfo(activity, 1);
        // The lookup is still queued, so the latest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // The cancel comes before runAll(), so the queued lookup is already cancelled when the
        // executor reaches it.
        progress.cancel();
        host.settle();
        background.runAll();
        host.settle();

        assertFalse(progress.isShowing());
        // No info dialog was created after the progress dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(activity.showingTrackInfo);
        assertEquals(null, pageUser);
    }

    @Test
    public void aLookupThatTheTurnedScreenResumesShowsItsTrack() throws IOException {
        Audio540250 activity = startWith(track("Saved song", "From the package", "evening.wav", "asset"));
        chooseTrackInfo(activity, 1);

        // Rotating before the lookup runs makes its result go to the recreated activity.
        host.rotate();
        background.runAll();
        host.settle();

        assertEquals("Saved song\n\nEvening", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    private Audio540250 startWith(String tracks) throws IOException {
        // The playlist file must be written before host.start(), since the started activity reads
        // the tracks from it.
        String json = "{\"id\":\"com.miritix.luckydube.Audio540250/Audio540250/playlist_2\",\"name\":\"Audio540250/playlist_2\","
                + "\"tracks\":[" + tracks + "]}";
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("Audio540250_playlist.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return host.start();
    }

    private static String track(String title, String description, String uri, String type) {
        // Values are pasted into the JSON unescaped, so they must not contain quotes or
        // backslashes.
        return "{\"title\":\"" + title + "\",\"description\":\"" + description + "\",\"uri\":\"" + uri + "\",\"type\":\"" + type + "\"}";
    }

    private int port() {
        return server.getAddress().getPort();
    }

    private void chooseTrackInfo(Audio540250 activity, int row) {
        // Rows are 1-based; the row view is taken as the row-th child of the ViewGroup inside the
        // ScrollView that recyclerView holds.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) ((ScrollView) activity.recyclerView).getChildAt(0)).getChildAt(row - 1).createContextMenu(menu);
        // If no item is titled "Track info", null is passed on; if several are, the last one wins.
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals("Track info"))
                chosen = menu.getItem(i);
        }
        activity.onContextItemSelected(chosen);
    }

    /** Chooses "Track info", lets the lookup run and returns the dialog shown afterwards. */
    private Dialog trackInfo(Audio540250 activity, int row) {
        // Choose, run the lookup, then settle, in that order: without runAll() only the progress
        // dialog would be showing.
        chooseTrackInfo(activity, row);
        background.runAll();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * GONE and INVISIBLE both count as not shown.
     */
    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}

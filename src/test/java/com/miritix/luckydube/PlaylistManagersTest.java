/*
 * Runs one set of tests once for each of three playlist-manager IntentServices. Each run receives
 * that manager's class, action prefix, playlist setter and getter, and status reader. Before each
 * test, the shared playlist is cleared and a fresh service is created. The test then sends the
 * service an action intent through send, which runs the service's worker looper and then the main
 * looper so that local broadcasts arrive. It checks the recorded broadcasts, the shared playlist,
 * the stored status and the files written.
 */
package com.miritix.luckydube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The same LOAD, EXPAND, SAVE and CANCEL scenarios against each of the three playlist managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * All three managers use this fixed prefix for extras, while actions and broadcasts use each
     * manager's own prefix; for example, the file name travels as this prefix plus FILENAME.
     */
    private static final String EXTRA = "com.miritix.luckydube.PlaylistManager.extra.";
    private static final String FILE = "list.json";

    /**
     * The {0} pattern names each run after the first array element, the manager's simple class
     * name, and the runner passes each array to the constructor in order.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(
                manager(Audio540211_PlaylistManager.class, "com.miritix.luckydube.Audio540211.PlaylistManager.",
                        Audio540211_PlaylistManager::setCurrentPlaylist, Audio540211_PlaylistManager::getCurrentPlaylist, Audio540211_PlaylistManager::readStatus),
                manager(Audio540232_PlaylistManager.class, Audio540232_PlaylistManager.getPrefix(),
                        Audio540232_PlaylistManager::setSharedPlaylist, Audio540232_PlaylistManager::getSharedPlaylist, Audio540232_PlaylistManager::readStatus),
                manager(Audio540250_PlaylistManager.class, Audio540250_PlaylistManager.getActionPrefix(),
                        Audio540250_PlaylistManager::setLoadedPlaylist, Audio540250_PlaylistManager::getLoadedPlaylist, Audio540250_PlaylistManager::readStoredStatus));
    }

    /**
     * The setter and getter references take no manager instance, so they are static, and every
     * test for that manager reaches the same playlist through them.
     */
    private static Object[] manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> setPlaylist,
                                    Supplier<Playlist> getPlaylist, Function<Application, PlaylistStatus> status) {
        return new Object[] { type.getSimpleName(), type, prefix, setPlaylist, getPlaylist, status };
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<Application, PlaylistStatus> status;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService service;

    public PlaylistManagersTest(String name, Class<? extends IntentService> type, String prefix, Consumer<Playlist> setPlaylist,
                                Supplier<Playlist> getPlaylist, Function<Application, PlaylistStatus> status) {
        this.type = type;
        this.prefix = prefix;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.status = status;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Listens for each result broadcast the tests expect, for example prefix +
        // "broadcast.ERROR"; any other action is not recorded, and lastBroadcast would then see an
        // older one.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Clears the static playlist an earlier test may have left, so each test starts with
        // nothing loaded; the EXPAND and SAVE error cases depend on this.
        setPlaylist.accept(null);
        // create() runs onCreate, which an IntentService needs before onStartCommand can queue
        // work on its worker looper.
        service = Robolectric.buildService(type).create().get();
    }

    /**
     * Delivers one action the way the system would, with start id 1 on every call.
     */
    private void send(String action, Intent extras) {
        Intent intent = new Intent(prefix + "action." + action).putExtras(extras);
        service.onStartCommand(intent, 0, 1);
        // Runs the queued onHandleIntent on the service's worker looper and then idles the main
        // looper, where LocalBroadcastManager hands out the broadcasts it posted; without the
        // second step, broadcasts would stay empty.
        shadowOf(Host.serviceLooper(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest broadcast after checking its action, and throws IndexOutOfBoundsException
     * if nothing was broadcast.
     */
    private Intent lastBroadcast(String name) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(prefix + "broadcast." + name, last.getAction());
        return last;
    }

    /** The playlist that the screen hands over before it asks for an expansion. */
    private Playlist unexpanded() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "list";
        builder.ownerClass = "owner";
        return builder.build();
    }

    /**
     * Builds a playlist with id owner/list whose tracks are assets named after their titles; for
     * example, "One" plays One.wav.
     */
    private static Playlist playlist(String... titles) {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles)
            items.add(new AudioItem(title, "", title + ".wav", AudioItem.Source.ASSET));
        return new Playlist("owner/list", "list", items);
    }

    /**
     * Writes the playlist to FILE and back-dates it by age milliseconds, so the age check in a
     * load sees it that old: 1000 against a 60_000 limit is fresh, and 120_000 against 60_000 is
     * stale.
     */
    private void saveFile(Playlist playlist, long age) throws Exception {
        new Playlist.PlaylistFile(playlist).write(app, FILE);
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - age);
    }

    /**
     * A LOAD request for FILE whose age limit is maxAge milliseconds.
     */
    private Intent load(long maxAge) {
        return new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /**
     * An EXPAND request built from the screen's four track arrays; save asks the manager to write
     * the result to FILE afterwards.
     */
    private Intent expand(boolean save) {
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio540250_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio540250_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540250_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540250_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    @Test
    public void loadOfAFreshFileHandsOverItsPlaylist() throws Exception {
        saveFile(playlist("One", "Two"), 1000);

        send("LOAD", load(60_000));

        assertEquals("owner/list", lastBroadcast("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, getPlaylist.get().size());
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
    }

    @Test
    public void loadOfAStaleFileOrAMissingOneLoadsNothing() throws Exception {
        // Two minutes old against a one-minute limit, so the file is reported as STALE and not
        // loaded.
        saveFile(playlist("One"), 120_000);
        send("LOAD", load(60_000));
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // With the file gone, the status becomes NOT_FOUND, and the playlist cleared in listen
        // stays null.
        app.getFileStreamPath(FILE).delete();
        send("LOAD", load(0));
        assertEquals("NOT_FOUND", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(getPlaylist.get());
    }

    @Test
    public void loadWithoutAFileNameIsAnError() {
        // An empty file name ends in an ERROR broadcast rather than PLAYLIST_NOT_LOADED, and the
        // stored status agrees with it.
        send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", ""));

        assertEquals("ERROR_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void expandReplacesTheLoadedPlaylistAndSavesIt() throws Exception {
        // The player holds the same unexpanded playlist, which shows whether the expanded tracks
        // reach the player as well: it ends with 4 tracks, the fourth titled River.
        setPlaylist.accept(unexpanded());
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(getPlaylist.get());

        send("EXPAND", expand(true));

        // The first broadcast is the expansion and the last is the save, so with save set the two
        // arrive in that order.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("owner/list", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        lastBroadcast("PLAYLIST_SAVED");
        assertEquals(4, getPlaylist.get().size());
        assertEquals("River", getPlaylist.get().getItem(3).title);
        assertEquals(4, player.getPlaylist().size());
        player.onDestroy();
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        // Reading FILE back shows that the four expanded tracks were written, not the empty
        // unexpanded list.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.open(app, FILE);
        assertEquals(4, saved.read(app).size());
    }

    @Test
    public void expandWithoutSavingLeavesNoFile() {
        setPlaylist.accept(unexpanded());

        send("EXPAND", expand(false));

        lastBroadcast("PLAYLIST_EXPANDED");
        assertEquals(PlaylistStatus.EXPANDED, status.apply(app));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandWithNoLoadedPlaylistIsAnError() {
        // listen left no playlist loaded, so there is nothing to expand.
        send("EXPAND", expand(true));

        assertEquals("ERROR_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheLoadedPlaylistOrReportsThatThereIsNone() throws Exception {
        // The first SAVE has no playlist and fails with ERROR_SAVING; the second writes FILE and
        // names it in PLAYLIST_SAVED.
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));

        setPlaylist.accept(playlist("One"));
        send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(FILE, lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void afterCancelLoadAndExpandReportCancelled() throws Exception {
        // A fresh file and a playlist to expand are both ready, so the cancelled statuses below
        // come from the cancel alone.
        saveFile(playlist("One"), 0);
        setPlaylist.accept(unexpanded());
        send("CANCEL", new Intent());

        send("EXPAND", expand(true));
        // Exactly one broadcast arrives: after CANCEL, the expansion sends only its cancelled
        // error, with no PLAYLIST_EXPANDED or PLAYLIST_SAVED.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
        send("LOAD", load(0));
        assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The loaded playlist still has no tracks, so neither the file's one track nor an
        // expansion replaced it.
        assertEquals(0, getPlaylist.get().size());
    }
}

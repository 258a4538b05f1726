/*
 * Tests Playlist on its own. It covers how advance and previous move the current index under the
 * repeat and shuffle modes, how playlists and items are compared, how PlaylistExpander replaces
 * m3u entries with the tracks they list, and how PlaylistFile writes and reads the saved JSON.
 */
package com.miritix.luckydube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playlist rules: play order, matching, expansion and the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds size asset tracks, for example track0.wav titled Track 0 and track1.wav titled Track
     * 1.
     */
    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++)
            items.add(new AudioItem("Track " + i, "", "track" + i + ".wav", AudioItem.Source.ASSET));
        return new Playlist(id, "name", items);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist playlist = playlist("p", 3);
        // On the last of three tracks, with the default repeat mode, a track end cannot advance
        // and the index stays at 2.
        playlist.setCurrentIndex(2);

        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat-one replays the track: advance succeeds but the index is still 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeat-all wraps from the last track to the first.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void manualMovesSkipRepeatOneAndStopAtTheEndsOnlyWithoutRepeat() {
        Playlist playlist = playlist("p", 3);
        // A new playlist's first manual advance lands on index 0, and without repeat, previous
        // cannot go before it.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under repeat-one a manual move still changes track and wraps at both ends: previous from
        // 0 goes to 2, and advance from 2 goes to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist("p", 8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle starts from the current index 5; each track end must land on an index not yet
        // played, and the loop ends when advance returns false, after all 8 indexes.
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(8, played.size());
        int last = playlist.getCurrentIndex();

        // Stepping back and then forward again returns to the last shuffled track, so both moves
        // follow the shuffled order.
        assertTrue(playlist.previous());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void matchingComparesIdsTracksAndCurrentTrack() {
        Playlist one = playlist("p", 2);
        Playlist other = playlist("p", 2);
        // The result of matches turns on the id: the same id "p" matches, while a different id or
        // null does not.
        assertTrue(one.matches(other));
        assertFalse(one.matches(null));
        assertFalse(one.matches(playlist("q", 2)));
        // sameTracks fails on a different track count, and sameAs also fails once the current
        // indexes differ.
        assertTrue(one.sameTracks(other));
        assertFalse(one.sameTracks(playlist("p", 3)));
        assertTrue(one.sameAs(other));
        other.setCurrentIndex(1);
        assertFalse(one.sameAs(other));
        // indexOfItem finds a track by uri and source regardless of its title: the same uri as an
        // ASSET is at index 1, while as a FILE it is not found.
        assertEquals(1, other.indexOfItem(new AudioItem("x", "", "track1.wav", AudioItem.Source.ASSET)));
        assertEquals(-1, other.indexOfItem(new AudioItem("x", "", "track1.wav", AudioItem.Source.FILE)));
    }

    @Test
    public void onlyAnM3uEntryNeedsExpansion() {
        // The files array holds an m3u entry and needs expansion; passing the titles array in its
        // place finds none.
        assertTrue(Playlist.needsExpansion(app, R.array.Audio540250_track_types, R.array.Audio540250_track_files));
        assertFalse(Playlist.needsExpansion(app, R.array.Audio540250_track_types, R.array.Audio540250_track_titles));
    }

    @Test
    public void expansionReplacesM3uFilesWithTheTracksTheyList() throws IOException {
        // An m3u on the file system holding a relative entry and a web address, separated by a
        // blank line.
        File m3u = new File(app.getFilesDir(), "list.m3u");
        try (FileOutputStream out = new FileOutputStream(m3u)) {
            out.write("#EXTM3U\n#EXTINF:10,Local\nlocal.wav\n\nhttp://example.com/web.mp3\n".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.needsExpansion(app, R.array.Audio540250_track_types, R.array.Audio540250_track_files);

        Playlist expanded = new Playlist.PlaylistExpander("id", "name")
                .setTracks(new String[] { "more.m3u", m3u.getPath(), "one.wav" }, new String[] { "More", "Mine", "One" },
                        new String[] { "d1", "d2", "d3" }, new String[] { "asset", "file", "asset" }).build();

        // 5 tracks = 2 from more.m3u + 2 from the file list + one.wav; tracks taken from a list
        // carry that list entry's description, for example d1.
        assertEquals(5, expanded.size());
        assertEquals("Rain", expanded.getItem(0).title);
        assertEquals("river.wav", expanded.getItem(1).uri);
        assertEquals("d1", expanded.getItem(1).description);
        // The relative entry is resolved against the m3u's folder and becomes a FILE track; the
        // web entry becomes a URL track titled by the last part of its path.
        assertEquals(new File(app.getFilesDir(), "local.wav").getPath(), expanded.getItem(2).uri);
        assertEquals(AudioItem.Source.FILE, expanded.getItem(2).source);
        assertEquals("web.mp3", expanded.getItem(3).title);
        assertEquals(AudioItem.Source.URL, expanded.getItem(3).source);
        assertEquals("One", expanded.getItem(4).title);
    }

    @Test
    public void anUnreadableM3uOrACancelGivesNoPlaylist() {
        // A list file that cannot be read gives null rather than a partial playlist.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "name")
                .setTracks(new String[] { "/no/such.m3u" }, new String[] { "" }, new String[] { "" }, new String[] { "file" });
        assertNull(missing.build());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name")
                .setTracks(new String[] { "one.wav" }, new String[] { "" }, new String[] { "" }, new String[] { "asset" });
        // setTracks starts the expander, and a cancel after that makes build return null.
        assertTrue(cancelled.isStarted());
        cancelled.cancel();
        assertNull(cancelled.build());
    }

    @Test
    public void theSavedFileKeepsThePlaylist() throws IOException {
        // Sets the fields the file must keep: an artist on one track only, the folder, the current
        // index and the repeat mode.
        Playlist playlist = playlist("p", 3);
        playlist.getItem(1).artist = "Artist";
        playlist.folder = "songs";
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistFile(playlist).write(app, "saved.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "saved.json");
        Playlist read = file.read(app);

        // sameAs covers the id, tracks and current index, the other fields are checked one by one,
        // and the file's timestamp is its last-modified time.
        assertTrue(read.sameAs(playlist));
        assertEquals("Artist", read.getItem(1).artist);
        assertNull(read.getItem(0).artist);
        assertEquals("songs", read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(app.getFileStreamPath("saved.json").lastModified(), file.timestamp);
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsInvalid() throws IOException {
        // Mode 0 is MODE_PRIVATE; the text is not JSON, so open marks the file invalid and read
        // returns null.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.open(app, "bad.json");

        assertTrue(file.isInvalid());
        assertNull(file.read(app));
    }
}

/*
 * Starts the player screen through Host, which runs the activity, the playlist manager and the
 * services until they settle. Each test checks which playlist the list shows by joining its
 * adapter's titles. A saved file written beforehand, and its age, decide whether the screen loads
 * that file or expands the track arrays again.
 */
package com.miritix.luckydube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The player screen opens with its playlist: loaded when saved and fresh, else expanded and saved. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private final Host host = new Host();

    /**
     * Joins the adapter's titles with commas, for example "Morning,Evening,Rain,River" for the
     * expanded arrays, or returns an empty string for an empty adapter.
     */
    static String rows(Audio540250 activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++)
            titles.append(i > 0 ? "," : "").append(adapter.getItem(i).title);
        return titles.toString();
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThePlaylist() {
        Audio540250 activity = host.start();

        assertEquals("Morning,Evening,Rain,River", rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio540250_PlaylistManager.readStoredStatus(activity));
        assertTrue(activity.getFileStreamPath("Audio540250_playlist.json").exists());
    }

    @Test
    public void aFreshSavedPlaylistIsLoadedInsteadOfExpanded() throws IOException {
        writeSavedPlaylist("Saved song");

        Audio540250 activity = host.start();

        assertEquals("Saved song", rows(activity));
    }

    @Test
    public void aStaleSavedPlaylistIsExpandedAgain() throws IOException {
        File file = writeSavedPlaylist("Old song");
        // Back-dates the file by 25 hours (90,000,000 ms), so the screen treats it as stale and
        // expands the arrays instead.
        file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);

        assertEquals("Morning,Evening,Rain,River", rows(host.start()));
    }

    @Test
    public void refreshExpandsAgainWhileItsProgressShows() throws IOException {
        writeSavedPlaylist("Saved song");
        Audio540250 activity = host.start();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the request is pending and collapses
        // once settle has run the expansion and delivered its broadcasts.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Morning,Evening,Rain,River", rows(activity));
    }

    @Test
    public void theListViewDropsItsAdapterWhenTheScreenGoes() {
        Audio540250 activity = host.start();
        assertTrue(activity.recyclerView instanceof DetachingRecyclerView);

        // Destroying the activity must detach the adapter from the list.
        host.controller.pause().stop().destroy();

        assertNull(activity.recyclerView.getAdapter());
    }

    private File writeSavedPlaylist(String title) throws IOException {
        File file = host.app.getFileStreamPath("Audio540250_playlist.json");
        // One asset track with the given title, written to the file the screen reads at start; the
        // file is new, so it counts as fresh.
        String json = "{\"id\":\"com.miritix.luckydube.Audio540250/Audio540250/playlist_2\",\"name\":\"Audio540250/playlist_2\","
                + "\"tracks\":[{\"title\":\"" + title + "\",\"uri\":\"evening.wav\",\"type\":\"asset\"}]}";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }
}

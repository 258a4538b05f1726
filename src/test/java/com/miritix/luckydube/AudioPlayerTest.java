/*
 * Drives the player screen under Robolectric against the AudioService that Host supplies, through
 * helpers that read views, click rows and buttons, pick options-menu items and read the intent a
 * share starts. Each test opens a screen, acts on it and then checks both the screen's text and
 * visibility and the service's state, position and modes. Clicks and menu picks are always
 * followed by host.settle before anything is asserted. The error, broadcast and playlist-loading
 * tests talk to the service directly, and some of them collect its local broadcasts through
 * listen.
 */
package com.miritix.luckydube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Playback through the screen with AudioService bound: rows, transport, modes and sharing. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Every assertion on playback goes to this one service instance, fetched from the host when
     * the test object is built and before any screen opens.
     */
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);
    /**
     * Reassigned by open and by the shuffle test, so text, shows, row and menu always read the
     * latest screen.
     */
    private Audio540250 activity;

    private Audio540250 open() {
        activity = host.start();
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) {
        // Rows sit one level down, inside the list's first child, so position counts within that
        // group: row(1) is the second track, Evening.
        return ((ViewGroup) activity.recyclerView.getChildAt(0)).getChildAt(position);
    }

    private void tap(View view) {
        view.performClick();
        // Settling after the click lets the screen and the service react before the caller asserts
        // anything.
        host.settle();
    }

    private void menu(int id) {
        // The item must exist in the options menu the shadow recorded for this screen, and it is
        // passed straight to onOptionsItemSelected.
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onOptionsItemSelected(item);
        host.settle();
    }

    private String sharedText() {
        // Each call takes one started intent off the shadow's queue, so consecutive shares each
        // read their own intent.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingARowPlaysThatTrack() {
        open();
        tap(row(1));

        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:15", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertTrue(row(1).isActivated());

        // Three seconds of playback show as "0:03", minutes and then two-digit seconds.
        host.waitFor(3000);
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
    }

    @Test
    public void pauseKeepsThePositionAndPlayResumesThere() {
        open();
        tap(row(0));
        host.waitFor(2000);

        tap(activity.findViewById(R.id.pause));
        int paused = service.getPosition();
        assertTrue(shows(R.id.play));
        host.waitFor(2000);
        // A paused player must not advance: the position read right after the pause still holds
        // two seconds later.
        assertEquals(paused, service.getPosition());

        tap(activity.findViewById(R.id.play));
        assertEquals("Morning", text(R.id.track_title));
        host.waitFor(1000);
        // After one second of playing the position must be 900 to 1499 ms past the paused one,
        // which leaves room for timing slack.
        assertTrue(service.getPosition() >= paused + 900 && service.getPosition() < paused + 1500);
    }

    @Test
    public void stopFromTheMenuEndsPlayback() {
        open();
        tap(row(0));

        menu(R.id.stop);

        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceWhileItPlaysThisPlaylist() {
        open();
        tap(row(1));

        tap(activity.findViewById(R.id.next));
        assertEquals("Rain", text(R.id.track_title));
        tap(activity.findViewById(R.id.prev));
        // From Rain (row 2), two steps back land on Morning (row 0), so the list runs Morning,
        // Evening, Rain.
        tap(activity.findViewById(R.id.prev));
        assertEquals("Morning", text(R.id.track_title));
        assertTrue(row(0).isActivated());
    }

    @Test
    public void nextWhileTheServiceHoldsAnotherPlaylistOnlyMovesTheCurrentRow() {
        open();
        Playlist other = new Playlist("other", "other", new ArrayList<AudioItem>());
        service.setPlaylist(other);

        // The service plays an empty, different playlist, so next only moves the screen's row: the
        // first press selects row 0 and the second selects row 1.
        tap(activity.findViewById(R.id.next));
        tap(activity.findViewById(R.id.next));

        assertTrue(row(1).isActivated());
        assertSame(other, service.getPlaylist());
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
    }

    @Test
    public void draggingTheSeekBarMovesThePlayer() {
        open();
        tap(row(0));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        seekBar.setProgress(12000);
        // The listener is called directly with fromUser true, as a drag reports it; setProgress
        // alone is not taken as the user's move.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();

        assertEquals(12000, service.getPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void theRepeatIndicatorCyclesAndIsSavedForBothPlaylists() {
        open();
        // Row 3's track ends within the later 10.5-second wait, which tests what ALL_TRACKS does
        // at the end of a track.
        tap(row(3));
        View repeat = activity.findViewById(R.id.indicator_repeat);

        // Taps cycle the mode OFF, then ONE_TRACK, then ALL_TRACKS, and the third tap brings it
        // back to OFF, each with its own toast.
        tap(repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.miritix.luckydube.AudioActivity", 0).getString("REPEAT_MODE", null));

        host.waitFor(10500);
        // With ALL_TRACKS set, playback carries on past the end of row 3 to Morning, the first
        // row.
        assertEquals("Morning", text(R.id.track_title));

        tap(repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    }

    @Test
    public void shuffleFromTheMenuIsSavedAndReadByTheNextScreen() {
        open();
        tap(row(0));

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The first screen is torn down completely, so the next screen can only learn the shuffle
        // mode from what was saved.
        host.controller.pause().stop().destroy();

        Audio540250 next = host.start();
        activity = next;
        // onPrepareOptionsMenu is called explicitly so the menu's checked state reflects the mode
        // that was read back.
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void shareNamesWhatPlaysOrElseTheCurrentTrack() {
        open();
        menu(R.id.share);
        // With nothing playing and no current track, the share names the playlist, "Songs".
        assertEquals("Listening to Songs", sharedText());

        // Next without playing makes Morning the current track, and the share then names it.
        tap(activity.findViewById(R.id.next));
        menu(R.id.share);
        assertEquals("Listening to Morning", sharedText());

        tap(row(1));
        menu(R.id.share);
        assertEquals("Listening to Evening", sharedText());
    }

    @Test
    public void theContextMenuSharesTheRowsTrack() {
        open();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(2).createContextMenu(menu);
        assertEquals("Rain", menu.getHeaderTitle().toString());

        for (int i = 0; i < menu.size(); i++) {
            // Only the group-4 item is picked, and the share intent checked below shows that it is
            // the share action.
            if (menu.getItem(i).getGroupId() == 4)
                activity.onContextItemSelected(menu.getItem(i));
        }

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Rain", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackTheDeviceCannotPlayReportsAnError() {
        // The receiver is registered before any playback, so it sees every broadcast from the
        // first one.
        List<Intent> broadcasts = listen(AudioService.BROADCAST_ERROR, AudioService.BROADCAST_STATE_CHANGED);
        service.setPlaylist(new Playlist("other", "other", List.of(new AudioItem("Web", "", "http://127.0.0.1:9/web.mp3", AudioItem.Source.URL))));

        // The track is started through onStartCommand with index 0, without opening any screen.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        host.settle();

        // The error message is read from the last broadcast received, after any state changes.
        assertEquals("Unable to play Web", broadcasts.get(broadcasts.size() - 1).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.PlayState.Stopped, service.getPlayState());
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void stateBroadcastsCarryTheStateAndTheSeekItsPosition() {
        List<Intent> broadcasts = listen(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        open();
        tap(row(0));
        service.seekTo(5000);
        menu(R.id.stop);

        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Each broadcast is reduced to "suffix:detail", where the detail is state/player type,
            // the seek position or the now-playing text, depending on which extra is present.
            seen.add(action.substring(action.lastIndexOf('.') + 1) + ":" + (intent.hasExtra(AudioService.EXTRA_STATE)
                    ? intent.getStringExtra(AudioService.EXTRA_STATE) + "/" + intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, -1)
                    : intent.hasExtra(AudioService.EXTRA_SEEK_POSITION) ? intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)
                    : intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT)));
        }
        // The expected sequence is: preparing, the title, playing, the 5000 ms seek, stopped, and
        // finally empty now-playing text.
        assertEquals(List.of("STATE_CHANGED:Preparing/0", "NOW_PLAYING_TEXT_CHANGED:Morning", "STATE_CHANGED:Playing/0",
                "POSITION_CHANGED:5000", "STATE_CHANGED:Stopped/0", "NOW_PLAYING_TEXT_CHANGED:"), seen);
    }

    @Test
    public void aLoadedVersionOfThePlayingPlaylistKeepsTheCurrentTrack() {
        open();
        tap(row(2));
        Playlist playing = service.getPlaylist();
        List<AudioItem> items = new ArrayList<>();
        items.add(new AudioItem("New", "", "new.wav", AudioItem.Source.ASSET));
        for (int i = 0; i < playing.size(); i++)
            items.add(playing.getItem(i));
        // The loaded list has the same id, with "New" placed before the playing tracks.
        Playlist loaded = new Playlist(playing.id, playing.name, items);

        AudioService.onPlaylistLoaded(loaded);
        host.settle();
        assertSame(loaded, service.getPlaylist());
        // The current index follows the playing track: Rain moves from 2 to 3 because one item was
        // inserted ahead of it.
        assertEquals(3, loaded.getCurrentIndex());

        // An expanded version of the same id with no items must not replace the list that is
        // already loaded.
        AudioService.onPlaylistExpanded(new Playlist(playing.id, playing.name, new ArrayList<AudioItem>()));
        host.settle();
        assertSame(loaded, service.getPlaylist());
    }

    private List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered, and the returned list keeps growing as matching
        // broadcasts arrive.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}

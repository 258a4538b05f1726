/*
 * Start intents reach onStartCommand, which resumes, pauses, stops or moves the playlist and calls
 * playTrack, while bound screens read the getters and call seekTo. playTrack gives each track a
 * fresh MediaPlayer prepared asynchronously: onPrepared starts it, onCompletion advances the
 * playlist and onError ends in fail. setState mirrors state into playlist.playState and broadcasts
 * it. Playlists that managers load or expand reach the static running instance on the main thread
 * and replace the held one in adopt.
 */
package com.miritix.luckydube;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, one track after another by the playlist's shuffle and repeat
 * modes. Screens bind to it for its state and start it with the play, pause, stop, previous and
 * next actions; every change of state is broadcast locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent as the STATE extra, so they must not change. */
    enum PlayState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.miritix.luckydube.audio.action.START";
    static final String ACTION_PLAY = "com.miritix.luckydube.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.miritix.luckydube.audio.action.PAUSE";
    static final String ACTION_STOP = "com.miritix.luckydube.audio.action.STOP";
    static final String ACTION_PREV = "com.miritix.luckydube.audio.action.PREV";
    static final String ACTION_NEXT = "com.miritix.luckydube.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.miritix.luckydube.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.miritix.luckydube.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.miritix.luckydube.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.miritix.luckydube.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.miritix.luckydube.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.miritix.luckydube.extra.ERROR_MESSAGE";

    /**
     * All go out through broadcast(): STATE_CHANGED carries STATE and PLAYER_TYPE,
     * NOW_PLAYING_TEXT_CHANGED the title or an empty text, POSITION_CHANGED the SEEK_POSITION and
     * ERROR the ERROR_MESSAGE.
     */
    static final String BROADCAST_STATE_CHANGED = "com.miritix.luckydube.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.luckydube.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.miritix.luckydube.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.miritix.luckydube.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.miritix.luckydube.broadcast.ERROR";

    /**
     * The running instance, so that the playlist managers can hand it a playlist they loaded or
     * expanded. Only the main thread touches it.
     */
    private static AudioService running;
    /**
     * Lets handOver run adopt on the main thread whatever thread the manager calls from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The track that setPlaylist starts when start playing is set. */
    int playIndex;

    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Playing and Paused are only set while player holds the MediaPlayer that reached them, which
     * getPosition, getDuration, seekTo and resume rely on.
     */
    private PlayState state = PlayState.Stopped;
    /**
     * Read only by setPlaylist, so it must be set, with playIndex, before the playlist arrives.
     */
    private boolean startPlaying;
    /**
     * Taken from the PLAYER_TYPE extra of bind and start intents, keeping the last value when an
     * intent has none, and echoed in every state broadcast.
     */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still names this instance, so a newer instance that set itself in
        // onCreate is not lost.
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // With no TRACK_INDEX the playlist's current index is used, or 0 with no playlist;
                // PLAY with no index on a paused current track resumes it, and a negative index
                // plays track 0.
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                // Play on the paused track resumes it where it stopped.
                if (state == PlayState.Paused && playlist != null && playlist.isCurrentIndex(index) && currentItem != null
                        && currentItem.isSameItem(playlist.getItem(index)))
                    resume();
                else
                    playTrack(index < 0 ? 0 : index);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                // The track changes only when the playlist reports that it moved; playTrack then
                // plays its new current index.
                if (playlist != null && playlist.previous())
                    playTrack(playlist.getCurrentIndex());
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                    playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Hands a playlist that a manager loaded to the running service, when it is a version of the
     * one that the service holds.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /** The same hand-over for a manager's expanded playlist. */
    static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    // Managers call from their worker threads; the service is only touched on the main thread.
    private static void handOver(final Playlist newPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (running != null)
                    running.adopt(newPlaylist);
            }
        });
    }

    /**
     * Takes a new version of the held playlist, keeping the user's modes and the current track.
     * While a track plays that the new version lacks, the old version stays.
     */
    private void adopt(Playlist newPlaylist) {
        // Ignored for null, for the playlist already held, when nothing is held, or when matches
        // says the new one is not a version of the held one.
        if (newPlaylist == null || newPlaylist == playlist || playlist == null || !playlist.matches(newPlaylist))
            return;
        Playlist.checkConsistency();
        // With track "b" playing and a new version lacking "b", index is -1 and the old version
        // stays; were the player stopped, the new version would be taken with index -1.
        int index = currentItem != null ? newPlaylist.indexOfItem(currentItem) : -1;
        if (index == -1 && currentItem != null && state != PlayState.Stopped)
            return;
        newPlaylist.setCurrentIndex(index);
        // Modes and play state come from the held playlist, so the user's choices survive the
        // swap.
        newPlaylist.shuffleMode = playlist.shuffleMode;
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.playState = state;
        playlist = newPlaylist;
    }

    /**
     * playTrack ignores an index outside the playlist, so a stale playIndex plays nothing.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playState = state;
            if (startPlaying)
                playTrack(playIndex);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setStartPlaying(boolean startPlaying) {
        this.startPlaying = startPlaying;
    }

    /**
     * Each track gets a new MediaPlayer; the old one is released first, and callbacks check that
     * they come from the current player.
     */
    private void playTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset names are relative to the playlist's folder: folder "audio" and uri
                // "a.mp3" open "audio/a.mp3"; a null or empty folder opens the uri alone.
                String fileName = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor once setDataSource returns, so it
                    // is closed at once, also when setDataSource throws.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Listeners hear Preparing, the title and the track change before prepareAsync, whose
            // result arrives in onPrepared or onError.
            setState(PlayState.Preparing);
            broadcastNowPlaying(currentItem.title);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void resume() {
        player.start();
        setState(PlayState.Playing);
    }

    private void pause() {
        if (state == PlayState.Playing) {
            player.pause();
            setState(PlayState.Paused);
        }
    }

    /**
     * The playlist keeps its current index, so a later PLAY with no index starts that track again
     * from the beginning.
     */
    private void stop() {
        releasePlayer();
        setState(PlayState.Stopped);
        broadcastNowPlaying("");
    }

    /**
     * Ignored unless a track has started; the broadcast carries the requested position, not one
     * read back from the player.
     */
    void seekTo(int position) {
        if (state == PlayState.Playing || state == PlayState.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            player.start();
            setState(PlayState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player)
            return;
        // Advancing for TRACK_ENDED is left to the playlist; when it returns false, playback stops
        // and the now-playing text is cleared.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player)
            fail();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail() {
        // The title is read first; currentItem stays set, but hasCurrentTrack turns false with the
        // Stopped state.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlayState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayState newState) {
        state = newState;
        if (playlist != null)
            playlist.playState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** The play position in milliseconds, or -1 while no track is loaded. */
    int getPosition() {
        // A track still Preparing reports -1 until onPrepared moves the state to Playing.
        return state == PlayState.Playing || state == PlayState.Paused ? player.getCurrentPosition() : -1;
    }

    /** The current track's length in milliseconds, or -1 while it is unknown. */
    int getDuration() {
        return state == PlayState.Playing || state == PlayState.Paused ? player.getDuration() : -1;
    }

    PlayState getPlayState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayState.Playing;
    }

    boolean isPaused() {
        return state == PlayState.Paused;
    }

    /** True while no track is under way yet: one is being prepared, or none is loaded. */
    boolean isLoading() {
        // Stopped counts as loading too, so this is true before the first track and after a stop
        // or failure.
        return state == PlayState.Preparing || state == PlayState.Stopped;
    }

    /**
     * Only a STREAM source counts, and only while it plays, not while paused or preparing.
     */
    boolean isStreaming() {
        return state == PlayState.Playing && currentItem != null && currentItem.source.isStream();
    }

    /**
     * True while Preparing, Playing or Paused with an item; after stop or fail currentItem remains
     * but this is false.
     */
    boolean hasCurrentTrack() {
        return currentItem != null && state != PlayState.Stopped;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the modes read as SEQUENTIAL and OFF, and setRepeatMode changes
        // nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}

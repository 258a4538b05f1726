package com.miritix.luckydube;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs one command at a time on a worker thread and reports each outcome through local broadcasts.
 * The status is mirrored into shared preferences so other components can poll it with the static
 * helpers.
 */
public class Audio540211_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME_PREFIX_ACTION =
            "com.miritix.luckydube.Audio540211.PlaylistManager";
    private static final String ACTION_PREFIX_ACTION = PACKAGE_NAME_PREFIX_ACTION + ".";
    private static final String BROADCAST_PREFIX_ACTION = PACKAGE_NAME_PREFIX_ACTION +
            ".broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX_ACTION + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX_ACTION + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX_ACTION + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX_ACTION + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX_ACTION + "ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX_ACTION + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX_ACTION + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX_ACTION + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX_ACTION + "action.CANCEL";
    private static final String EXTRA_PREFIX_PLAYLIST_MANAGER =
            "com.miritix.luckydube.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX_PLAYLIST_MANAGER + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX_PLAYLIST_MANAGER + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX_PLAYLIST_MANAGER + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX_PLAYLIST_MANAGER + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX_PLAYLIST_MANAGER + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX_PLAYLIST_MANAGER + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX_PLAYLIST_MANAGER + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX_PLAYLIST_MANAGER + "SAVE_AFTER_EXPANDING";
    /**
     * Uses the same string as the action prefix, so the preferences file name changes whenever
     * that prefix is renamed.
     */
    private static final String PREFS_FILENAME = PACKAGE_NAME_PREFIX_ACTION;
    private static final String PREFS_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads these on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Static so it outlives this service instance, which IntentService stops once its queue is
     * empty. Loading and expanding replace it; saving reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by ACTION_CANCEL and never reset, so every later command in this
     * service instance also sees it as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Reads the playlist status from the shared preferences, or returns PlaylistStatus.UNKNOWN
     * if it cannot be read
     *
     * @param contextWrapper A wrapper for Context
     * @return The playlist status read from the shared preferences, or PlaylistStatus.UNKNOWN
     * if it cannot be read
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name is not a current
        // PlaylistStatus constant, so renaming a constant can break this for values that are
        // already stored.
        if (settings != null && settings.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Creates a new instance of PlaylistManager.
     */
    public Audio540211_PlaylistManager() {
        super("Audio540211_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX_ACTION;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the loaded playlist
     *
     * @return The loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Expands the currently loaded playlist, then sees if the expanded playlist should be saved,
     * and if so saves it. A broadcast indicating the operations that were performed is also sent.
     *
     * @param intent               the intent that was passed in to startService()
     * @param foundCurrentPlaylist the currently loaded playlist
     */
    private void expandPlaylist(Intent intent, Playlist foundCurrentPlaylist) {
        Playlist expandedPlaylist = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int trackTypesResId = 0;
        String saveExpandedPlaylistFilename = null;
        boolean saveAfterExpanding = false;
        Resources resources = null;
        String currentPlaylistId = foundCurrentPlaylist.id;

        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        saveExpandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Saving needs both the flag and a filename other than "". A null filename still passes
        // this test, and savePlaylist then rejects it with ERROR_SAVING.
        saveAfterExpanding = !"".equals(saveExpandedPlaylistFilename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // The cancel check comes before any resource lookup, so a cancel that arrives early skips
        // the array reads entirely.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, foundCurrentPlaylist.id);
            return;
        } else if (foundCurrentPlaylist != null && (resources = getResources()) != null) {
            playlistBuilder = new Playlist.PlaylistExpander(foundCurrentPlaylist.id,
                    foundCurrentPlaylist.name);
            if (playlistBuilder != null) {
                // A resource ID left at the default 0 makes getStringArray throw
                // Resources.NotFoundException, so the caller must supply all four IDs.
                String files[] = resources.getStringArray(filesResId);
                String titles[] = resources.getStringArray(titlesResId);
                String descriptions[] = resources.getStringArray(descriptionsResId);
                String trackTypes[] = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander builder = playlistBuilder;
                builder.description = foundCurrentPlaylist.description;
                builder.format = foundCurrentPlaylist.format;
                builder.source = foundCurrentPlaylist.source;
                builder.language = foundCurrentPlaylist.language;
                expandedPlaylist = builder
                        .setTracks(files, titles, descriptions, trackTypes)
                        .build();
            }
        }

        // A builder cancelled from the main thread during build is reported as
        // CANCELLED_EXPANDING, even if build still returned a playlist.
        if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the static current playlist before listeners
                    // are told, so a receiver that calls getCurrentPlaylist sees the expanded one.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving happens after the EXPANDED broadcast, so listeners receive EXPANDED first
                // and then either SAVED or ERROR.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveExpandedPlaylistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
        }
    }

    /**
     * Creates and sends an intent for broadcast to listeners.
     *
     * @param filename   the name of the playlist file
     * @param playlistId the ID of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of failure apart by this status name, because every failure
        // shares the single ERROR action.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistIntent = new Intent(ACTION_LOAD, null, context,
                Audio540211_PlaylistManager.class);

        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
        // file whatever its age.
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return playlistIntent;
    }

    /**
     * Initialises the broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Sets the processing state to cancelled on destruction.
     */
    @Override
    public void onDestroy() {
        // A file being saved is left alone on destruction, so a write in progress is not flagged
        // as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isStarted() ||
                    playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Processes a command (LOAD, EXPAND, SAVE, CANCEL) sent to the intent service via an intent passed
     * to onStartCommand.
     *
     * @param intent the playlist intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Checked before loading, so a missing or empty name gives ERROR_LOADING and not
                // NOT_FOUND.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // When no max age is given, the default is 86400 s × 1000 = 86,400,000 ms, which
                // is one day.
                final long SECONDS_PER_DAY = 24 * 60 * 60;              // seconds per day
                final long DEFAULT_EXPIRY_MILLISECS =
                        SECONDS_PER_DAY * DateUtils.SECOND_IN_MILLIS;  // 1 day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_EXPIRY_MILLISECS);

                Playlist foundPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked before the result, so a playlist that loaded just as
                // cancel arrived is thrown away and never becomes the current playlist.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (foundPlaylist != null) {

                    if (foundPlaylist != null) {

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = foundPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, foundPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                    }
                } else {

                    // NOT_LOADED covers STALE, NOT_FOUND and ERROR_LOADING. The EXTRA_STATUS value
                    // tells which one happened.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist foundCurrentPlaylist = currentPlaylist;
                if (foundCurrentPlaylist != null) {
                    expandPlaylist(intent, foundCurrentPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save uses whatever playlist is current at the time, and savePlaylist reports
                // an error if none has been loaded.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //  A separate ACTION_CANCEL intent is delivered in parallel to the running
                //  intent. The cancelled variable will be set to true in onStartCommand.
            }
        }
    }

    /**
     * If the command is ACTION_CANCEL, then cancel expanding/loading/saving if that operation is
     * running.
     *
     * @param intent  the playlist intent
     * @param flags   processing flags
     * @param startId the playlist manager start ID
     * @return the result from calling the superclass method
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread while a command may still be running on the
            // worker, so cancel has to act here and cannot wait in the queue. stopSelf then brings
            // onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from a file whose name is given by the filePath argument if the
     * file exists and is under maxAgeMillisecs in age, returning null if an error occurred.
     *
     * @param filePath        the file path and name
     * @param maxAgeMillisecs the maximum acceptable file age
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.open(this, filePath);
                if (!playlistFile.isCancelled()) {
                    if (!playlistFile.isInvalid()) {
                        // The age is measured from the time taken before open, so the time spent
                        // opening the file does not count toward it.
                        long estimatedAgeMillisecs = now - playlistFile.timestamp;
                        // A negative age means the file timestamp is in the future, and that is
                        // also treated as stale. For example, with a one-day limit, a file 25
                        // hours old is stale.
                        if ((maxAgeMillisecs > 0) &&
                                ((estimatedAgeMillisecs < 0) ||
                                        (estimatedAgeMillisecs > maxAgeMillisecs))) {
                            // The cached playlist is too old
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            loadedPlaylist = playlistFile.read(this);
                            setStatus(PlaylistStatus.FRESH);
                            // FRESH is set only after readPlaylist returns, so a read that throws
                            // IOException ends in ERROR_LOADING.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Saves the currently loaded playlist to a file whose name is given by the filename argument and
     * creates a corresponding action to send as a broadcast
     *
     * @param foundPlaylist the playlist to save
     * @param filename      the file path and name
     */
    private void savePlaylist(Playlist foundPlaylist, String filename) {
        if (foundPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set again here because expandPlaylist also calls this method, and onDestroy
        // relies on the status being SAVING.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(foundPlaylist);
        if (playlistFile != null) {
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the current status and writes it to the shared preferences
     *
     * @param newStatus the new status to set
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREFS_STATUS, newStatus);
    }

    /**
     * @param key The preference key
     * @param val The new status
     */
    private void saveStatusPref(String key, PlaylistStatus val) {
        SharedPreferences settings =
                getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast that the playlist was saved.
     *
     * @param filename The filename of the saved playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns true if the playlist manager status indicates it is currently expanding
     *
     * @param contextWrapper A wrapper for Context
     * @return true if the playlist manager status indicates it is currently expanding
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager status indicates it is currently loading
     *
     * @param contextWrapper A wrapper for Context
     * @return true if the playlist manager status indicates it is currently loading
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // The status is persisted, so a process that dies mid-operation leaves LOADING or
        // EXPANDING stored until the next command sets a new status.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager status indicates it is currently saving
     *
     * @param contextWrapper A wrapper for Context
     * @return true if the playlist manager status indicates it is currently saving
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}

/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, reports
 * each outcome as a local broadcast, and persists a status value to shared preferences so other
 * components can poll progress through the static helpers. Load opens a file through
 * Playlist.PlaylistFile, rejects it if too old, and stores the result in a static field shared
 * across service instances. Expand rebuilds that stored playlist from four string-array resources
 * through Playlist.PlaylistExpander and can then save it. Save writes the stored playlist to a
 * file. Cancel is acted on in onStartCommand on the main thread, which marks the volatile loader
 * and expander so in-flight work stops.
 */
package com.miritix.luckydube;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540250_PlaylistManager extends IntentService {
	/**
	 * Four request actions dispatched by onHandleIntent; the cancel action is also intercepted
	 * earlier, in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.miritix.luckydube.Audio540250.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.miritix.luckydube.Audio540250.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.miritix.luckydube.Audio540250.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.miritix.luckydube.Audio540250.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.miritix.luckydube.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.miritix.luckydube.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.miritix.luckydube.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.luckydube.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.luckydube.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.luckydube.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.luckydube.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.miritix.luckydube.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries status.name() in error and not-loaded broadcasts, so receivers can tell outcomes
	 * such as STALE from NOT_FOUND.
	 */
	static final String EXTRA_STATUS = "com.miritix.luckydube.PlaylistManager.extra.STATUS";
	
	static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.ERROR";
	
    /**
     * Static so it outlives one service instance: an IntentService stops after its queue empties,
     * and the next request runs in a new instance that still sees this playlist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while the
     * worker thread uses them; the loader field is reused for both reading and writing.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand requests handled by
     * this same instance also end as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the value setStatus last persisted; broadcastError and the not-loaded broadcast
     * report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private static final String ACTION_PREFIX = "com.miritix.luckydube.Audio540250.PlaylistManager.";
    
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent has no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hrs in msecs
	
	private static final String SHARED_PREFERENCES_NAME = "com.miritix.luckydube.Audio540250.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

    /**
     * Creates an intent that starts this service to load the given playlist file,
     * accepting it regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns the staleness test off, since loadPlaylist only compares ages when the limit
        // is above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	public Audio540250_PlaylistManager() {
		super("Audio540250_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Local broadcasts stay inside the app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handle action Expand in the provided background thread.
	 */
	private void handleActionExpand(Intent intent) {
		// Persisted first so isExpanding and the related checks report true while the work runs.
		setStatus(PlaylistStatus.EXPANDING);

		// expand the currently loaded playlist
		Playlist playlist = loadedPlaylist;
		String playlistId = null;
		String filename = null;
		boolean saveAfterExpanding = false;
		if (playlist != null) {
			playlistId = playlist.id;
			
		    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    
		    filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A null filename passes this test too; savePlaylist then rejects it and broadcasts
		    // ERROR_SAVING after the expanded broadcast.
		    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
		    	saveAfterExpanding = true;
		    }
			
			// A cancel that arrived before expansion starts ends the request at once, with the
			// playlist id in the error broadcast.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				// copy the Files, Titles, Descriptions & TrackTypes
				//  and convert to the playlist.
				Resources res = getResources();
		        if (res != null) {
					// Kept in the field rather than a local so onStartCommand and onDestroy can
					// cancel it while setTracks or build runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
				    	String[] files = res.getStringArray(filesResID);
				    	String[] titles = res.getStringArray(titlesResID);
				    	String[] descriptions = res.getStringArray(descriptionsResID);
				    	String[] trackTypes = res.getStringArray(trackTypesResID);
				    	
						// Ensure the expander's playlist properties
						//  exactly match loadedPlaylist's playlist properties.
						expander.description = playlist.description;
						expander.format = playlist.format;
						expander.source = playlist.source;
						expander.language = playlist.language;
				    	
						// The arrays go in a fixed order: files, titles, descriptions, track
						// types.
						playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
		        } else {
		        	playlist = null;
		        }
			}

	    	// Checked before the result, so a cancel that lands during build wins even when build
	    	// returned a playlist.
	    	if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
	    	} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
                // Hand the playlist over to the audio service.
                AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistId = playlist.id;
					// The expanded playlist replaces the loaded one, so a later save action writes
					// the expanded version.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				if (saveAfterExpanding) {
					// Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING,
					// each with its own broadcast.
					savePlaylist(playlist, filename);
				}
	    	} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
	    	}
		} else {
			// Nothing loaded means nothing to expand; the error carries neither filename nor id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	/**
	 * Handle action Load in the provided background thread.
	 */
	private void handleActionLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	    if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
	    } else {
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of three cancel signals wins over a playlist that was read; the expander test
			// also catches an expander left cancelled by an earlier expand request in this
			// instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the stored playlist; failures keep the
					// previous one.
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    broadcaster.sendBroadcast(broadcastIntent);				
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds whatever loadPlaylist left, such as STALE, NOT_FOUND, ERROR_LOADING, or
				// still LOADING when the opened file was judged invalid.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field before open so a cancel can reach it during file I/O.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
		    	// Taken before open, so the time spent opening does not count toward the file's
		    	// age.
		    	long currentTimeMillis = System.currentTimeMillis();
		    	loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isInvalid()) {
					long ageMillisecs = (currentTimeMillis - loader.timestamp);
					// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
					// STALE and no playlist is returned; a timestamp in the future gives a
					// negative age and is stale too.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
	                    // Hand the playlist over to the audio service.
	                    AudioService.onPlaylistLoaded(playlist);
					}
			    }
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to yield
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Handle action Save in the provided background thread.
	 */
	private void handleActionSave(Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		
	    String filename = intent.getStringExtra(EXTRA_FILENAME);

	    // Writes whatever load or expand last stored; with nothing stored the result is
	    // ERROR_SAVING.
	    savePlaylist(loadedPlaylist, filename);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Set again here because the expand path reaches this method without going through
			// handleActionSave.
			setStatus(PlaylistStatus.SAVING);
			
			// A fresh PlaylistFile wrapping the playlist; onDestroy leaves it running while status
			// is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
			    	loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Handle action Cancel in the provided background thread.
	 * The cancellation itself is done in onStartCommand().
	 */
	private void handleActionCancel(Intent intent) {
	}

	/**
	 * commit writes synchronously, so the new status is on disk before the caller's next step and
	 * readers in other components see it.
	 */
	private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
            	editor.putString(key, value.name());
            	editor.commit();
            }
        }
	}
	
	/**
	 * Works without a service instance; with no stored key the result is UNKNOWN, and stored
	 * values come only from enum names written by setStatus.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Every status change goes through here, keeping the field and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		storeStatus(PREF_STATUS, value);
	}
	
	private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);				
	}
	
	/**
	 * Filename and id are added only when known, so receivers can test for their presence.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcaster.sendBroadcast(broadcastIntent);				
	}
	
	// The playlist most recently loaded or expanded by this service.
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other components replace the playlist that save and expand act on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers need no running
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// A write in progress during SAVING is left to finish; any other read or write is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleActionLoad(intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleActionSave(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleActionExpand(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // Reached after onStartCommand has already done the cancelling, so nothing is left
                // to do.
                handleActionCancel(intent);
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistFile.State.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
            }
		}
		// The superclass queues the intent, so cancel intents also reach onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns the action prefix to be used for all intents used by this class.
     *
     * @see #ACTION_LOAD
	 * @see #ACTION_EXPAND
	 * @see #ACTION_SAVE
	 * @see #ACTION_CANCEL
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_PLAYLIST_NOT_LOADED
     * @see #BROADCAST_PLAYLIST_EXPANDED
     * @see #BROADCAST_PLAYLIST_SAVED
     * @see #BROADCAST_ERROR
     */
    public static String getActionPrefix() {
        // The shared prefix of the action and broadcast strings listed above.
        return ACTION_PREFIX;
    }
    
}

/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a playlist file with an
 * optional age limit, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. The current playlist lives in a
 * static field, so LOAD (or setSharedPlaylist) must come before EXPAND or SAVE. Each status change
 * is stored both in a volatile field and in shared preferences, where the static helpers read it,
 * and outcomes are reported by local broadcast. CANCEL is handled on the main thread, setting
 * flags that the worker checks.
 */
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

public class Audio540232_PlaylistManager extends IntentService {
	/**
	 * Common prefix for action and broadcast names; the extras use their own fixed key prefix
	 * instead.
	 */
	public static String getPrefix() {
			return "com.miritix.luckydube.Audio540232.PlaylistManager.";
		}

		private LocalBroadcastManager broadcastManager;
		/**
		 * Last status set by setStatus; broadcastError reads it, so the status must be set before
		 * each error broadcast.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

		/**
		 * Playlist handed between jobs and to callers: LOAD and EXPAND set it, EXPAND and SAVE
		 * read it.
		 */
		private static Playlist sharedPlaylist;

		/**
		 * Volatile because the main thread may mark these cancelled while the worker is using
		 * them.
		 */
		private volatile Playlist.PlaylistFile playlistFile;
		private volatile Playlist.PlaylistExpander playlistExpander;

		/**
		 * Set only by CANCEL and never cleared for this service instance.
		 */
		private volatile boolean cancelled;

		static Intent createLoadIntent(Context context, String playlistFile) {
			Intent result = new Intent(getPrefix() + "action.LOAD", null,
									   context, Audio540232_PlaylistManager.class);
			result.putExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME", playlistFile);
			// A maximum age of 0 turns off the age check in loadPlaylist, so this intent loads the
			// file however old it is.
			result.putExtra("com.miritix.luckydube.PlaylistManager.extra.MAX_AGE_MILLISECS",
							0L);
			return result;
		}

		/**
		 * Constructor
		 */
		public Audio540232_PlaylistManager() {
			super("Audio540232_PlaylistManager");
		}

		@Override
		public void onCreate() {
			super.onCreate();

			this.broadcastManager = LocalBroadcastManager.getInstance(this);
		}

		@Override
		public void onDestroy() {
			// A file being saved is left to finish; only a read or write outside SAVING is marked
			// cancelled.
			if ((status != PlaylistStatus.SAVING)
				&& (playlistFile != null)
				&& (playlistFile.isReading() || playlistFile.isWriting()))
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

			if ((playlistExpander != null)
				&& (playlistExpander.isStarted() || playlistExpander.isRunning()))
				playlistExpander.cancel();

			super.onDestroy();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Runs on the main thread before the intent is queued, so CANCEL takes effect at once
			// instead of waiting behind the job the worker is running.
			if (intent != null) {
				String action = intent.getAction();
				if ((getPrefix() + "action.CANCEL")
					.equals(action)) {
					cancelled = true;
					if (playlistFile != null)
						playlistFile.state =
							Playlist.PlaylistFile.State.CANCELLED;
					if (playlistExpander != null)
						playlistExpander.cancel();
					this.stopSelf();
				}
			}
			// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
			// nothing.
			return super.onStartCommand(intent, flags, startId);
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if ((getPrefix() + "action.LOAD").equals(action)) {
					this.setStatus(PlaylistStatus.LOADING);
					final String fileName =
						intent.getStringExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME");
					// Without this extra the limit is one day (86,400,000 ms); createLoadIntent
					// always sends 0.
					final long maxAgeMillisecs =
						intent.getLongExtra("com.miritix.luckydube.PlaylistManager.extra.MAX_AGE_MILLISECS",
											DateUtils.DAY_IN_MILLIS);
					if ((fileName == null) || "".equals(fileName)) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(fileName, null);
					} else {
						Playlist loadedPlaylist =
							loadPlaylist(fileName, maxAgeMillisecs);
						// Cancellation is checked before the result, so a cancelled load reports
						// CANCELLED_LOADING even if a playlist came back.
						if (cancelled
							|| ((playlistFile != null)
								&& playlistFile.isCancelled())
							|| ((playlistExpander != null)
								&& playlistExpander.isCancelled())) {
							this.setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(fileName, null);
						} else if (loadedPlaylist != null){
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
									.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver calling
								// getSharedPlaylist gets the new playlist.
								sharedPlaylist = loadedPlaylist;
								broadcastIntent
									.putExtra(
											  "com.miritix.luckydube.PlaylistManager.extra.FILENAME",
											  fileName);
								broadcastIntent
									.putExtra(
											  "com.miritix.luckydube.PlaylistManager.extra.PLAYLIST_ID",
											  loadedPlaylist.id);
									broadcastManager.sendBroadcast(broadcastIntent);
								}
						} else {
							// A null result without cancellation sends the status left by
							// loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
							// the file was invalid.
							Intent broadcastIntent = new Intent();
							broadcastIntent
								.setAction(getPrefix()
										   + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent
								.putExtra("com.miritix.luckydube.PlaylistManager.extra.STATUS",
										  status.name());
							broadcastIntent
								.putExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME",
										  fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else if ((getPrefix() + "action.EXPAND").equals(action)) {
					this.setStatus(PlaylistStatus.EXPANDING);
					boolean saveAfterExpanding = false;
					// Read once into a local, so the rest of this job works on one playlist even
					// if the static field changes.
					final Playlist inputPlaylist =
						sharedPlaylist;
					if (inputPlaylist != null) {
						final String playlistId =
							inputPlaylist.id;
						final int filesResId =
							intent.getIntExtra("com.miritix.luckydube.PlaylistManager.extra.FILES_RES_ID",
											   0);
						final int titlesResId =
							intent.getIntExtra("com.miritix.luckydube.PlaylistManager.extra.TITLES_RES_ID",
											   0);
						final int descriptionsResId =
							intent.getIntExtra("com.miritix.luckydube.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
											   0);
						final int trackTypesResId =
							intent.getIntExtra("com.miritix.luckydube.PlaylistManager.extra.TRACK_TYPES_RES_ID",
											   0);
						final String outputFileName =
							intent.getStringExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME");
						final Playlist outputPlaylist;
						// An empty output name turns saving off; a null name still follows the
						// extra and then fails in savePlaylist with ERROR_SAVING.
						if ("".equals(outputFileName))
							saveAfterExpanding = false;
						else
							saveAfterExpanding =
								intent.getBooleanExtra("com.miritix.luckydube.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
													   false);
						// Only a CANCEL seen before the expander is built is caught here; later
						// ones surface through playlistExpander.isCancelled below.
						if (cancelled) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, inputPlaylist.id);
							return;
						} else if (inputPlaylist == null) {
							outputPlaylist = null;
						}
						else {
							final Resources resources = this.getResources();
							if (resources == null)
								outputPlaylist =
									null;
							else{
								playlistExpander =
									new Playlist.PlaylistExpander(inputPlaylist
														 .id,
														 inputPlaylist
														 .name);
								if (playlistExpander == null)
									outputPlaylist =
										null;
								else{
									final String[] fileNames =
										resources.getStringArray(filesResId);
									final String[] titles =
										resources.getStringArray(titlesResId);
									final String[] descriptions =
										resources
										.getStringArray(descriptionsResId);
									final String[] trackTypes =
										resources
										.getStringArray(trackTypesResId);
									// Metadata is copied from the input playlist, while the tracks
									// come from the four resource arrays.
									playlistExpander.description = inputPlaylist.description;
									playlistExpander.format = inputPlaylist.format;
									playlistExpander.source = inputPlaylist.source;
									playlistExpander.language = inputPlaylist.language;
									outputPlaylist =
										playlistExpander.
										setTracks(fileNames,
													 titles,
													 descriptions,
													 trackTypes)
										.build();
								}
							}
						}
						// Checked after build so that a cancel during expansion discards the
						// result without broadcasting or saving.
						if (playlistExpander != null)
							if (playlistExpander.isCancelled()) {
								this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								broadcastError(null, playlistId);
								return;
							}

						if (outputPlaylist != null){
							this.setStatus(PlaylistStatus.EXPANDED);
							// The audio service is told before the broadcast and before any save.
							AudioService.onPlaylistExpanded(outputPlaylist);
							if (outputPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
									.setAction(getPrefix()
											   + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = outputPlaylist;
								broadcastIntent.putExtra("com.miritix.luckydube.PlaylistManager.extra.PLAYLIST_ID",
														 outputPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding)
								savePlaylist(outputPlaylist, outputFileName);
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, null);
					}

				} else if ((getPrefix() + "action.SAVE")
						   .equals(action)) {
					// Saves whatever playlist is currently shared; a null one makes savePlaylist
					// report ERROR_SAVING.
					this.setStatus(PlaylistStatus.SAVING);
					savePlaylist
						(sharedPlaylist,
						 intent.getStringExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME"));
				} else if ((getPrefix() + "action.CANCEL")
						   .equals(action)) {
					// cancellation is handled in onStartCommand
				}
			}
		}

		private Playlist loadPlaylist(String sourceName,
									  long maxAgeMilliseconds) {
			Playlist result = null;
			// Kept in the field so CANCEL and onDestroy can mark it cancelled in the middle of a
			// read.
			playlistFile = new Playlist.PlaylistFile();
			if (playlistFile == null)
				result = null;
			else
				try {
					long nowMilliseconds = System.currentTimeMillis();
					playlistFile.open(this, sourceName);
					// A cancelled or invalid file gives null with the status still LOADING.
					if (!playlistFile.isCancelled() && !playlistFile.isInvalid()){
						// Example: with the one-day default and a file timestamp two days old, age
						// is 172,800,000 > 86,400,000, so the status is STALE and the result is
						// null; a timestamp later than now is also STALE.
						if (maxAgeMilliseconds > 0) {
							long ageMilliseconds =
								nowMilliseconds - playlistFile.timestamp;
							if (ageMilliseconds < 0) {
								this.setStatus(PlaylistStatus.STALE);
								result = null;
							} else if (ageMilliseconds > maxAgeMilliseconds) {
								this.setStatus(PlaylistStatus.STALE);
								result = null;
							}
							else {
								result = playlistFile.read(this);
								this.setStatus(PlaylistStatus.FRESH);
								AudioService.onPlaylistLoaded(result);
						}
					} else {
						result = playlistFile.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
					
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return result;
		}

		private void savePlaylist(Playlist playlist, String outFileName){
			// Rejects a null playlist or a null or empty name with ERROR_SAVING before touching
			// any file.
			if ((playlist == null) || (outFileName == null)
				|| "".equals(outFileName)) {
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(outFileName, null);
			} else {
				this.setStatus(PlaylistStatus.SAVING);
				// Replaces any playlistFile left from loading, so later cancellation targets this
				// write.
				playlistFile = new Playlist.PlaylistFile(playlist);
				if (playlistFile == null)
					return;

				try {
					playlistFile.write(this, outFileName);
					this.setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(outFileName);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outFileName, null);
				}
			}
		}

		private void broadcastPlaylistSaved(String filename) {
			Intent intent = new Intent();
			intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}

		/**
		 * Either argument may be null and is then left out; the status comes from the field, not
		 * from a parameter.
		 */
		private void broadcastError(String filename,
									String playlistId) {
			Intent intent = new Intent();
			intent.setAction(getPrefix() + "broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.STATUS", status.name());
			if (filename != null)
				intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME", filename);
			if (playlistId != null)
				intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.PLAYLIST_ID",
								playlistId);
			broadcastManager.sendBroadcast(intent);
		}
		


		/**
		 * Returns the status last stored by setStatus, or UNKNOWN when none has been stored.
		 */
		static PlaylistStatus readStatus(ContextWrapper context) {
			PlaylistStatus result = PlaylistStatus.UNKNOWN;
			String prefsName = "com.miritix.luckydube.Audio540232.PlaylistManager";
			SharedPreferences prefs =
				context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			if (prefs != null)
				if (prefs.contains("STATUS"))
					result = PlaylistStatus
						.valueOf(prefs
								 .
								 getString("STATUS",
										   PlaylistStatus.UNKNOWN
										   .name()));
			return result;
		}

		static boolean isExpanding(ContextWrapper context) {
			return PlaylistStatus.EXPANDING == readStatus(context);
		}

		static boolean isLoadingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
		}

		static boolean isSavingOrExpanding(ContextWrapper context) {
			PlaylistStatus status = readStatus(context);
			return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
		}

		private void putStatusPref(String pref, PlaylistStatus status){
				String prefsName = "com.miritix.luckydube.Audio540232.PlaylistManager";
				SharedPreferences prefs =
					this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
				if (prefs != null) {
					SharedPreferences.Editor edit = prefs.edit();
					if (edit != null) {
						edit.putString(pref, status.name());
						// commit writes synchronously, so the stored status is current before the
						// broadcast that follows.
						edit.commit();
					}
				}
			}

		/**
		 * All status changes go through here, so the field and the stored copy match.
		 */
		private void setStatus(PlaylistStatus status){
			this.status = status;
			putStatusPref("STATUS", status);
		}

		/**
		 * Gives other components the playlist left by the last LOAD or EXPAND; setSharedPlaylist
		 * lets them supply one for EXPAND or SAVE.
		 */
		static Playlist getSharedPlaylist(){
				return sharedPlaylist;
		}

		static void setSharedPlaylist(Playlist playlist){
				sharedPlaylist = playlist;
		}

}

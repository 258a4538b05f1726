/*
 * Runs a music screen that lists one playlist's tracks, drives playback through a bound
 * AudioService and mirrors that service's state from local broadcasts. The playlist comes either
 * straight from resource arrays or from the Audio540250_PlaylistManager service, which loads,
 * expands and saves it and replies by broadcast. onStart binds the audio service and registers
 * three receivers, and onStop unbinds and unregisters them, so the UI is only updated between the
 * two. Each track's context menu can set the track as a ringtone, notification or alarm sound,
 * share it, show track info, or drive caching through AudioCacheService. Shuffle and repeat
 * choices are stored in shared preferences and pushed to both the local and the service playlist.
 */
package com.miritix.luckydube;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for its own player buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistAdapter.
 */
public class Audio540250 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static and shared by all instances; isParentReachable uses it to test whether the current
     * theme matches "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean enabled = true;

    /**
     * -1 means no color chosen yet; onCreate replaces it with TrackLabels.defaultColor, and the
     * share actions pass it to TrackLabels.defaultLabel when a track gives no label text.
     */
    int themeColor = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * onStop cancels this task and drops the reference, so a sync never outlives a visible
     * session.
     */
    private Audio540250.AudioCacheSyncTask cacheSyncTask;
    /**
     * Set by cacheConnection when the cache service binds; while it is null, the cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The playlist shown in the list. Load and expand broadcasts replace it, and
     * onServiceConnected may swap it for the instance the service returns when the two match.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Only cleared, when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheTask;
    /**
     * The running track-info lookup. onDestroy and a cancelled progress dialog cancel it, and
     * clearTrackInfoLookup drops it when a result arrives.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Action code for a sound request that is waiting on a permission step: 1 ringtone, 2
     * notification, 3 alarm, -1 none. It doubles as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position that goes with pendingRequestCode; both are reset to -1 together after every
     * grant, denial, cancel or direct success.
     */
    private int pendingTrackIndex = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * refreshPlaylistAdapter or onServiceConnected runs with a service plays it and resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playback from track 0 when no specific track was asked for; onCreate clears it, and
     * it is consumed the same way as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls and texts; applyThemeColors overwrites it, and onCreate always
     * calls that method.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it to a contrast
     * color of primaryColor, or to primaryColor itself when no toolbar theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Background color of the music controls, taken from the toolbar swatch when one is reported.
     */
    private int swatchColor;
    /**
     * True once playbackConnection has connected, false after a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True as soon as bindService has been called, before any connection arrives; onStart and
     * playTrack check it so the same activity does not bind twice while a bind is still pending.
     */
    private boolean bindRequested = false;


    /**
     * These flags gate the context-menu entries and the share action; the ringtone entry also
     * needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinker tick; when it is false the next tick hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on its main thread; track-info work posts through it so dialog
     * calls run on that thread even when a lookup listener fires elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The refresh menu item, held only while needRefreshAction is true; showRefreshIcon and
     * hideRefreshIcon expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh indicator should run but the menu did not exist yet;
     * onCreateOptionsMenu acts on it, and it is saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist needs expansion and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource tracks need expansion by the playlist manager; it decides whether
     * onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands out a retained instance for recreation and cleared in every
     * onPause.
     */
    private boolean pausedForRetain;

    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it, and instance state preserves it.
     */
    boolean showingTrackInfo;
    /**
     * The view inflated for dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. Dialog 3 starts the lookup from it and removes itself
     * when it is null.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri for which a stream metadata lookup is skipped; hasNewHtml compares against it, and it is
     * saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTime, so a tick can come before it
            // exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing once onDestroy has dropped the service, which also ends the repeating
            // posts.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the text shows 0:00 instead of a
                    // formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself only while the service reports playing, so pausing or
                    // stopping ends the loop; updatePlayerUi starts it again when playback
                    // resumes.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio540250.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio540250_activity_title);
    }

    /**
     * The parent screen counts as reachable only under the "material" theme.
     */
    @Override
    protected boolean isParentReachable() { return themeChecker.matches(this, "material"); }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a resource array instead of code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Applies the mode to both the local and the service playlist, repaints the indicator, stores
     * the mode and optionally shows a toast. Choosing SHUFFLE shuffles the local playlist at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when there is no local playlist or
            // sameTracks reports false; when sameTracks holds, only the local shuffle above runs.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || ! servicePlaylist.sameTracks(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);

        // Stored by enum name under PLAYLIST_MODE; commit writes synchronously, so a later
        // getShuffleMode in the same click already sees the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so they change the mode silently; the indicator button passes
        // text.
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle icon and tint it secondaryColor; SHUFFLE
     * only retints the current icon with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = secondaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins. loadShuffleModePref returns null only when getPrefs returns
     * null, because a missing key reads as SEQUENTIAL, so the playlist, service and SEQUENTIAL
     * fallbacks apply only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Sets the service first, then the local playlist, so playback picks up the mode even when no
     * playlist is loaded; the mode is then drawn and stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Same lookup order as getShuffleMode with OFF as the default; a stored value always takes
     * precedence over the playlist's own mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = secondaryColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One private preferences file holds the shuffle and repeat keys; list scroll and player state
     * go instead to getPreferences, which is per activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.miritix.luckydube.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored string goes through Enum.valueOf, which throws IllegalArgumentException for a
     * name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return value;
    }

    /**
     * Missing key yields OFF; like the shuffle loader, a stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode value = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return value;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside tap reaches cancelHandler instead, so callers supply both to reset their pending
     * state.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        AlertDialog dlg = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create();
        dlg.show();
    }

    /**
     * Empty or null messages are ignored; the first call creates the shared toast with empty text
     * and every call replaces its text before showing it.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 derives primaryColor from the accent of the resolved toolbar theme; if no theme
     * resolves, primaryColor keeps its previous value. Any other value becomes primaryColor
     * directly. For example, onCreate passes -1 and gets the theme accent, while
     * onToolbarSwatchReady later passes the toolbar text color, which then tints every control.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, resId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        // secondaryColor starts equal to primaryColor and is replaced by the theme's contrast
        // color only when a toolbar theme resolves.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (resId != 0)
            secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, resId), primaryColor);

        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null)
            playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null)
            pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null)
            prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null)
            nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat tints set here are overwritten by their update methods once the
        // service connects and the modes are known.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * The swatch becomes the controls' background, while the toolbar text color, not the swatch,
     * is passed on as the new primary tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.swatchColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * From API 23 the app needs the user's grant to change system settings such as ringtones;
     * older versions need no grant, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
     * manager is treated as a phone. The result hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasTelephony()
    {
        boolean telephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            telephony = true;
        return telephony;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request, then explains why write access is needed. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult picks
     * up; Cancel, back or an outside tap clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intentMs = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intentMs.setData(Uri.parse("package:com.miritix.luckydube"));
                        startActivityForResult(intentMs, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step after write-settings access: codes 1, 2 and 3 map to ringtone, notification and
     * alarm. Without the storage permission it asks for it, first through a rationale dialog when
     * the system advises one, using the code as the request code; with the permission it sets the
     * sound at once and clears the pending request.
     */
    private void requestSaveRingtone(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still equals type here, so the permission
                                // result comes back with the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio540250.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Codes other than 1 to 3 do nothing here but still clear the pending state below.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Takes RingtoneManager type constants, not the 1 to 3 action codes; callers translate first,
     * so code 3 arrives as TYPE_ALARM. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound;
                break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Request codes 1 to 3 come from requestSaveRingtone. A grant sets the sound for
     * pendingTrackIndex; a denial or an empty result array, as when the request is interrupted,
     * does nothing. Pending state is cleared for every code, including ones handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is pending, the storage permission step runs next; if not, the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSaveRingtone(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();
            if ("com.miritix.luckydube.SetRingtoneService.RINGTONE_SET".equals(act)) {
            } else if ("com.miritix.luckydube.SetRingtoneService.ERROR".equals(act)) {
            }
        }
    }

    /**
     * Checks in this order and stops at the first failure with a long toast: storage mounted,
     * playlist present, index valid, track not a live stream, and telephony when the type is a
     * ringtone. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index leaves item null, which ends in the could-not-get-selected-item toast
        // rather than an exception.
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (item != null) {
            if (item.source.isStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.miritix.luckydube.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.miritix.luckydube.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.miritix.luckydube.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the player UI from AudioService broadcasts. Every action is ignored unless the
     * service is playing this screen's playlist, so playback started elsewhere leaves this UI
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String act = intent.getAction();

            if (! isPlayingCurrentPlaylist())
                return;

            if ("com.miritix.luckydube.broadcast.STATE_CHANGED".equals(act)) {
                String playerStateStr = intent.getStringExtra("com.miritix.luckydube.extra.STATE");

                AudioService.PlayState state = AudioService.PlayState.valueOf(playerStateStr);
                switch (state) {
                    // Preparing shows the pause button before audio starts and resets the bar and
                    // time to zero for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // A stopped player clears the title unless it already reads no_track, so the
                    // no-track text stays visible.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updatePlayerUi reloads duration and position and restarts the progress
                    // ticker for the resumed track.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }
                // Every state change redraws the list so rows can show the new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.miritix.luckydube.broadcast.POSITION_CHANGED".equals(act)) {
                // The position extra defaults to 0 when missing.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.miritix.luckydube.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            } else if ("com.miritix.luckydube.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act)) {
                String text = intent.getStringExtra("com.miritix.luckydube.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. For non-empty text while the service is stopped, the
                // title is blanked unless it currently reads no_track; for example, stopped with
                // the title "Song A" and new text "Song B" gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlayState() == AudioService.PlayState.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.miritix.luckydube.broadcast.TRACK_CHANGED".equals(act)) {
            } else if ("com.miritix.luckydube.broadcast.ERROR".equals(act)) {
                // Errors appear in the title area; a broadcast without a message changes nothing.
                String errorMsg = intent.getStringExtra("com.miritix.luckydube.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }


    /**
     * Hands the manager an empty playlist shell carrying name, source, stored modes and owner
     * class through its static setLoadedPlaylist, then starts EXPAND with the resource ids of the
     * track arrays. The manager is asked to save after expanding, and the result returns as
     * PLAYLIST_EXPANDED, whose handler stops the refresh indicator started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.miritix.luckydube.Audio540250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540250_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio540250/playlist_2";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio540250_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540250_track_files);
        intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540250_track_titles);
        intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540250_track_descriptions);
        intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540250_track_types);
        intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME", "Audio540250_playlist.json");
        intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist, then restores
     * the saved scroll. With a bound service it then runs any pending auto-play; without one,
     * auto-play waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540250));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                boolean playing = false;
                // A requested track plays only when the service is still loading, or is paused on
                // a different playlist; either way the request is used up. For example,
                // autoPlayTrack 2 while the service plays this same playlist leaves playback alone
                // and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playing = playlist.matches(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && ! playing))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    playing = playlist.matches(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && ! playing))
                        playTrack(0);
                } else
                    return;
                autoPlayPending = false;
            }
        }
    }

    /**
     * False when the service is not connected, no playlist is loaded, or the service's playlist
     * does not match.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
            result = true;
        return result;
    }

    // Hands the given playlist to the service, keeping the current track in sync
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a playlist. The service's playlist must either be
        // sameAs the current field or match newPlaylist; otherwise the method returns and the
        // service keeps its own playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (! servicePlaylist.sameAs(playlist)) {
                    if (! servicePlaylist.matches(newPlaylist))
                        return;
                    // The service's current index is reused when the track at that index is still
                    // the track being played. Otherwise the playing track is searched in
                    // newPlaylist, first by item, then by uri. For example, service index -1 while
                    // its current item sits at position 5 of newPlaylist gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's play state so the list draws the
                // correct state for the current row.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playIndex = 0;
        }
    }

    /**
     * Marks the index in the local playlist, then starts it only when both the adapter item and
     * the service exist. The service gets this playlist and a play intent with the index; an
     * unbound activity binds, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playIndex = 0;
                audioService.setStartPlaying(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.miritix.luckydube.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes the next updatePlayerUi rewrite the title from
                // the service, since that method treats a null view as a stale title.
                trackTitleView = null;
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                    updatePlayerUi();
            }
        }
    }

    /**
     * Has two outcomes. While the service plays this playlist it enables seeking, loads duration,
     * position and title, starts the ticker and attaches the seek listener. Otherwise everything
     * shows idle: bar disabled, times at 0:00, title no_track, no blinking and a redrawn list.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, no text is set, or it
                    // shows no_track, so text from a now-playing broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and displays as 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);
                // Only changes made by the user seek, and only while the service still plays this
                // playlist; the time text follows the thumb in either case. Programmatic
                // setProgress calls arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks the bar up again if onStop dropped it, so a stop broadcast after restart still resets
     * it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * statusText is set even when no title view exists, so the text still reaches saved instance
     * state.
     */
    private void setTrackTitle(String str)
    {
        statusText = str;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(str);
    }

    /**
     * The time is forced visible because the blinker may have stopped during a hidden phase.
     */
    private void stopTitleBlink()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is ANDed with isPlayingCurrentPlaylist, so playback of another playlist shows the
     * play button. Exactly one of the two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looked up once and cached; onStop does not drop this view.
     */
    private void setCurrentTime(String str)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(str);
    }

    private void setTotalTime(String str)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(str);
    }

    /**
     * On connect it takes the service from the binder, refreshes the UI, restarts blinking if
     * paused, and reconciles playlists. An empty service playlist receives this screen's playlist;
     * a matching one replaces the local field and the adapter's playlist. Any pending auto-play
     * then runs, and both indicators are redrawn from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlayState() == AudioService.PlayState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    audioService.setStartPlaying(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // From here the screen shows the playlist instance the service returned
                        // instead of its own.
                        playlist = servicePlaylist;
                        audioService.playIndex = 0;
                        audioService.setStartPlaying(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track wins over the generic auto-play request, and both requests are
                // cleared once either runs.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the bound flag is cleared; audioService and bindRequested stay, so onStop still
        // unbinds.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Chooses the shared cache file before merging this screen's cache file into it; merging first
     * would target whatever cache was selected before.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio540250_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            pendingCacheTask = null;
            cacheBound = false;
        }

    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved dialog and title state, reads the auto-play
     * extra, then prepares the playlist. Theme colors come last because applyThemeColors needs the
     * inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540250_activity_title);

        // With NO_ID the inflated root keeps the id from its own layout; if inflation yields no
        // view the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = TrackLabels.defaultColor(this);

        boolean hadTrackInfo = false;
        // Interrogate savedInstanceState to see if there's anything of interest
        // and if anything found, restore it
        if (savedInstanceState != null) {
            // Restores the info dialog and lookup state written by onSaveInstanceState, using the
            // same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            hadTrackInfo = showingTrackInfo;

            // A lookup still in progress counts as track info, which below forces the playlist
            // reload to use a maximum age of 0.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                hadTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title so the screen does not flash no_track before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded through the manager;
        // otherwise it is built directly from the four resource arrays and shown at once. When the
        // manager is busy no new request starts, its reply arrives through the receiver, and the
        // refresh indicator runs if it is expanding.
        if (! Audio540250_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio540250_track_types, R.array.Audio540250_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a reload when the info dialog is involved; otherwise a
                // saved playlist is reused for up to a day.
                final long maxAgeMsecs = showingTrackInfo || hadTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAgeMsecs);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio540250/playlist_2";
                Playlist.Builder trackBuilder = builder.withTracks(this, R.array.Audio540250_track_files, R.array.Audio540250_track_titles, R.array.Audio540250_track_descriptions, R.array.Audio540250_track_types);
                trackBuilder.source = Playlist.Source.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are only
            // computed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio540250_track_types, R.array.Audio540250_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio540250_PlaylistManager.isExpanding(this))
                showRefreshIcon();
        }

        // Set useful audio controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Routes the hardware volume keys to the music stream while this screen is in front.
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // This first tint uses the toolbar theme accent; onToolbarSwatchReady may replace it
        // later.
        applyThemeColors(-1);
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or row 0 when nothing was
     * saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen, which is
     * stored as 0. The play state and current index are written alongside when a playlist exists.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds only when neither connected nor already binding, with player type 0. Each receiver
     * registers only when its field is null, and onStop nulls the fields after unregistering, so
     * the receivers are never registered twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && ! bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.miritix.luckydube.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.luckydube.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.miritix.luckydube.broadcast.STATE_CHANGED");
            updateFilter.addAction("com.miritix.luckydube.broadcast.NOW_PLAYING_TEXT_CHANGED");
            updateFilter.addAction("com.miritix.luckydube.broadcast.POSITION_CHANGED");
            updateFilter.addAction("com.miritix.luckydube.broadcast.TRACK_CHANGED");
            updateFilter.addAction("com.miritix.luckydube.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, updateFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.miritix.luckydube.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.miritix.luckydube.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the connection arrives this shows the idle state; onServiceConnected draws the
        // real state.
        updatePlayerUi();
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED status leads to a fresh
     * expansion, SAVED to a reload when the saved copy is over a day old; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reload();
            PlaylistStatus status = Audio540250_PlaylistManager.readStoredStatus(this);
            // An expansion that finished while the screen was away is loaded by expanding again; a
            // saved playlist is reloaded only when it is older than one day.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saving here keeps the list position even if the process is killed while in the background.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        pausedForRetain = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the sync task, the service binding and all three receivers. Dropping the title view
     * and seek bar makes later calls look them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio540250_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind flags are cleared here so the next onStart binds again. A bind that has not
        // connected yet, or whose service disconnected, is still a bind.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;

        seekBar = null;

        hideRefreshIcon();
    }

    /**
     * The info dialog's scroll position is read from its view only while the dialog shows;
     * otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels any running lookup so its listener does not touch a destroyed activity; the service
     * reference is dropped too.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        logAnalyticsEvent();
    }

    /**
     * Each item's group id encodes the action and its item id holds the track position;
     * onContextItemSelected decodes both. Group 6 shows info, 1 ringtone (only with telephony), 2
     * notification, 3 alarm, 4 share. Without a valid position no entries are added.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 is not a track position and goes to super. Group 6 stores the track and opens
     * progress dialog 3, whose preparation starts the lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logEvent = false;
        switch (groupId) {
            // Sound actions go straight to the storage step when system settings are writable,
            // otherwise through the write-settings screen first; both paths carry the action code
            // and position.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSaveRingtone(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSaveRingtone(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSaveRingtone(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            // Shares a text label of the chosen track through the system chooser; a missing
            // playlist or item gets a toast instead.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String playingMsg = buildTrackLabel(audioItem);
                            if (playingMsg.length() == 0)
                                playingMsg = getString(R.string.listening_to, TrackLabels.defaultLabel(this, themeColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingMsg);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }
            // Downloads the track and plays it when done. The play intent carries the index,
            // playlist id, manager prefix, title and a pending load intent for the saved playlist.
            // Fresh request codes from RequestCodes.next keep each PendingIntent distinct, because
            // PendingIntents that differ only in extras would otherwise be treated as the same
            // one.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.miritix.luckydube.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.miritix.luckydube.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.miritix.luckydube.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.miritix.luckydube.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.miritix.luckydube.extra.PLAYLIST_MANAGER_PREFIX", Audio540250_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                            playIntent.putExtra("com.miritix.luckydube.extra.TITLE", title);
                        Intent loadIntent = Audio540250_PlaylistManager.createLoadIntent(this, "Audio540250_playlist.json");
                        playIntent.putExtra("com.miritix.luckydube.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service with the same
                            // pending play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                            } else {
                                Intent downloadIntent = new Intent("com.miritix.luckydube.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.miritix.luckydube.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.miritix.luckydube.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.miritix.luckydube.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Queues the download without playing; streams and non-downloadable items are skipped.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.miritix.luckydube.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.miritix.luckydube.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.miritix.luckydube.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else
                            audioCacheService.queueDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(itemId);
                logEvent = true;
                break;
            }
            // Pauses only when the chosen row is the service's current track in this playlist.
            case 16: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playIndex = 0;
                    audioService.setStartPlaying(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playIndex = 0;
                    audioService.setStartPlaying(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the playing track it seeks to 0 and, when the cache service is bound, resets its
            // stored resume position; for any other track only the resume position is reset, which
            // needs the cache service. The list is redrawn only after a change.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playIndex = 0;
                        audioService.setStartPlaying(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setResumePosition(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy, through the bound service or a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.miritix.luckydube.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.miritix.luckydube.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else
                            audioCacheService.deleteCache(audioItem.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only actions that start playback are logged.
        if (logEvent) {
            logAnalyticsEvent();
        }
        return true;
    }

    /**
     * Share is pinned to the bar when enabled and removed otherwise. The refresh item stays only
     * when needRefreshAction is set, and a refresh indicator requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshIcon();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the effective modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleModeSubmenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK: id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = repeatModeSubmenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is kept
     * in startProgressWhenReady until onCreateOptionsMenu runs.
     */
    private void showRefreshIcon()
    {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Also clears any deferred request so a later menu build does not restart the indicator.
     */
    private void hideRefreshIcon()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Repeat entries count as handled only when a playlist exists; anything not handled here goes
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll is saved before expanding so the list returns to the same rows after the
            // new playlist arrives.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                handled = true;

                logAnalyticsEvent();

                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // Prefers the service's current track: "listening to" text with its title, unless that
            // is no_track, plus its uri when shareable. Without a current track it uses the label
            // of the local playlist's current item; with nothing at all, the default label.
            case R.id.share: {
                String playingMsg = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                        playingMsg = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareable()) {
                            playingMsg += (playingMsg.length() > 0 ? " " : "") + currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        playingMsg = buildTrackLabel(playlist.getCurrentItem());
                }
                if (playingMsg.length() == 0)
                    playingMsg = getString(R.string.listening_to, TrackLabels.defaultLabel(this, themeColor));
                Intent msgIntent = new Intent(Intent.ACTION_SEND);
                msgIntent.setType("text/plain");
                msgIntent.putExtra(Intent.EXTRA_TEXT, playingMsg);
                startActivity(msgIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (! handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        switch (view.getId()) {
            // Hands this playlist to the service and plays its current index, or index 0 when no
            // playlist is loaded.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.miritix.luckydube.extra.TRACK_INDEX", index);
                    intent.putExtra("com.miritix.luckydube.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    logAnalyticsEvent();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // While the service plays this playlist the service moves; otherwise only the local
            // selection moves and the list is redrawn, without starting playback.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if( currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch( currentMode ) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class AudioCacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads it without a null check.
         */
        Audio540250 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean syncDone = false;
            // Both branches check downloaded files; only the one with a connected audio service
            // also rewrites play states.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                boolean isOnline = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, the comparison item is AudioItem.empty(), so
                    // currentItem depends on isSameItem against that value.
                    AudioItem serviceItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri  = item.uri;
                            boolean currentItem = item.isSameItem(serviceItem);

                            boolean cacheHit = activity.audioCacheService.hasItem(uri);
                            if (cacheHit) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // For sticky items the file counts as present only when downloads
                                // are allowed, a path is stored and the file exists; otherwise the
                                // item is marked not downloaded. With downloads disallowed, every
                                // sticky item is marked not downloaded.
                                if (cacheItem.sticky) {
                                    boolean fileExists = (downloadAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (! fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        syncDone = true;
                                    }
                                } else {
                                    // Non-sticky downloaded items are confirmed when their file
                                    // exists and reset to NONE otherwise; both outcomes count as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (downloadAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                        if (fileExists) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        syncDone = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are requeued only when online and downloadable
                                // non-stream; rows left PLAYING or STREAMING that are not the
                                // service's current track become STOPPED.
                                if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.source.isStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! playingCurrent || ! currentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncDone = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player; a stopped player leaves it unchanged.
                            if (playingCurrent && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    syncDone = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    syncDone = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri  = item.uri;
                            boolean cacheHit = activity.audioCacheService.hasItem(uri);
                            if (cacheHit) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.sticky) {
                                    boolean fileExists = (downloadAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (! fileExists) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        syncDone = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = (downloadAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                        if (fileExists) {
                                            activity.audioCacheService.setItemDownloaded(uri, true);
                                        } else
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        syncDone = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // The Boolean is boxed for AsyncTask and unboxed in onPostExecute.
            return syncDone;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the task was not cancelled and changed at least one item.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean syncDone = (Boolean) result;
            if (! isCancelled()) {
                if (syncDone && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * The playlist is handed to the manager through its static slot before SAVE starts, so the
     * service finds it when it runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.miritix.luckydube.Audio540250.PlaylistManager.action.SAVE", null, this, Audio540250_PlaylistManager.class);
        intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME", "Audio540250_playlist.json");
        Audio540250_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacts to the playlist manager's load, expand and error broadcasts and installs the new
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or its playlist matches the old local one. For example, a service playing
                // another screen's playlist gives false, so it is not switched below.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The loaded playlist takes the stored modes instead of its own saved ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540250_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved right back through the manager.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayState() == AudioService.PlayState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the tracks are expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio540250_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playIndex = 0;
                    }
                }
                hideRefreshIcon();
            } else if ("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.miritix.luckydube.Audio540250.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A local variable that shadows the title field; only ERROR_EXPANDING changes the
                // UI, by stopping the refresh indicator.
                String statusText = intent.getStringExtra("com.miritix.luckydube.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age; the receiver
     * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylistIfStale(long maxAgeMsecs)
    {
        Intent intent = new Intent("com.miritix.luckydube.Audio540250.PlaylistManager.action.LOAD", null, this, Audio540250_PlaylistManager.class);
        intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.FILENAME", "Audio540250_playlist.json");
        intent.putExtra("com.miritix.luckydube.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
        startService(intent);
    }


    /**
     * Dialog 2 shows track info and keeps its view in trackInfoView; OK and cancel both clear
     * showingTrackInfo. Dialog 3 is the indeterminate progress shown during a lookup; cancelling
     * it cancels the task and removes the dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Audio540250.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio540250.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while showingTrackInfo is set and the view exists; each section's
                // heading, line and value are hidden when its text is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText;
                    TextView valueText;
                    View line;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out the
                                // description; scrolling before layout would have no height to
                                // move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio540250.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (valueText != null)
                            valueText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Picks the lookup by source. Streams use MetadataTask unless their uri equals
                // lastBadHtml, in which case info shows at once with an empty result. Assets use
                // AssetInfoTask on a descriptor, and other tracks use FileInfoTask on the uri.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.source.isStream()) {
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.TrackInfoListener trackInfoListener = new TrackInfoTask.TrackInfoListener() {
                                @Override
                                public void onTrackInfoReady(AudioItem found, LoadResult result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };
                            MetadataTask task = new MetadataTask(trackInfoListener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        } else
                            showTrackInfo(item, LoadResult.empty());
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.TrackInfoListener trackInfoListener = new TrackInfoTask.TrackInfoListener() {
                            @Override
                            public void onTrackInfoReady(AudioItem found, LoadResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset name; for example folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (assetFolder != null && ! "".equals(assetFolder))
                                    fileName = assetFolder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    // With no pending item the progress dialog removes itself, posted so the
                    // removal runs after the dialog finishes preparing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                Audio540250.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean hasNewHtml(String uri)
    {
        return uri != null && ! uri.equals(lastBadHtml);
    }

    /**
     * Appends the non-empty parts among artist, album and year in parentheses after the title,
     * adds the uri when shareable, and wraps the result in listening_to. For example, title "T",
     * artist "A", year "Y" gives "T (A, Y)". Without a title the uri alone is used, and a null
     * item wraps an empty string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear)
                    title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum)
                        title += ", " + album;
                    if (haveYear)
                        title += ", " + year;
                } else if (haveAlbum) {
                    title += album;
                    if (haveYear)
                        title += ", " + year;
                } else if (haveYear)
                    title += year;
                if (haveArtist || haveAlbum || haveYear)
                    title += ")";
                String url = item.uri;
                if (item.isShareable())
                    msg = (title.length() > 0 ? title + " " : title) + url;
                else
                    msg = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    msg = item.uri;
            }
        }
        msg = getString(R.string.listening_to, msg);
        return msg;
    }

    /**
     * Clears the lookup state at once, then on the handler's thread removes the progress dialog,
     * fills the info fields and shows dialog 2. A non-empty result name goes after the title,
     * separated by two line separators, and the result figures become the status lines; artist,
     * album and year are blanked and the scroll position reset.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        clearTrackInfoLookup();

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String status = "";

                    removeDialog(3);

                    if (result != null && result != LoadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        trackInfoTitle = result.getName().length() > 0 ? item.title + lineSep + lineSep + result.getName() : item.title;
                        status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Ends a track-info lookup and logs an analytics event; the screen and the track-info helper
    // classes kept beside it share these.
    void clearTrackInfoLookup()
    {
        pendingTrackItem = null;
        trackInfoTask = null;
    }

    void logAnalyticsEvent()
    {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

}

/*
 * Keeps a map of cached audio items keyed by source URI, saves and loads it as named cache files,
 * and runs downloads into it. Callers reach it through the binder's AudioCacheApi methods or
 * through start intents. The work is handed to four helper services: FileDownloader for downloads,
 * AudioCacheSaver for saves, AudioCacheLoader for loads, and AudioCacheUpdater for recording a
 * download in another cache file. Each helper answers by local broadcast to one of four inner
 * receivers, which update shared state: the current map and its file name, the pending URI set, a
 * foreground download counter, the in-flight save and load names, and change/save timestamps that
 * decide whether a save is due. Results go out again as AudioCache local broadcasts, and a static
 * name-to-map registry lets maps outlive a single switch or service instance within the process.
 */
package com.miritix.luckydube;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating to the current map `cache`. While cache is null,
 * which in this class happens only after onDestroy, every getter returns a neutral value ("",
 * false or CacheItem.empty()) and every setter does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so it outlives any one service instance in the process; keys are cache file names.
     * It is created on the first registration, so lookups made before then find nothing.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Size argument passed to every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Puts cache under key, or, when cache is null, removes whatever is under key; a null or empty
     * key is ignored. A second put under the same name replaces the earlier map, so
     * registerCache("a", m2) after registerCache("a", m1) makes findCache("a") return m2.
     */
    public static void registerCache (final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                    return;
                }
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the first registration, or when nothing is
     * registered under key.
     */
    public static AudioCacheMap findCache (final String key) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(key);
            }
        }
        return null;
    }

    /**
     * Records in the private "AudioCacheService" preferences, under "notfound_" plus the file
     * name, that a cache file is not to be merged again. apply() writes to disk in the background,
     * but the in-memory preferences see the flag at once, so an isMarkedNotFound call right after
     * already returns true.
     */
    private static void markNotFound (Context context, final String key)
    {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound writes; false for a null or empty name or one never marked.
     * loadAndMerge uses it to skip files that were already merged and deleted, or that the loader
     * reported missing.
     */
    private static boolean isMarkedNotFound (Context context, final String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + key, false);
            }
        }
        return false;
    }

    /**
     * Set in onCreate, and every result and status broadcast goes through it, so those broadcasts
     * reach only receivers in this process and no helper below can be used before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the start notification and each progress update change the same
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download starts not yet answered: raised by startForegroundNotification, lowered
     * by each downloader or updater outcome that ends a counted download, and clamped at zero.
     * When it reaches zero, a due save is started and the service leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URIs whose download this service started, or that the downloader reported as downloading,
     * with no outcome yet. The set is kept null rather than empty, so every removal site nulls it
     * again when the last URI goes. While a URI is in it, startDownload returns true at once.
     */
    private Set<String> pendingDownloads;

    /**
     * lastChangeTime is set on every status change and after a load; lastSaveTime only when the
     * saver confirms, to saveStartTime, when that save was started. A save is due while the
     * change is newer than the save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Name of the save in flight, "" when none. startSaver skips a second save of the same name,
     * and saver replies naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, "" when none. startLoader skips a repeat of the same name, and
     * loader replies for a plain load are matched against it.
     */
    private String loadingFileName;

    /**
     * Name of the file the current map belongs to. It is "" until the first selectCache; until
     * then, the saves started by saveIfChanged and onDestroy get an empty name and startSaver
     * drops them.
     */
    private String currentFileName = "";
    /**
     * Only ever cleared, never set, so the queued loads after a save find it empty.
     */
    private String nextFileName = "";

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onCreate registers it only when null, and onDestroy unregisters it and
     * sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra callback; statusListener calls it after each STATUS_CHANGE broadcast.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Built once on the "audio_cache" channel, which onCreate creates on Android O and later.
     * Later callers change only the text and progress, and setOnlyAlertOnce keeps those repeated
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call adds one to activeDownloads, while startForeground with the same id only replaces
     * the single notification. The counter, not the notification, therefore tracks how many
     * downloads are outstanding.
     */
    private void startForegroundNotification (Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts AudioCacheSaver as a foreground service, giving it only the file name; the map is
     * registered under that name first. saveStartTime is taken before the start, so a change made
     * while the save runs stays newer than the lastSaveTime set on confirmation and keeps a save
     * due. Nothing happens for an empty name, a null map, or a second save of the name already
     * saving.
     */
    private void startSaver (final String fileName, final AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(savingFileName) == false) {
                    Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, cache);
                    serviceIntent.putExtra("com.miritix.luckydube.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, serviceIntent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for fileName unless that same name is already loading. The reply
     * goes to AudioCacheLoaderReceiver, which clears loadingFileName, and the saver receivers
     * start a load only for a non-empty nextFileName, which is cleared here when it names this
     * file.
     */
    final void startLoader (final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (fileName.equals(loadingFileName) == false) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.miritix.luckydube.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(serviceIntent);
                if (fileName.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * confirmed save. It is called from onDestroy and whenever the last outstanding download ends.
     */
    private void saveIfChanged () {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Like the helpers below, sends a local broadcast with CATEGORY_DEFAULT. This one carries the
     * source URI and the final file path, so listeners can find the item by URI and the file by
     * path.
     */
    void broadcastDownloaded (final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.luckydube.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.luckydube.extra.FROM_URI", fromUri);
        intent.putExtra("com.miritix.luckydube.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading (final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.luckydube.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.luckydube.extra.FROM_URI", fromUri);
        intent.putExtra("com.miritix.luckydube.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted (final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.luckydube.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.luckydube.extra.FROM_URI", fromUri);
        intent.putExtra("com.miritix.luckydube.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache (final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.luckydube.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.luckydube.extra.FROM_URI", fromUri);
        intent.putExtra("com.miritix.luckydube.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The URI goes under the FILE extra rather than FROM_URI, the same key STATUS_CHANGE uses, so
     * error and status listeners read the item the same way.
     */
    void broadcastError (final String fromUri, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.luckydube.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.luckydube.extra.FILE", fromUri);
        intent.putExtra("com.miritix.luckydube.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with an empty FILE and no message, for failures not tied to one item: a failed save, a
     * missing cache file, or a download error without text.
     */
    void broadcastError () {
        Intent intent = new Intent();
        intent.setAction("com.miritix.luckydube.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.luckydube.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded (final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.luckydube.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.luckydube.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled save and a cancelled load, and carries only the file name, so
     * listeners cannot tell the two apart.
     */
    void broadcastCancelled (final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.miritix.luckydube.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.miritix.luckydube.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater, so a change in the same millisecond as the start of the save counts as
     * saved.
     */
    private boolean isChangedSinceSave () {
        // Example: a save starts at 1000, a change follows at 1005, and the save is confirmed at
        // 1010. lastSaveTime becomes 1000, and 1005 > 1000, so the next saveIfChanged writes the
        // map again.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Registers the current map under currentFileName and then saves it. selectCache calls this
     * before switching away, so the outgoing map stays findable by name after cache points to
     * another map.
     */
    private void saveCurrent () {
        registerCache(currentFileName, cache);
        saveFile(currentFileName);
    }

    /**
     * Always saves the current map, whatever name is given. This lets SAVE_CACHE write the current
     * map under a name other than currentFileName.
     */
    private void saveFile (final String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Makes fileName current. If nothing is registered under it, a fresh empty map is registered
     * and a load is started; a matching LOADED reply then calls this again with merge true. If a
     * map is registered, this service's listeners move to it and, when merge is set and it is a
     * different object, the outgoing map's entries are merged into it before it replaces cache.
     */
    private void switchCache (final String fileName, boolean merge) {
        AudioCacheMap cacheFile = findCache(fileName);
        if (cacheFile == null) {
            // The fresh map gets deleteListener through its constructor but statusListener only by
            // the assignment below, the same split as in onCreate.
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            cacheFile.deleteListener = deleteListener;
            cacheFile.statusListener = statusListener;
            if (merge && cache != null) {
                if (cacheFile != cache) {
                    cacheFile.mergeFrom(cache);
                }
            }
            cache = cacheFile;
        }
        currentFileName = fileName;
    }

    /**
     * The set is created on first use because removal sites null it when it empties; adding a URI
     * that is already present changes nothing.
     */
    private void addPendingDownload (final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key and whenever nothing is pending.
     */
    final boolean isPending (final String key) {
        if (pendingDownloads != null &&
            key != null &&
            pendingDownloads.contains(key))
        {
            return true;
        }
        return false;
    }

    /**
     * Given to every map this service creates. It must stay declared above cache, because field
     * initializers run in order and cache's initializer passes it to the constructor. It reports a
     * deletion done by the map as DELETED, or a failed one as ERROR with the path in the message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Current map. statusListener is declared below it, so statusListener is attached in onCreate
     * rather than here.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Runs on each status change of the map it is attached to. It stamps lastChangeTime, which
     * makes the next saveIfChanged write the map, then broadcasts STATUS_CHANGE with the state's
     * enum name and the key, and finally calls listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.miritix.luckydube.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.miritix.luckydube.extra.STATUS", status.name());
            broadcast.putExtra("com.miritix.luckydube.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, through which clients call the
     * AudioCacheApi methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(AudioCacheService.this);
    }

    /**
     * Sets up broadcastManager first, because the receivers and every broadcast helper depend on
     * it. It then creates a low-importance notification channel that is hidden on the lock screen
     * and makes no sound, light or badge. It also gives the service its own map and registers the
     * four receivers, resetting the in-flight save and load names as it registers theirs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared AudioCacheMap.EMPTY, so this service always writes to
        // a map of its own before attaching statusListener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.luckydube.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.miritix.luckydube.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.miritix.luckydube.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.miritix.luckydube.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.miritix.luckydube.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.luckydube.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.miritix.luckydube.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.miritix.luckydube.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.luckydube.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.miritix.luckydube.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.miritix.luckydube.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.miritix.luckydube.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.luckydube.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.miritix.luckydube.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.miritix.luckydube.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters all four receivers and clears the in-flight names, then starts a save if changes
     * are unsaved, and finally detaches and drops the map. After this, every AudioCacheApi method
     * falls back to its neutral result.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when a client binds again
        // to this still-running instance.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only bring the service up. SAVE_CACHE
     * and LOAD_CACHE read the FILENAME extra and fall back to currentFileName when it is empty; a
     * name that is still empty is ignored by startSaver or startLoader. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.miritix.luckydube.AudioCache.action.START")) {
        }
        else
        if (action.equals("com.miritix.luckydube.AudioCache.action.SAVE_CACHE")) {
            {
                String fileName = intent.getStringExtra("com.miritix.luckydube.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                {
                    fileName = currentFileName;
                }
                {
                    // With ONLY_IF_CHANGED the save runs only while isChangedSinceSave is true;
                    // without it, the save always runs unless a save of that name is already in
                    // flight.
                    boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.luckydube.extra.ONLY_IF_CHANGED", false);
                    if (onlyIfChanged == false || isChangedSinceSave()) {
                        saveFile(fileName);
                    }
                }
            }
        }
        else
        if (action.equals("com.miritix.luckydube.AudioCache.action.LOAD_CACHE")) {
            {
                String fileName = intent.getStringExtra("com.miritix.luckydube.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) &&
                    (currentFileName != null && currentFileName.length() > 0))
                {
                    fileName = currentFileName;
                }
                startLoader(fileName);
            }
        }
        else
        if (action.equals("com.miritix.luckydube.AudioCache.action.SET_ITEM")) {
        }
        else
        if (action.equals("com.miritix.luckydube.AudioCache.action.DOWNLOAD")) {
            {
                final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.FROM_URI");
                final boolean overwrite = intent.getBooleanExtra("com.miritix.luckydube.extra.OVERWRITE", false);
                final boolean autoplay = intent.getBooleanExtra("com.miritix.luckydube.extra.AUTOPLAY", false);
                final PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.luckydube.extra.AUTOPLAY_INTENT");
                // Same path as the binder's startDownload, but the boolean result is dropped here.
                startDownload(fromUri, overwrite, autoplay, autoplayIntent);
            }
        }
        else
        if (action.equals("com.miritix.luckydube.AudioCache.action.DELETE")) {
            {
                final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.FROM_URI");
                deleteCache(fromUri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            // The item setters write to whichever map is current at call time, so after
            // selectCache they land in the newly selected file's map.
            cache.setStatus(key, status);
        }
    }

    @Override
    public void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    @Override
    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true in three cases: the URI is already pending, its file is cached and still on
        // disk, or a download was started. Returns false when there is no map, the URI is empty,
        // or the device is offline. A downloaded flag whose file has gone missing falls through to
        // a fresh download, as does overwrite true.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (overwrite == false && cache.isDownloaded(fromUri)) {
                    String filePath = cache.getFilePath(fromUri);
                    File fileInfo = new File(filePath);
                    if (fileInfo != null) {
                        if (fileInfo.exists()) {
                            // File exists, no need to download again. Already in cache.
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastAlreadyInCache(fromUri, filePath);
                            return true;
                        }
                    }
                }
                // The offline check comes after the cache check, so a cached file is reported even
                // without a network, while nothing is queued offline.
                if (NetworkState.isConnected() == false) {
                    return false;
                }
                // Marks the item QUEUED before the downloader starts; FileDownloaderReceiver later
                // moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File directory = new File(cache.getDirectory());
                directory.mkdirs();

                // The temp path is stored on the item, while TO_PATH below carries the final file
                // path.
                String tempPath = cache.createTempPath(fromUri);
                cache.setTempPath(fromUri, tempPath);

                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.miritix.luckydube.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.miritix.luckydube.extra.TO_PATH", cache.getFilePath(fromUri));
                serviceIntent.putExtra("com.miritix.luckydube.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.miritix.luckydube.extra.AUTOPLAY", autoplay);
                serviceIntent.putExtra("com.miritix.luckydube.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.miritix.luckydube.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.miritix.luckydube.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                serviceIntent.putExtra("com.miritix.luckydube.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                serviceIntent.putStringArrayListExtra("com.miritix.luckydube.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // The foreground count rises only here, as the downloader's reply lowers it; the
                // early returns above for a cached file, offline or an empty URI send no reply.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(serviceIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean queueDownload(String fromUri) {
        // Plain download: no overwrite, no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public void cancelDownload(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(fromUri);
                if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent intent = new Intent("com.miritix.luckydube.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.miritix.luckydube.extra.FROM_URI", fromUri);
                    intent.putExtra("com.miritix.luckydube.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.miritix.luckydube.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public boolean deleteCache(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (NetworkState.isConnected() == false) {
                    return false;
                }
                if (cache.isDownloaded(fromUri)) {
                    final String path = cache.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The map is captured now so the delayed result updates the map the
                            // item was in, even if selectCache has replaced cache before the task
                            // finishes.
                            final AudioCacheMap deletedFrom = cache;
                            FileDeleteTask task
                                = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {
                                        // After deletion the item goes back to READY with
                                        // downloaded false, so a later startDownload fetches it
                                        // again.
                                        deletedFrom.setDownloaded(fromUri, false);
                                        deletedFrom.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the play position to resume a track at in its cache item, so it is saved with the
     * cache.
     */
    void setResumePosition(String key, int position) {
        if (cache != null) {
            cache.setResumePosition(key, position);
        }
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public boolean isDownloaded(final String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    @Override
    public String getTempPath(String key) {
        if (cache != null) {
            return cache.getTempPath(key);
        }
        return "";
    }

    @Override
    public String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public void selectCache(final String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(fileName, false);
        }
    }

    @Override
    public void loadAndMerge (final String fileName) {
        if (fileName.length() > 0) {
            if (isMarkedNotFound(this, fileName) == false) {
                if (fileName.equals(currentFileName) == false) {
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra("com.miritix.luckydube.extra.FILENAME", fileName);
                    serviceIntent.putExtra("com.miritix.luckydube.extra.MERGE_AND_DELETE", true);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which name the item in the KEY extra. SAVED sends the
     * autoplay intent if one was asked for and always broadcasts DOWNLOADED. For a pending URI,
     * each of the three actions ends the download the same way as the downloader receiver: remove
     * it from pending, lower activeDownloads and, at zero, save and leave the foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.miritix.luckydube.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                {
                    // A track has been updated

                    final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0) {
                        final String path = intent.getStringExtra("com.miritix.luckydube.extra.PATH");
                        boolean autoplay = intent.getBooleanExtra("com.miritix.luckydube.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.luckydube.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        if (isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            broadcastDownloaded(fromUri, path);
                            activeDownloads--;
                            // Clamped so an extra reply cannot push the count below zero. For
                            // example, with a count of 1 and two replies, the second gives -1,
                            // which is reset to 0, and the next start counts from 1 again.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                        else {
                            broadcastDownloaded(fromUri, path);
                        }
                    }
                    return;
                }
            }
            else
            if ("com.miritix.luckydube.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                {
                    // Update was cancelled

                    final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    return;
                }
            }
            else
            if ("com.miritix.luckydube.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                {
                    // Update has failed

                    final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Handles FileDownloader replies. isCurrentCache is true when the reply names the file that is
     * current now; a reply for another file still updates the current map when that map holds the
     * URI. The DOWNLOADING branch does not return, but none of the later action checks can match
     * it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.miritix.luckydube.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (fileName != null && (fileName.equals(currentFileName)));

            if ("com.miritix.luckydube.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                {
                    final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        // The URI is added to pending even if startDownload did not add it, so
                        // startDownload returns early for it until an outcome arrives.
                        if (isCurrentCache || cache.contains(fromUri)) {
                            final String toPath = intent.getStringExtra("com.miritix.luckydube.extra.TO_PATH");
                            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                            addPendingDownload(fromUri);
                            broadcastDownloading(fromUri, toPath);
                        }
                    }
                }
            }

            if ("com.miritix.luckydube.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                {
                    // handled decides whether this reply ends a counted download: it does when the
                    // reply is for the current file or the URI is pending. Example: the current
                    // file is "b" and a reply tagged "a" arrives for a URI that map "b" holds but
                    // that is not pending. The item is marked downloaded, but activeDownloads is
                    // left unchanged.
                    boolean handled = true;
                    final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (isCurrentCache || cache.contains(fromUri)) {
                            final String toPath = intent.getStringExtra("com.miritix.luckydube.extra.TO_PATH");
                            cache.setDownloaded(fromUri, true);
                            cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                            boolean autoplay = intent.getBooleanExtra("com.miritix.luckydube.extra.AUTOPLAY", false);
                            if (autoplay) {
                                PendingIntent autoplayIntent = intent.getParcelableExtra("com.miritix.luckydube.extra.AUTOPLAY_INTENT");
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                }
                            }

                            if (isCurrentCache || isPending(fromUri)) {
                            }
                            else {
                                handled = false;
                            }
                            // The URI leaves pending whether or not the reply was handled, so a
                            // later startDownload for it is not cut short.
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            broadcastDownloaded(fromUri, toPath);
                            if (handled) {
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                        // This block also runs after the one above, so a reply tagged with another
                        // file both updates the current map, when that map holds the URI, and is
                        // handed to AudioCacheUpdater for its own file. All downloader extras are
                        // copied before KEY, PATH and the file name are set, and the updater's
                        // answer comes back to AudioCacheUpdaterReceiver.
                        if (isCurrentCache == false) {
                            // Downloaded for another cache file: let the updater record it there
                            final String toPath = intent.getStringExtra("com.miritix.luckydube.extra.TO_PATH");
                            if (fileName != null && fileName.isEmpty() == false &&
                                fromUri != null && fromUri.isEmpty() == false &&
                                toPath != null && toPath.isEmpty() == false)
                            {
                                Intent serviceIntent = new Intent("com.miritix.luckydube.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    serviceIntent.putExtras(intent.getExtras());
                                }
                                serviceIntent.putExtra("com.miritix.luckydube.extra.AUDIO_CACHE_FILENAME", fileName);
                                serviceIntent.putExtra("com.miritix.luckydube.extra.KEY", fromUri);
                                serviceIntent.putExtra("com.miritix.luckydube.extra.PATH", toPath);
                                ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                            }
                        }
                    }
                    return;
                }
            }

            if ("com.miritix.luckydube.FileDownloader.broadcast.PROGRESS".equals(action)) {
                {
                    // Download in progress. Just update notification

                    final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        // Only replies for the current file, or for a URI the current map holds,
                        // update the notification; other progress replies fall through the
                        // remaining checks without effect.
                        if (isCurrentCache || cache.contains(fromUri)) {
                            long progressBytes = intent.getLongExtra("com.miritix.luckydube.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra("com.miritix.luckydube.extra.TOTAL_BYTES", 0);

                            // Extract filename from path
                            String filename = "";
                            {
                                // Takes the text after the last '/', or after the last '\\' when
                                // there is no '/'. For example, "/data/cache/track.mp3" gives
                                // "track.mp3", and a path with neither separator is shown whole.
                                String toPath = intent.getStringExtra("com.miritix.luckydube.extra.TO_PATH");
                                if (toPath != null) {
                                    filename = toPath;
                                    int p = toPath.lastIndexOf('/');
                                    if (p < 0) {
                                        p = toPath.lastIndexOf('\\');
                                    }
                                    if (p >= 0) {
                                        filename = toPath.substring(p + 1);
                                    }
                                }
                            }

                            Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                            notificationManager.notify(R.id.audio_download_notification, notification);
                            return;
                        }
                    }
                }
            }

            if ("com.miritix.luckydube.FileDownloader.broadcast.CANCELLED".equals(action)) {
                {
                    // Download cancelled

                    final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        // The status changes only in a map that is the reply's file or holds the
                        // URI.
                        if (isCurrentCache || cache.contains(fromUri)) {
                            cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        }
                        // A download started here ends here, even when the cache was switched
                        // meanwhile and the new map does not hold it.
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    return;
                }
            }

            if ("com.miritix.luckydube.FileDownloader.broadcast.ERROR".equals(action)) {
                {
                    // Download error
                    final String fromUri = intent.getStringExtra("com.miritix.luckydube.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (isCurrentCache || cache.contains(fromUri)) {
                            cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                            String errorMessage = intent.getStringExtra("com.miritix.luckydube.extra.ERROR_MESSAGE");
                            // A non-empty message goes out as ERROR with FILE and the message,
                            // exactly as broadcastError(fromUri, message) would send it; without
                            // one, the bare broadcastError() is sent.
                            if (errorMessage != null && errorMessage.length() > 0) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.miritix.luckydube.AudioCache.broadcast.ERROR");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcast.putExtra("com.miritix.luckydube.extra.FILE", fromUri);
                                broadcast.putExtra("com.miritix.luckydube.extra.ERROR_MESSAGE", errorMessage);
                                broadcastManager.sendBroadcast(broadcast);
                            } else {
                                broadcastError();
                            }
                        }
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Acts only on replies naming the save in flight, so a reply for an earlier save that was
     * replaced is ignored. Every outcome clears savingFileName, which allows the next save of that
     * name. Only SAVED moves lastSaveTime, so after a cancel or an error the map stays due for
     * saving.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.miritix.luckydube.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                {
                    // Saved complete

                    final String fileName = intent.getStringExtra("com.miritix.luckydube.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFileName)) {
                        // Save is complete
                        lastSaveTime = saveStartTime;
                        broadcastSaved(fileName);
                        savingFileName = "";

                        if (nextFileName != null && nextFileName.length() > 0) {
                            startLoader(nextFileName);
                            nextFileName = "";
                        }
                    }
                    return;
                }
            }

            if ("com.miritix.luckydube.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                {
                    // Save cancelled
                    final String fileName = intent.getStringExtra("com.miritix.luckydube.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFileName)) {
                        // Save is cancelled
                        broadcastCancelled(fileName);
                        savingFileName = "";

                        if (nextFileName != null && nextFileName.length() > 0) {
                            startLoader(nextFileName);
                            nextFileName = "";
                        }
                    }
                    return;
                }
            }

            if ("com.miritix.luckydube.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                {
                    // Save error

                    final String fileName = intent.getStringExtra("com.miritix.luckydube.extra.FILENAME");
                    if (fileName != null && fileName.equals(savingFileName)) {
                        // Save has failed
                        broadcastError();
                        savingFileName = "";

                        if (nextFileName != null && nextFileName.length() > 0) {
                            startLoader(nextFileName);
                            nextFileName = "";
                        }
                    }
                    return;
                }
            }
        }

        /**
         * Re-announces a confirmed save as the service's own AudioCache SAVED broadcast for
         * listeners outside the saver.
         */
        void broadcastSaved (final String fileName) {
            Intent intent = new Intent();
            intent.setAction("com.miritix.luckydube.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.miritix.luckydube.extra.FILENAME", fileName);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain LOADED makes the loaded file current only if its
     * name is still current; a LOADED with MERGE_AND_DELETE folds that file into the current map.
     * FILE_NOT_FOUND and ERROR stay silent for merges; for plain loads, they report
     * broadcastError() only when they name the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.miritix.luckydube.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                {
                    // Load complete

                    final String fileName = intent.getStringExtra("com.miritix.luckydube.extra.FILENAME");
                    if (fileName != null && fileName.length() > 0) {
                        boolean doMerge = intent.getBooleanExtra("com.miritix.luckydube.extra.MERGE_AND_DELETE", false);
                        if (doMerge) {
                            // Merge and delete
                            {
                                if (fileName != null && fileName.length() > 0) {
                                    // The current map's entries are merged into the loaded map,
                                    // which then becomes the current map under currentFileName.
                                    // The loaded file is deleted and marked not found, and its
                                    // registry entry is removed; stamping lastChangeTime makes the
                                    // result due for saving. Example: with "b" current, merging
                                    // "a" leaves map "a" plus b's entries registered as "b", and
                                    // "a" gone. If nothing is registered under the loaded name,
                                    // the reply is ignored.
                                    if (fileName.equals(currentFileName) == false) {
                                        AudioCacheMap cacheFile = findCache(fileName);
                                        if (cacheFile != null) {
                                            if (cacheFile != null) {
                                                cacheFile.deleteListener = deleteListener;
                                                cacheFile.statusListener = statusListener;
                                                if (cacheFile != cache && cache != null) {
                                                    cacheFile.mergeFrom(cache);
                                                }
                                                cache = cacheFile;
                                                registerCache(currentFileName, cache);
                                            }

                                            {
                                                // getFileStreamPath resolves the name inside the
                                                // app's private files directory. The delete result
                                                // is not checked, and the not-found mark below is
                                                // set either way.
                                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                                final String path = file.getAbsolutePath();
                                                if (file.exists()) {
                                                    FileDeleteTask task
                                                        = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                                        @Override
                                                        public void onDeleteResult(boolean success) {
                                                        }
                                                    });
                                                    task.execute(path);
                                                }
                                            }

                                            markNotFound(AudioCacheService.this, fileName);

                                            if (fileName != null && fileName.length() > 0) {
                                                if (cacheRegistry != null) {
                                                    cacheRegistry.remove(fileName);
                                                }
                                            }

                                            lastChangeTime = System.currentTimeMillis();

                                            broadcastLoaded(fileName);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // A load for a file that is no longer current is dropped; its map
                            // stays registered under its name.
                            if (fileName.equals(currentFileName)) {
                                // With merge true, the current map is merged into the map
                                // registered under this name when the two differ, so entries set
                                // while the load ran are carried over.
                                switchCache(fileName, true);
                                if (fileName.equals(nextFileName)) {
                                    nextFileName = "";
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                loadingFileName = "";
                            } else if (fileName.equals(loadingFileName)) {
                                loadingFileName = "";
                            }
                        }
                    }
                    return;
                }
            }

            if ("com.miritix.luckydube.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                {
                    // Load cancelled
                    final String fileName = intent.getStringExtra("com.miritix.luckydube.extra.FILENAME");
                    // Only the load in flight is reported; clearing loadingFileName lets
                    // startLoader try the same name again.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Load is cancelled
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                    return;
                }
            }

            if ("com.miritix.luckydube.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                {
                    // File not found

                    final String fileName = intent.getStringExtra("com.miritix.luckydube.extra.FILENAME");
                    // A missing file during a merge is marked, so loadAndMerge never requests it
                    // again. This branch does not return after a plain load, but the ERROR check
                    // below cannot match.
                    if (intent.getBooleanExtra("com.miritix.luckydube.extra.MERGE_AND_DELETE", false)) {
                        // Merge and delete file not found: don't broadcast error
                        markNotFound(AudioCacheService.this, fileName);
                        return;
                    }

                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // File not found
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.miritix.luckydube.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                {
                    // Load error

                    final String fileName = intent.getStringExtra("com.miritix.luckydube.extra.FILENAME");
                    // A failed merge is not marked not found, so a later loadAndMerge may try the
                    // same file again.
                    if (intent.getBooleanExtra("com.miritix.luckydube.extra.MERGE_AND_DELETE", false)) {
                        // Merge and delete: don't broadcast error
                        return;
                    }

                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Load has failed
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}

package com.miritix.luckydube;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the saver, loader and updater share: a cache file is an AudioCacheMap as JSON in the app's
 * private file of that name; each request is answered with a local broadcast; and a service that
 * AudioCacheService starts with startForegroundService shows a notification on the "audio_cache"
 * channel while it runs.
 */
abstract class CacheFileService extends IntentService {

    static final String EXTRA_FILENAME = "com.miritix.luckydube.extra.FILENAME";

    private final String name;
    /** The notification's text, which also serves as its id; 0 for a service that is not foreground. */
    private final int notificationTextId;
    /**
     * Set when the service is destroyed while its worker may still run, so unfinished work does
     * not take effect and is answered CANCELLED.
     */
    volatile boolean cancelled;

    CacheFileService(String name, int notificationTextId) {
        super(name);
        this.name = name;
        this.notificationTextId = notificationTextId;
    }

    /**
     * Every startForegroundService call has to be answered by startForeground, so each start
     * posts the notification again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Zero marks a service that never goes foreground, so it posts nothing.
        if (notificationTextId != 0) {
            startForeground(notificationTextId, buildNotification());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** The service is destroyed once its queue is done, so that is when it stops being foreground. */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (notificationTextId != 0) {
            stopForeground(true);
        }
        super.onDestroy();
    }

    /** Broadcasts com.miritix.luckydube.[name].broadcast.[result] with the given extras. */
    void reply(String result, Intent extras) {
        // For example, name "loader" and result "DONE" give the action
        // "com.miritix.luckydube.loader.broadcast.DONE".
        final Intent intent = new Intent("com.miritix.luckydube." + name + ".broadcast." + result);
        // An intent filter matches only if it lists every category of the intent, so receivers
        // have to list CATEGORY_DEFAULT too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads a cache file into a new map. A missing file throws FileNotFoundException; a malformed
     * one JSONException or IllegalArgumentException.
     */
    AudioCacheMap read(String fileName) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(fileName)) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        // Decoded as UTF-8, the same charset write uses.
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), AudioCacheService.defaultCacheSize());
    }

    /**
     * Writes the map to a new file that replaces the cache file only when complete, so a failed
     * or cancelled save leaves the last good file. Returns false when cancelled. The saver and the
     * updater may write the same file from their own threads; the lock makes the later writer
     * also the one with the later copy of the map.
     */
    boolean write(String fileName, AudioCacheMap map) throws IOException, JSONException {
        // Both writers of one file use the same ".new" name, which is safe only because they write
        // inside the lock.
        final String newName = fileName + ".new";
        // The lock is on the class, not the instance, because the saver and the updater are
        // separate service objects.
        synchronized (CacheFileService.class) {
            // The map is serialized inside the lock, so the copy that is written is never older
            // than one written before it.
            final byte[] text = map.toJson().toString().getBytes("UTF-8");
            try (OutputStream out = openFileOutput(newName, MODE_PRIVATE)) {
                out.write(text);
            }
            // Checked after the write and before the rename, so a cancel during the write still
            // leaves the old file in place.
            if (cancelled) {
                deleteFile(newName);
                return false;
            }
            final File file = getFileStreamPath(fileName);
            // The rename replaces the old file in one step, so a reader sees either the old file
            // or the new one, never a partial one.
            if (!getFileStreamPath(newName).renameTo(file)) {
                throw new IOException("Unable to save " + file);
            }
        }
        return true;
    }

    /** Makes the "audio_cache" channel if AudioCacheService has not made it yet. */
    private Notification buildNotification() {
        // Notification channels exist only from Android O; NotificationCompat ignores the channel
        // id before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel("audio_cache") == null) {
                final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(notificationTextId))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}

package com.miritix.luckydube;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was made for when that file is no longer the
 * current one: in the map registered under that name if there is one, so a later switch back
 * sees it, else in the map read from the file, or a new one if the file was never saved. Then it
 * saves the file and answers SAVED, CANCELLED or ERROR with the KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT extras of the request, so AudioCacheService can still start the autoplay.
 */
public class AudioCacheUpdater extends CacheFileService {

    private static final String EXTRA = "com.miritix.luckydube.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.string.audio_cache_updating);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // All three extras are required. If any is missing or empty, nothing is read or written
        // and the answer is ERROR.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    try {
                        cache = read(fileName);
                    } catch (FileNotFoundException e) {
                        // A file that was never saved starts a new map of the default size, with
                        // no delete listener.
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                cache.setFilePath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                result = write(fileName, cache) ? "SAVED" : "CANCELLED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                Log.w("AudioCacheUpdater", "Unable to record " + key + " in " + fileName, e);
            }
        }
        // The answer repeats the request's extras even on ERROR; key and path are null if they
        // were missing.
        final Intent extras = new Intent();
        extras.putExtra(EXTRA + "KEY", key);
        extras.putExtra(EXTRA + "PATH", path);
        extras.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast selects the Parcelable overload of putExtra; a missing intent is put as null.
        extras.putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        reply(result, extras);
    }
}

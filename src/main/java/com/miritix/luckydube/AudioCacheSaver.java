package com.miritix.luckydube;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

/**
 * Saves the cache that AudioCacheService registered under a file name to the private file of
 * that name, and answers SAVED, CANCELLED or ERROR with the FILENAME extra of the request.
 */
public class AudioCacheSaver extends CacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.string.audio_cache_saving);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR also stands when no cache is registered under the name.
        String result = "ERROR";
        final AudioCacheMap cache = AudioCacheService.findCache(fileName);
        if (cache != null) {
            try {
                // write returns false when the save was cancelled.
                result = write(fileName, cache) ? "SAVED" : "CANCELLED";
            } catch (IOException | JSONException e) {
                Log.w("AudioCacheSaver", "Unable to save " + fileName, e);
            }
        }
        final Intent extras = new Intent();
        extras.putExtra(EXTRA_FILENAME, fileName);
        reply(result, extras);
    }
}

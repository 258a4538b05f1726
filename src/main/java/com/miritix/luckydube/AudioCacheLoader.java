package com.miritix.luckydube;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a private cache file and registers the map under its name, where AudioCacheService finds
 * it on the LOADED answer. Answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing the
 * FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends CacheFileService {

    static final String EXTRA_MERGE_AND_DELETE = "com.miritix.luckydube.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            final AudioCacheMap cache = read(fileName);
            // A load cancelled while reading registers nothing, so no half-wanted map replaces one.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w("AudioCacheLoader", "Unable to load " + fileName, e);
            result = "ERROR";
        }
        final Intent extras = new Intent();
        extras.putExtra(EXTRA_FILENAME, fileName);
        extras.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        reply(result, extras);
    }
}

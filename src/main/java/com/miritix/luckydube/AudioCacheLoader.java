package com.miritix.luckydube;

import android.app.IntentService;
import android.content.Intent;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("issue 6: cache");
    }
}

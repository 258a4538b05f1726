package com.miritix.luckydube;

class CacheItem {
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    boolean sticky;
    String filePath;
    CacheState state;

    static CacheItem empty() {
        throw new UnsupportedOperationException("issue 6: cache");
    }
}

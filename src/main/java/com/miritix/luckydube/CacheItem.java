package com.miritix.luckydube;

/**
 * One download URI's entry in an AudioCacheMap: where its file goes, what the player and the
 * downloader last did with it, and where to resume playing it.
 */
class CacheItem {
    /**
     * An item holds only its most recent state, for the player and the downloader alike.
     */
    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /**
     * The downloaded mark: true while the item's file is downloaded and kept. A sticky item is
     * never dropped when the map makes room, so its file is never forgotten.
     */
    boolean sticky;
    /** The file the download is written to, in the cache folder. */
    String filePath;
    CacheState state;
    /** Size in bytes as set through AudioCacheApi.setItemSize; 0 when unknown. */
    int size;
    /** The partial file a running download fills before it becomes filePath. */
    String tempPath;
    /** Play position in milliseconds to resume the track at. */
    int resumePosition;

    CacheItem(String filePath) {
        this.filePath = filePath;
        state = CacheState.NONE;
        // tempPath starts as an empty string and is never null in a new item.
        tempPath = "";
    }

    /** A fresh item that no map holds, for lookups that find nothing. */
    static CacheItem empty() {
        // Each call builds a new item, so a caller that changes it changes no map.
        return new CacheItem("");
    }

    /**
     * Every field is a primitive, an enum or a String, so the copy shares nothing that can change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(filePath);
        item.sticky = sticky;
        item.state = state;
        item.size = size;
        item.tempPath = tempPath;
        item.resumePosition = resumePosition;
        return item;
    }
}

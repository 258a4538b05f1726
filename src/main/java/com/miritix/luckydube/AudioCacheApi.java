/*
 * Audio download cache operations: item state, size, downloaded flag and paths by key, downloads
 * by source URI, and choosing or merging cache files by name.
 */
package com.miritix.luckydube;

import android.app.PendingIntent;

interface AudioCacheApi {

    /**
     * AudioCacheMap calls it outside its lock, and only when a key's state really changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status);

    void setItemDownloaded(String key, boolean downloaded);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String fromUri);

    String getFilePath(String key);

    String getTempPath(String key);

    String getCacheDirectory();

    void selectCache(String fileName);

    void loadAndMerge(String fileName);
}

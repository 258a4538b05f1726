package com.miritix.luckydube;

class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private static UnsupportedOperationException todo() {
        return new UnsupportedOperationException("issue 6: cache");
    }

    void mergeFrom(AudioCacheMap other) { throw todo(); }
    void setStatus(String key, CacheItem.CacheState state) { throw todo(); }
    void setSize(String key, int size) { throw todo(); }
    void setSizeAndStatus(String key, int size, CacheItem.CacheState state) { throw todo(); }
    void setDownloaded(String key, boolean downloaded) { throw todo(); }
    boolean isDownloaded(String key) { throw todo(); }
    String getFilePath(String key) { throw todo(); }
    String getDirectory() { throw todo(); }
    String createTempPath(String key) { throw todo(); }
    void setTempPath(String key, String path) { throw todo(); }
    CacheItem.CacheState getStatus(String key) { throw todo(); }
    CacheItem getItem(String key) { throw todo(); }
    boolean contains(String key) { throw todo(); }
    String getTempPath(String key) { throw todo(); }
}

package com.miritix.luckydube;

class LoadResult {
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static LoadResult empty() {
        throw new UnsupportedOperationException("issue 4: track info");
    }

    String getName() {
        throw new UnsupportedOperationException("issue 4: track info");
    }
}

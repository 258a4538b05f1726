package com.miritix.luckydube;

/**
 * What a track-info lookup found: a stream's status (online flag, listener counts, bitrate) and a
 * name, the song a stream is playing or the title tag of a file. The counts are format arguments
 * of the screen's status lines.
 */
class LoadResult {

    // The screen compares results with empty() by identity, so "nothing found" is one instance.
    private static final LoadResult EMPTY = new LoadResult("");

    private final String name;
    /**
     * The server's stream status field, taken as a number.
     */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /**
     * The bitrate as the server reports it.
     */
    int bitrate;

    LoadResult(String name) {
        // Never null: the screen asks for the name's length without a check.
        this.name = name != null ? name : "";
    }

    /**
     * One shared instance, so its fields must not be set, or every empty result would change.
     */
    static LoadResult empty() {
        return EMPTY;
    }

    String getName() {
        return name;
    }
}

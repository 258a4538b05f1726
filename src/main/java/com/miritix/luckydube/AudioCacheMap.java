package com.miritix.luckydube;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by download URI, and the cache folder their files go
 * to. AudioCacheService changes a map on the main thread while the saver, loader and updater read
 * or fill it on their worker threads, so every access holds the map's lock.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean deleted);
    }

    /** Holds nothing: with no capacity, its setters never add an item. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Read under the lock but called after the lock is released.
     */
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Zero or less holds nothing: add and put never take a new key.
     */
    private final int capacity;
    // Insertion order, so the eldest item comes first when the map makes room.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the items of another map. An item in both takes the other map's copy, which is the
     * newer one, but a download that only this map's copy has is kept with its file.
     */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copied under the other map's lock alone, so two maps merging each other cannot deadlock.
        final List<Map.Entry<String, CacheItem>> entries = other.copyEntries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem mine = items.get(entry.getKey());
                final CacheItem theirs = entry.getValue();
                // Example: this map's copy was downloaded to its own path and the other map's copy
                // was not. The merged item keeps sticky and that path, and takes the other copy's
                // state and size.
                if (mine != null && mine.sticky && !theirs.sticky) {
                    theirs.sticky = true;
                    theirs.filePath = mine.filePath;
                }
                // New keys past capacity make put drop the eldest item and delete its file.
                put(entry.getKey(), theirs);
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> copyEntries() {
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Items are copied so that changes to the entries, such as mergeFrom's, never touch
            // this map's items outside its lock.
            entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /** A change of state is reported to the status listener; setting the same state is not. */
    void setStatus(String key, CacheItem.CacheState state) {
        // The listener is called after the lock is released, so a slow or locking listener cannot
        // hold up other threads on this map.
        final AudioCacheApi.StatusListener listener;
        synchronized (this) {
            final CacheItem item = add(key);
            // Nothing is reported for an empty key or a map with no capacity.
            if (item == null || item.state == state) {
                return;
            }
            item.state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized void setSize(String key, int size) {
        final CacheItem item = add(key);
        if (item != null) {
            item.size = size;
        }
    }

    /**
     * These are two separate locked steps, so another thread may see the new size before the new
     * state.
     */
    void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setStatus(key, state);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        final CacheItem item = add(key);
        if (item != null) {
            item.sticky = downloaded;
        }
    }

    synchronized boolean isDownloaded(String key) {
        final CacheItem item = find(key);
        return item != null && item.sticky;
    }

    /** Records where a download of the key was written when that differs from the derived path. */
    synchronized void setFilePath(String key, String path) {
        final CacheItem item = add(key);
        if (item != null) {
            item.filePath = path;
        }
    }

    /**
     * The key's file: the item's own path, or for a URI with no item the path its download would
     * get. A path in the cache folder is already a file path and comes back as it is, which lets
     * callers pass an item's filePath in place of its key.
     */
    synchronized String getFilePath(String key) {
        // A null or empty key has no file.
        if (key == null || key.length() == 0) {
            return "";
        }
        final CacheItem item = find(key);
        // An item's own path wins, even when it lies outside the cache folder.
        if (item != null) {
            return item.filePath;
        }
        // The separator is part of the test, so a folder whose name only starts the same, such as
        // audio_cache2, is not taken for the cache folder.
        if (key.startsWith(getDirectory() + File.separator)) {
            return key;
        }
        return pathFor(key);
    }

    /** Where the key's download goes in the cache folder. */
    private String pathFor(String key) {
        return new File(getDirectory(), fileNameFor(key)).getAbsolutePath();
    }

    /**
     * The app's own folder on external storage (the manifest's package under Android/data), found
     * without a Context. The system removes it with the app.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.miritix.luckydube/files/audio_cache").getAbsolutePath();
    }

    /** The partial file the fetcher fills for the key's download. */
    String createTempPath(String key) {
        // Built from getFilePath, so a download recorded at another path gets its partial file
        // beside that path.
        return FileFetcher.partialFile(new File(getFilePath(key))).getAbsolutePath();
    }

    synchronized void setTempPath(String key, String path) {
        final CacheItem item = add(key);
        if (item != null) {
            item.tempPath = path;
        }
    }

    synchronized String getTempPath(String key) {
        final CacheItem item = find(key);
        return item != null ? item.tempPath : "";
    }

    synchronized void setResumePosition(String key, int position) {
        final CacheItem item = add(key);
        if (item != null) {
            item.resumePosition = position;
        }
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        final CacheItem item = find(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy, so callers on other threads read one consistent item; CacheItem.empty() if none. */
    synchronized CacheItem getItem(String key) {
        final CacheItem item = find(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    synchronized boolean contains(String key) {
        return find(key) != null;
    }

    /**
     * The field names here must match those read in fromJson, or saved files will not load.
     */
    synchronized JSONObject toJson() throws JSONException {
        final JSONArray list = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            final JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("state", item.state.name());
            json.put("sticky", item.sticky);
            json.put("filePath", item.filePath);
            json.put("tempPath", item.tempPath);
            json.put("size", item.size);
            json.put("resumePosition", item.resumePosition);
            list.put(json);
        }
        return new JSONObject().put("items", list);
    }

    /** An unknown state name throws IllegalArgumentException, like a malformed file. */
    static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        // The map has no delete listener here. Files dropped to stay within capacity while the
        // items are put are deleted without any report.
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        final JSONArray list = json.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            final JSONObject entry = list.getJSONObject(i);
            // Every field is required; a missing one throws JSONException.
            final CacheItem item = new CacheItem(entry.getString("filePath"));
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.sticky = entry.getBoolean("sticky");
            item.tempPath = entry.getString("tempPath");
            item.size = entry.getInt("size");
            item.resumePosition = entry.getInt("resumePosition");
            map.put(entry.getString("uri"), item);
        }
        return map;
    }

    /**
     * The file name of a URI's download: the SHA-256 digest of the whole URI, so two URIs never
     * share a file, then the URI's own file name, which keeps the extension and reads well in the
     * download notification.
     */
    static String fileNameFor(String uri) {
        String name = uri;
        final int end = indexOfAny(name, "?#");
        if (end >= 0) {
            name = name.substring(0, end);
        }
        // Anything other than letters, digits, dot, underscore and hyphen becomes an underscore,
        // so "my song.mp3" gives "my_song.mp3".
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 100 characters are kept so the extension survives. With the 64 digits and the
        // hyphen, a name is at most 165 characters.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        final StringBuilder builder = new StringBuilder();
        try {
            // UTF-8 is fixed so the same URI gives the same name on every device.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(uri.getBytes(Charset.forName("UTF-8")));
            for (byte b : digest) {
                // Each byte gives two lower-case hex digits, high half first, so 32 bytes give 64
                // characters. The masks keep the sign of a negative byte out.
                builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
        // A URI ending in a slash has no name part and gets the digest alone.
        if (name.length() > 0) {
            builder.append('-').append(name);
        }
        return builder.toString();
    }

    private static int indexOfAny(String text, String characters) {
        for (int i = 0; i < text.length(); i++) {
            if (characters.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A lookup never adds an item.
     */
    private CacheItem find(String key) {
        return key != null ? items.get(key) : null;
    }

    /** The key's item, added when missing; null for an empty key or a map with no capacity. */
    private CacheItem add(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        // Only a new key is refused when there is no capacity; an existing key's item is still
        // returned.
        if (item == null && capacity > 0) {
            item = new CacheItem(pathFor(key));
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        // Replacing an existing key never makes room, so only new keys count against capacity.
        if (!items.containsKey(key)) {
            if (capacity <= 0) {
                return;
            }
            // When every item is kept or downloading, nothing is dropped and the map goes past
            // capacity.
            if (items.size() >= capacity) {
                dropEldest();
            }
        }
        items.put(key, item);
    }

    /**
     * Makes room for one item: the eldest item that is neither kept as a download nor being
     * downloaded goes, and a file it left in the cache folder is deleted with it, so no file stays
     * that no item knows. A map full of such items grows instead.
     */
    private void dropEldest() {
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            final CacheItem item = entry.getValue();
            // Dropping a sticky item would lose a kept download, and dropping a queued or
            // downloading item would lose a file being written.
            if (!item.sticky && item.state != CacheItem.CacheState.QUEUED && item.state != CacheItem.CacheState.DOWNLOADING) {
                iterator.remove();
                final File file = new File(item.filePath);
                if (file.exists()) {
                    // The listener hears only about files that existed, and learns whether the
                    // delete succeeded. The item is gone either way.
                    final boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(entry.getKey(), item.filePath, deleted);
                    }
                }
                // Only one item is dropped per call, since put needs room for just one.
                return;
            }
        }
    }
}

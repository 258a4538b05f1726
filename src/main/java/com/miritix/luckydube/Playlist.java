package com.miritix.luckydube;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, and the order in which the tracks follow each
 * other under the shuffle and repeat modes. Playlists are built on a manager's worker thread and
 * handed to the main thread, so building and reading publish their result under the class lock
 * that checkConsistency takes.
 */
class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where a playlist comes from: AUTOMATIC ones are built from the app's own arrays. */
    enum Source { AUTOMATIC }

    /** MANUAL moves are the user's; TRACK_ENDED ones follow the end of a track. */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The application context, kept by the builder and by needsExpansion, so that an expander
     * can open the playlist files among the assets.
     */
    private static Context appContext;

    /**
     * One generator serves every playlist, so the orders drawn differ from shuffle to shuffle.
     */
    private static final Random random = new Random();

    String id;
    String name;
    String description;
    String format;
    Source source;
    String language;
    /** The assets folder that holds the asset tracks, or null for the top of the assets. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayState playState = AudioService.PlayState.Stopped;

    private final List<AudioItem> items;
    /**
     * Either -1 for no current track or a valid index: setCurrentIndex never keeps anything else.
     */
    private int currentIndex = -1;
    /** The play order as track indexes while shuffling; null until the first shuffle. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // A copy, so later changes to the caller's list, such as the builder's, do not reach the
        // playlist.
        this.items = new ArrayList<>(items);
    }

    /**
     * Waits for any playlist that another thread is publishing, so that the fields of a playlist
     * handed over by a manager are seen whole.
     */
    static void checkConsistency() {
        synchronized (Playlist.class) {
            // Taking the lock is the point: it orders this thread after the publisher.
        }
    }

    private static void publish() {
        synchronized (Playlist.class) {
            // Releasing the lock makes the new playlist's fields visible to checkConsistency.
        }
    }

    private static void keepContext(Context context) {
        if (context != null)
            appContext = context.getApplicationContext();
    }

    /** True when any of the tracks is a playlist file that stands for the tracks it lists. */
    static boolean needsExpansion(Context context, int trackTypesArrayRes, int filesArrayRes) {
        keepContext(context);
        for (String file : context.getResources().getStringArray(filesArrayRes)) {
            if (isPlaylistFile(file))
                return true;
        }
        return false;
    }

    static boolean isPlaylistFile(String file) {
        // Case is ignored, so "LIST.M3U" counts too; Locale.US keeps the lowering the same
        // whatever the device's language.
        return file != null && file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the playlist leaves no current track. */
    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 check keeps "no track" from matching itself when there is no current track.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared with isSameItem, so an equal track in another playlist is found
            // too.
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A track without a uri never matches, not even a null uri.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The same playlist, perhaps in another version: both carry the same id. */
    boolean matches(Playlist other) {
        // A playlist without an id matches nothing; sameAs still counts it equal to itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same order. */
    boolean sameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** The same playlist with the same tracks and the same current track. */
    boolean sameAs(Playlist other) {
        // Taken first, so an id-less playlist is the same as itself.
        if (other == this)
            return true;
        return matches(other) && sameTracks(other) && currentIndex == other.currentIndex;
    }

    /** Draws a new play order that starts with the current track, if there is one. */
    void shuffle() {
        // Every track but the current one is shuffled, and the current one then goes first. With 5
        // tracks and track 2 current, 0, 1, 3, 4 are shuffled into, say, [4, 0, 3, 1] and the
        // order is [2, 4, 0, 3, 1]. With no current track all five are shuffled.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                indexes.add(i);
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex))
            indexes.add(0, currentIndex);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        // An order is drawn lazily the first time shuffling is used, and again when its length no
        // longer equals the track count.
        if (order == null || order.length != items.size())
            shuffle();
        return true;
    }

    private int positionOf(int index) {
        if (!isShuffled())
            return index;
        // Returns -1 when the track is not in the order; advance then goes to position 0.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private int indexAt(int position) {
        // position must lie in 0 to size() - 1.
        return isShuffled() ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the
     * last track only a repeating playlist starts again, and a user's move repeats under either
     * repeat mode. Returns false when there is no next track.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // Returns true without moving, so the same track plays again.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // With no current track, playback starts at the first position.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            // A user's move wraps under ONE_TRACK or ALL_TRACKS; a track's end wraps only under
            // ALL_TRACKS.
            boolean wrap = reason == AdvanceReason.MANUAL ? repeatMode != RepeatMode.OFF : repeatMode == RepeatMode.ALL_TRACKS;
            if (!wrap)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the track before in play order; before the first only a repeating playlist wraps. */
    boolean previous() {
        if (items.isEmpty())
            return false;
        // With no current track, previous goes to the first position.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            // Either repeat mode wraps to the last position: with 4 tracks, position 3.
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes playlists from the app's own arrays: one track per entry, its type one of asset, file,
     * url or stream.
     */
    static class Builder {
        String name;
        Source source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;

        private final String packageName;
        private final List<AudioItem> tracks = new ArrayList<>();

        Builder(Context context) {
            keepContext(context);
            packageName = context.getPackageName();
        }

        Builder withTracks(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes, int trackTypesArrayRes) {
            Resources res = context.getResources();
            tracks.addAll(toItems(res.getStringArray(filesArrayRes), res.getStringArray(titlesArrayRes),
                    res.getStringArray(descriptionsArrayRes), res.getStringArray(trackTypesArrayRes)));
            return this;
        }

        /** The id names the screen that owns the playlist, so each screen's playlist is its own. */
        Playlist build() {
            // E.g. owner "com.example.MainActivity" and name "Hits" give
            // "com.example.MainActivity/Hits"; with no owner the package name stands first.
            Playlist playlist = new Playlist((ownerClass != null ? ownerClass : packageName) + "/" + name, name, tracks);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Drawn while there is no current track, so every track is shuffled.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // After every field is set, so a thread that then calls checkConsistency sees them
            // all.
            publish();
            return playlist;
        }
    }

    /** One track per entry of the four arrays; a missing title or description is left empty. */
    static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> items = new ArrayList<>();
        // files sets the count. trackTypes must be at least as long, or indexing it throws; titles
        // and descriptions may be shorter.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    files[i], AudioItem.Source.fromType(trackTypes[i])));
        }
        return items;
    }

    /**
     * Builds a playlist from the app's arrays, replacing each M3U playlist entry with the tracks
     * that it lists. It can be cancelled from another thread; a cancelled or failed build gives
     * null.
     */
    static class PlaylistExpander {
        String description;
        String format;
        Source source;
        String language;

        private final String id;
        private final String name;
        private List<AudioItem> entries;
        /**
         * Volatile because cancel and the state checks come from other threads than build.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            entries = toItems(files, titles, descriptions, trackTypes);
            started = true;
            return this;
        }

        /** True from setTracks until build begins. */
        boolean isStarted() {
            return started && !running;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        Playlist build() {
            running = true;
            // running is set before started is cleared, so the expander never looks neither
            // started nor running.
            started = false;
            try {
                List<AudioItem> tracks = new ArrayList<>();
                for (AudioItem entry : entries) {
                    // Checked before each entry; readM3u also checks between lines.
                    if (cancelled)
                        return null;
                    if (isPlaylistFile(entry.uri))
                        tracks.addAll(readM3u(entry));
                    else
                        tracks.add(entry);
                }
                Playlist playlist = new Playlist(id, name, tracks);
                playlist.description = description;
                playlist.format = format;
                playlist.source = source;
                playlist.language = language;
                publish();
                // A cancel that comes during the last steps still gives null.
                return cancelled ? null : playlist;
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Cleared on every way out, including cancel and failure.
                running = false;
            }
        }

        /**
         * Reads an M3U file: each location line is a track, titled by the #EXTINF line before it
         * or else by its file name. Relative locations lie beside the M3U file; web addresses are
         * url tracks, or stream tracks when the M3U itself is a stream.
         */
        private List<AudioItem> readM3u(AudioItem entry) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            // "music/list.m3u" gives "music/"; a name without a slash gives "".
            String base = entry.uri.lastIndexOf('/') >= 0 ? entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1) : "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(openEntry(entry), StandardCharsets.UTF_8));
            try {
                String title = null;
                String line;
                // A cancel stops reading and returns the tracks read so far; build then gives
                // null.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,My Song" gives "My Song"; a line without a comma leaves no
                        // title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        AudioItem.Source trackSource = entry.source;
                        String location = line;
                        // "://" marks a web address; the tracks of a stream M3U stay streams.
                        if (line.contains("://")) {
                            if (trackSource != AudioItem.Source.STREAM)
                                trackSource = AudioItem.Source.URL;
                        } else if (!line.startsWith("/")) {
                            // "music/" + "a.mp3" gives "music/a.mp3"; a path from "/" is kept as
                            // it is.
                            location = base + line;
                        }
                        if (title == null || title.length() == 0)
                            title = location.substring(location.lastIndexOf('/') + 1);
                        tracks.add(new AudioItem(title, entry.description, location, trackSource));
                        // An #EXTINF title applies to the next location only.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
            return tracks;
        }

        private InputStream openEntry(AudioItem entry) throws IOException {
            switch (entry.source) {
                case ASSET:
                    // The context is kept by the builder, needsExpansion and PlaylistFile.read;
                    // without one the asset counts as missing.
                    if (appContext == null)
                        throw new FileNotFoundException(entry.uri);
                    return appContext.getAssets().open(entry.uri);
                case FILE:
                    return new FileInputStream(entry.uri);
                default:
                    // URL, stream and any other source are opened as web addresses.
                    return new URL(entry.uri).openStream();
            }
        }
    }

    /**
     * A playlist kept as JSON in the app's private files. Opening reads the file and its
     * modification time; read turns it into a playlist. Setting the state to CANCELLED from
     * another thread stops a read or a write.
     */
    static class PlaylistFile {

        enum State { IDLE, READING, WRITING, DONE, INVALID, CANCELLED }

        /**
         * Volatile because another thread cancels by writing CANCELLED.
         */
        volatile State state = State.IDLE;
        /** When the file was last written, in milliseconds since the epoch. */
        long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
            playlist = null;
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isWriting() {
            return state == State.WRITING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** True when the file was read but holds no playlist. */
        boolean isInvalid() {
            return state == State.INVALID;
        }

        void open(Context context, String fileName) throws IOException {
            File file = context.getFileStreamPath(fileName);
            // A missing file throws before the state changes, so it stays as it was.
            if (!file.exists())
                throw new FileNotFoundException(file.getPath());
            state = State.READING;
            timestamp = file.lastModified();
            StringBuilder text = new StringBuilder();
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            try {
                char[] buffer = new char[4096];
                int count;
                // A cancel returns here with json still unset, so read gives null.
                while ((count = reader.read(buffer)) > 0) {
                    if (state == State.CANCELLED)
                        return;
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                json = new JSONObject(text.toString());
                // setState keeps a cancel that came in during parsing.
                setState(State.DONE);
            } catch (JSONException e) {
                setState(State.INVALID);
            }
        }

        /** The playlist that open read; null when it was cancelled or the file was invalid. */
        Playlist read(Context context) throws IOException {
            keepContext(context);
            // json is null when open was not called, was cancelled or found no JSON.
            if (json == null || state == State.CANCELLED)
                return null;
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length() && state != State.CANCELLED; i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required: a track without them makes the file invalid. A
                    // missing title or description reads as "".
                    AudioItem item = new AudioItem(track.optString("title"), track.optString("description"), track.getString("uri"),
                            AudioItem.Source.fromType(track.getString("type")));
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    items.add(item);
                }
                Playlist result = new Playlist(json.getString("id"), optString(json, "name"), items);
                result.description = optString(json, "description");
                result.format = optString(json, "format");
                result.language = optString(json, "language");
                result.folder = optString(json, "folder");
                // An unknown name throws and is reported as not a playlist.
                if (json.has("source"))
                    result.source = Source.valueOf(json.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                // An index out of range leaves no current track.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                publish();
                return state == State.CANCELLED ? null : result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(State.INVALID);
                // The state becomes INVALID unless a cancel came first.
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        /** Writes beside the file first and then replaces it, so a reader never sees half a file. */
        void write(Context context, String fileName) throws IOException {
            // Set directly, not with setState, so a new write clears an earlier cancel.
            state = State.WRITING;
            JSONObject out = new JSONObject();
            try {
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                // put with a null value leaves the key out, and read's optString gives null for it
                // again.
                out.put("description", playlist.description);
                out.put("format", playlist.format);
                out.put("language", playlist.language);
                out.put("folder", playlist.folder);
                if (playlist.source != null)
                    out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("type", item.source.toType());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            File target = context.getFileStreamPath(fileName);
            // Beside the target, in the same folder, so renaming replaces the file in one step.
            File temp = new File(target.getPath() + ".tmp");
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8);
            try {
                writer.write(out.toString());
            } finally {
                writer.close();
            }
            // Cancel is checked once the whole text is written; the old file then stays as it was.
            if (state == State.CANCELLED) {
                temp.delete();
                throw new InterruptedIOException("Writing " + fileName + " was cancelled");
            }
            if (!temp.renameTo(target))
                throw new IOException("Unable to replace " + target.getPath());
            // Taken from the replaced file, as open would read it.
            timestamp = target.lastModified();
            setState(State.DONE);
        }

        /** A cancel that came in meanwhile stays. */
        private void setState(State newState) {
            if (state != State.CANCELLED)
                state = newState;
        }

        private static String optString(JSONObject json, String key) {
            // isNull holds for a missing key and for JSON null, so both give null rather than ""
            // or "null".
            return json.isNull(key) ? null : json.optString(key, null);
        }
    }
}

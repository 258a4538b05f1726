package com.miritix.luckydube;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name, a file path or a web address, as the source
 * says.
 */
class AudioItem implements Parcelable {

    /** Where a track comes from; the lower-case names are the track types of the playlists. */
    enum Source {
        ASSET, FILE, URL, STREAM;

        boolean isStream() {
            return this == STREAM;
        }

        /**
         * Surrounding space and case are ignored, so " Stream " gives STREAM. An unknown type
         * throws IllegalArgumentException, and a null type throws NullPointerException.
         */
        static Source fromType(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }

        String toType() {
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * This one instance is shared by every caller, so its fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    String title;
    String description;
    String uri;
    String artist;
    String album;
    String year;
    Source source;

    AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    /** An item that is the same as no real track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both name the same track. */
    static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameItem(b);
    }

    /**
     * Only source and URI count. Title, description and tags do not, so a retitled track is still
     * the same item.
     */
    boolean isSameItem(AudioItem other) {
        return other != null && source == other.source && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** A file on the web can be kept on the device; a live stream has no end to download. */
    boolean isDownloadable() {
        return source == Source.URL;
    }

    /** Only a web address means something to whoever the track is shared with. */
    boolean isShareable() {
        return source == Source.URL || source == Source.STREAM;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel, which reads the same seven strings in turn.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source goes by name and is read back with valueOf, so it must not be null and the
        // enum names must not change.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, uri, Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

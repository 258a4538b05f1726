package com.miritix.luckydube;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * The device's part under Robolectric: mounted storage, a phone, settings that only the user lets
 * the app change, and a WAV decoder in place of
 * the media codecs. A WAV file read through a file descriptor, at a path or at a web address gets
 * its real length for MediaPlayer and its RIFF INFO tags (INAM, IART, IPRD, ICRD) for
 * MediaMetadataRetriever; a web address that answers with anything else plays as a live stream,
 * with no end. Any other source is one the device cannot decode. MediaMetadataRetriever decodes
 * paths and web addresses through Retriever, which the start example installs; the tests register
 * the tags of a path themselves.
 */
final class Device {

    private Device() {
    }

    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Changing system settings waits for the user's consent, which grants WRITE_SETTINGS.
        ((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Each descriptor given to a player is decoded first and then known by the key decode
        // returns.
        DataSource.setFileDescriptorTransform(Device::decode);
        // A path or a web address is decoded when a player first meets it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> decode((String) ReflectionHelpers.getField(source, "dataSource")));
    }

    /** MediaMetadataRetriever on this device: it decodes a path or a web address as MediaPlayer does. */
    @Implements(MediaMetadataRetriever.class)
    public static final class Retriever extends ShadowMediaMetadataRetriever {
        @Override
        @Implementation
        protected void setDataSource(String path) {
            // The tags have to be registered before super looks them up by this path.
            decode(path);
            super.setDataSource(path);
        }
    }

    /** Bytes of a source at a position, as FileChannel reads them. */
    private interface Source {
        int read(ByteBuffer into, long position) throws IOException;
    }

    /** Reads the WAV file at the descriptor and registers what a decoder would find in it. */
    private static String decode(FileDescriptor fd, long offset) {
        // The offset is part of the key, so two tracks at different offsets in one package file
        // get different keys.
        String key = "fd:" + System.identityHashCode(fd) + ":" + offset;
        try {
            decode(key, new FileInputStream(fd).getChannel()::read, offset);
        } catch (IOException e) {
            // An unreadable file registers nothing, so playing it fails as on a device.
        }
        return key;
    }

    /**
     * Reads the WAV file at a path or a web address, registers what a decoder would find in it and
     * returns what MediaPlayer finds, or null when the device cannot decode it.
     */
    private static ShadowMediaPlayer.MediaInfo decode(String address) {
        try {
            // Anything that is not an http or https address is a path, and only a regular file is
            // decoded.
            if (!address.startsWith("http:") && !address.startsWith("https:")) {
                if (!new File(address).isFile())
                    return null;
                try (FileChannel channel = FileChannel.open(Paths.get(address))) {
                    return decode(address, channel::read, 0);
                }
            }
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                byte[] head = in.readNBytes(12);
                ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                // The length is checked first, because isWave reads 12 bytes from the array and a
                // shorter head would not hold them.
                if (head.length < 12 || !isWave(header)) {
                    // A live stream reports no length, and its end never comes.
                    ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
                    // The default events are dropped, and the only event left is a no-op at the
                    // furthest offset.
                    live.events.clear();
                    live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(address), live);
                    return live;
                }
                // The RIFF size counts the bytes after byte 8, and "WAVE" is 4 of them. A size of
                // 36 reads 32 more bytes, for a 44-byte file.
                byte[] rest = in.readNBytes(header.getInt(4) - 4);
                ByteBuffer file = ByteBuffer.allocate(12 + rest.length).put(head).put(rest);
                return decode(address, (into, position) -> {
                    // As FileChannel does, a read at or past the end returns -1.
                    int count = (int) Math.min(into.remaining(), file.capacity() - position);
                    if (count <= 0)
                        return -1;
                    into.put(file.array(), (int) position, count);
                    return count;
                }, 0);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Registers under the key what a decoder finds in the WAV file at the offset of the source. */
    private static ShadowMediaPlayer.MediaInfo decode(String key, Source channel, long offset) throws IOException {
        ShadowMediaPlayer.MediaInfo info = null;
        ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        channel.read(header, offset);
        if (!isWave(header))
            return null;
        // The descriptor may be a whole package file, so the RIFF size bounds the reading.
        long end = offset + 8 + (header.getInt(4) & 0xffffffffL);
        long position = offset + 12;
        int byteRate = 0;
        ByteBuffer chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks are read only while a whole 8-byte header fits before the end and is read in
        // full.
        while (position + 8 <= end && channel.read(chunk.clear(), position) == 8) {
            String id = ascii(chunk, 0);
            int size = chunk.getInt(4);
            // The samples are never read: only the data chunk's size counts.
            ByteBuffer body = ByteBuffer.allocate(id.equals("data") ? 0 : size).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(body, position + 8);
            // The byte rate sits at byte 8 of the fmt chunk. A data chunk seen before fmt
            // registers no length.
            if (id.equals("fmt "))
                byteRate = body.getInt(8);
            else if (id.equals("data") && byteRate > 0)
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), info = new ShadowMediaPlayer.MediaInfo((int) (size * 1000L / byteRate), 0));
            else if (id.equals("LIST") && "INFO".equals(ascii(body, 0)))
                readTags(key, body);
            // Chunks start on even offsets, so an odd size is followed by one pad byte: a size of
            // 5 puts the next header 14 bytes on.
            position += 8 + size + (size & 1);
        }
        return info;
    }

    private static void readTags(String key, ByteBuffer body) {
        // The first 4 bytes are the "INFO" type. The tags after it are padded like chunks.
        for (int at = 4; at + 8 <= body.limit(); ) {
            String id = ascii(body, at);
            int size = body.getInt(at + 4);
            // Tag values end in NUL bytes, and these are removed from the text.
            String value = new String(body.array(), at + 8, size, StandardCharsets.UTF_8).replace("\0", "");
            int metadataKey = id.equals("INAM") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                    : id.equals("IART") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                    : id.equals("IPRD") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                    : id.equals("ICRD") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
            if (metadataKey != -1)
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(key), metadataKey, value);
            at += 8 + size + (size & 1);
        }
    }

    private static boolean isWave(ByteBuffer header) {
        // Bytes 4 to 7 hold the size, so only bytes 0 to 3 and 8 to 11 are compared.
        return "RIFF".equals(ascii(header, 0)) && "WAVE".equals(ascii(header, 8));
    }

    private static String ascii(ByteBuffer buffer, int at) {
        // This reads the backing array and ignores the buffer's position, so the buffer must have
        // an array with at least at + 4 bytes.
        return new String(buffer.array(), at, 4, StandardCharsets.US_ASCII);
    }
}

package com.miritix.luckydube;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * The device's part under Robolectric: mounted storage, a phone, settings that only the user lets
 * the app change, and a WAV decoder in place of
 * the media codecs. A WAV file read through a file descriptor gets its real length for
 * MediaPlayer and its RIFF INFO tags (INAM, IART, IPRD, ICRD) for MediaMetadataRetriever; any
 * other source is one the device cannot decode.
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
        DataSource.setFileDescriptorTransform(Device::decode);
    }

    /** Reads the WAV file at the descriptor and registers what a decoder would find in it. */
    private static String decode(FileDescriptor fd, long offset) {
        String key = "fd:" + System.identityHashCode(fd) + ":" + offset;
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
            channel.read(header, offset);
            if (!"RIFF".equals(ascii(header, 0)) || !"WAVE".equals(ascii(header, 8)))
                return key;
            // The descriptor may be a whole package file, so the RIFF size bounds the reading.
            long end = offset + 8 + (header.getInt(4) & 0xffffffffL);
            long position = offset + 12;
            int byteRate = 0;
            ByteBuffer chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            while (position + 8 <= end && channel.read(chunk.clear(), position) == 8) {
                String id = ascii(chunk, 0);
                int size = chunk.getInt(4);
                // The samples are never read: only the data chunk's size counts.
                ByteBuffer body = ByteBuffer.allocate(id.equals("data") ? 0 : size).order(ByteOrder.LITTLE_ENDIAN);
                channel.read(body, position + 8);
                if (id.equals("fmt "))
                    byteRate = body.getInt(8);
                else if (id.equals("data") && byteRate > 0)
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo((int) (size * 1000L / byteRate), 0));
                else if (id.equals("LIST") && "INFO".equals(ascii(body, 0)))
                    readTags(key, body);
                position += 8 + size + (size & 1);
            }
        } catch (IOException e) {
            // An unreadable file registers nothing, so playing it fails as on a device.
        }
        return key;
    }

    private static void readTags(String key, ByteBuffer body) {
        for (int at = 4; at + 8 <= body.limit(); ) {
            String id = ascii(body, at);
            int size = body.getInt(at + 4);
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

    private static String ascii(ByteBuffer buffer, int at) {
        return new String(buffer.array(), at, 4, StandardCharsets.US_ASCII);
    }
}

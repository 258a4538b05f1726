package com.miritix.luckydube;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a playlist track the device's ringtone, notification sound or alarm: copies it into the
 * shared folder for that kind of sound, adds the copy to the media store as that kind of sound,
 * and makes it the default for the type. Reports RINGTONE_SET or ERROR as a local broadcast.
 * The screen has already checked the storage, the consents and the kind of track.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.miritix.luckydube.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.miritix.luckydube.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.miritix.luckydube.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.miritix.luckydube.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.miritix.luckydube.SetRingtoneService.ERROR";

    private LocalBroadcastManager broadcaster;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches no ringtone type, so directoryForType gives null and ERROR is sent.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = directoryForType(type);

        // Becomes true only once the default is changed; every other path broadcasts ERROR.
        boolean set = false;
        // A live stream has no end to copy; assets, files and web tracks are copied.
        if (item != null && directory != null && !item.source.isStream()) {
            try {
                Uri uri = addSound(item, folder, directory, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    set = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                // The media store or the settings refused the app.
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // The media store refused the values, e.g. a file that is not audio.
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent must
        // match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Any other type, such as TYPE_ALL, gives null.
     */
    private static String directoryForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the track into the shared folder and returns its media store entry, or null when the
     * media store did not take it.
     */
    private Uri addSound(AudioItem item, String folder, String directory, int type) throws IOException {
        // A web track is named by the last segment of its address's path.
        String name = item.source == AudioItem.Source.URL ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // "Tone.MP3" looks up "mp3", giving audio/mpeg; without a dot, dot is -1 and the whole
        // name is looked up.
        int dot = name.lastIndexOf('.');
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)));
        // Exactly one of the three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // The track is opened first, so that a missing one leaves no empty entry behind.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store owns the shared folders and refuses file paths:
                // it places the file by folder and name, and the track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    copy(in, resolver.openOutputStream(uri));
            } else {
                File target = Environment.getExternalStoragePublicDirectory(directory);
                if (!target.isDirectory() && !target.mkdirs())
                    throw new IOException("Cannot make " + target);
                target = new File(target, name);
                // A copy of the same name from an earlier setting is overwritten.
                copy(in, new FileOutputStream(target));
                String path = target.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // The media store keeps one entry per file, so an entry left from setting this
                // track before goes first.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } finally {
            // The input is closed on every path; copy closes the output.
            in.close();
        }
        return uri;
    }

    /**
     * Asset tracks lie under the playlist's folder when it has one, as AudioService plays them. A
     * web track is read from its address; an answer that is not a success throws.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        if (item.source == AudioItem.Source.URL) {
            URLConnection connection = new URL(item.uri).openConnection();
            // IntentService handles one intent at a time, so a stalled server without these
            // timeouts would hold up every later request.
            connection.setConnectTimeout(FileFetcher.CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(FileFetcher.READ_TIMEOUT_MILLIS);
            return connection.getInputStream();
        }
        // FILE and any other source left are read as paths.
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // openOutputStream can return null.
        if (out == null)
            throw new IOException("No stream to write");
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}

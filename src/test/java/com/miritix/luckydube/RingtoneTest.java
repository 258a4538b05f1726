/*
 * Drives the player screen through Host. choose opens a track row's context menu and picks an
 * entry. confirm, answerSettings and answerStorage play the user's part in the write-settings
 * dialog, the system settings screen and the storage request. SetRingtoneService's result
 * broadcasts are collected in reports. A saved playlist written before start decides which tracks
 * the rows hold. assertSet and assertNothingSet then read the default sound for each type and its
 * media store row, and a local HttpServer serves web tracks.
 */
package com.miritix.luckydube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification sound or alarm through the context menu, the
 * write-settings and storage-permission flows and SetRingtoneService. Robolectric's fake media
 * store plays the device's: it names and places the files and keeps their entries.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Action prefix of the service's broadcasts; reports keeps only the part after it, for example
     * RINGTONE_SET.
     */
    private static final String SERVICE = "com.miritix.luckydube.SetRingtoneService.";

    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and its own
     * reports.
     */
    private final Host host = new Host();
    private final List<String> reports = new ArrayList<>();
    private Audio540250 activity;
    private HttpServer server;

    @Before
    public void listen() {
        // Both result actions the service may send are recorded in the order they arrive.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reports.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // Stops the web server without delay if the test started one.
        if (server != null)
            server.stop(0);
    }

    @Test
    public void eachSoundTypeIsCopiedAddedToTheMediaStoreAndMadeTheDefault() throws IOException {
        // A file track holding rain.wav's bytes, so its copy can be told apart from the Evening
        // asset.
        File track = new File(host.app.getFilesDir(), "sea.wav");
        Files.write(track.toPath(), asset("rain.wav"));
        writeSavedPlaylist("{\"title\":\"Evening\",\"uri\":\"evening.wav\",\"type\":\"asset\"},"
                + "{\"title\":\"Sea\",\"uri\":\"" + track.getPath() + "\",\"type\":\"file\"}");
        activity = host.start();

        // The first choice runs every step, allowing each one: the write-settings dialog, the
        // settings screen and the storage request.
        choose(1, "Set as ringtone");
        confirm();
        answerSettings(true);
        answerStorage(true);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Evening", asset("evening.wav"));

        // The consents are kept, so later choices go straight to the service.
        choose(2, "Set as notification sound");
        // Row 2 is the file track Sea.
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Sea", asset("rain.wav"));
        choose(1, "Set as alarm sound");
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Evening", asset("evening.wav"));
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", reports.toString());
    }

    @Test
    public void beforeAndroid10TheCopyGoesIntoThePublicFolderAndIsAddedByItsPath() throws IOException {
        // An older device, whose media store takes file paths. Robolectric's fake media store plays
        // Android 10 and later, so it goes: the resolver then keeps the insert and answers a new row.
        ShadowContentResolver.registerProviderInternal("media", null);
        // SDK_INT is a static field, so finally restores it even if the start or the choice
        // throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // Both permissions are granted up front, so the choice goes straight to the service.
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            activity = host.start();
            // With no saved playlist, the arrays are expanded and row 1 is Morning.
            choose(1, "Set as alarm sound");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "morning.wav");
        // The copy keeps the track's bytes and lands in the public Alarms folder as morning.wav.
        assertArrayEquals(asset("morning.wav"), Files.readAllBytes(copy.toPath()));
        ShadowContentResolver.InsertStatement insert = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0);
        ContentValues values = insert.getContentValues();
        // The insert carries the copy's path, its title and its type, with only IS_ALARM true.
        assertEquals(copy.getAbsolutePath() + " Morning audio/x-wav false false true",
                values.getAsString(MediaStore.MediaColumns.DATA) + " " + values.getAsString(MediaStore.MediaColumns.TITLE) + " "
                + values.getAsString(MediaStore.MediaColumns.MIME_TYPE) + " " + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) + " "
                + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) + " " + values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        // The default alarm is a row under the external audio table: its first three path segments
        // equal EXTERNAL_CONTENT_URI's (external, audio, media).
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPathSegments(), sound.getPathSegments().subList(0, 3));
        assertEquals("[RINGTONE_SET]", reports.toString());
    }

    @Test
    public void refusingTheSettingsScreenOrTheStorageSetsNothing() {
        activity = host.start();

        // A refused settings screen stops the flow before it asks for storage.
        choose(1, "Set as ringtone");
        confirm();
        answerSettings(false);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // WRITE_SETTINGS was not granted, so the second attempt shows the dialog and the settings
        // screen again, and this time storage is refused.
        choose(1, "Set as ringtone");
        confirm();
        answerSettings(true);
        answerStorage(false);

        assertNothingSet();
    }

    @Test
    public void aWebTrackIsReadFromItsAddressAndNamedByItsPath() throws IOException {
        // The track's address carries a query after the served path /songs/sea.wav.
        writeSavedPlaylist("{\"title\":\"Sea\",\"uri\":\"" + serve(asset("rain.wav")) + "/songs/sea.wav?from=list\",\"type\":\"url\"}");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.start();

        choose(1, "Set as ringtone");

        // The copy holds the served bytes, and the row keeps the playlist title Sea.
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Sea", asset("rain.wav"));
        assertEquals("[RINGTONE_SET]", reports.toString());
    }

    @Test
    public void streamsMissingWebTracksLostFilesAndMissingStorageAreRefused() throws IOException {
        // Three tracks that cannot be set: a stream, a web file the server does not have (only
        // /songs/sea.wav is served, so /songs/gone.wav answers 404) and a file that does not
        // exist.
        writeSavedPlaylist("{\"title\":\"Radio\",\"uri\":\"http://radio.invalid/live\",\"type\":\"stream\"},"
                + "{\"title\":\"Web\",\"uri\":\"" + serve(new byte[0]) + "/songs/gone.wav\",\"type\":\"url\"},"
                + "{\"title\":\"Lost\",\"uri\":\"" + new File(host.app.getFilesDir(), "lost.wav") + "\",\"type\":\"file\"}");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.start();

        choose(1, "Set as ringtone");
        // A stream is refused with a toast and sends no report, so the two reports below come from
        // rows 2 and 3.
        assertEquals("Unable to set a live stream as the ringtone.", ShadowToast.getTextOfLatestToast());

        // A web track that its server does not have and a file that is gone reach the service,
        // which has nothing to copy.
        choose(2, "Set as alarm sound");
        choose(3, "Set as ringtone");
        assertEquals("[ERROR, ERROR]", reports.toString());

        // With external storage removed, the choice is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, "Set as notification sound");
        assertEquals("Unable to set the notification sound: no external storage is available.", ShadowToast.getTextOfLatestToast());

        // The two expected ERROR reports are cleared so that assertNothingSet can require an empty
        // list.
        reports.clear();
        assertNothingSet();
    }

    /** The default for the type is a media store entry of that kind whose file holds the track. */
    private void assertSet(int type, String directory, String title, byte[] content) throws IOException {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        try (Cursor row = host.app.getContentResolver().query(sound, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // The copy sits in the type's folder directly under external storage, for example
            // Ringtones for a ringtone.
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), copy.getParentFile());
            assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
            // Only the flag for the type is 1; for example, the Sea notification gives "Sea
            // audio/x-wav 010".
            assertEquals(title + " audio/x-wav " + (type == RingtoneManager.TYPE_RINGTONE ? 1 : 0) + (type == RingtoneManager.TYPE_NOTIFICATION ? 1 : 0)
                    + (type == RingtoneManager.TYPE_ALARM ? 1 : 0), row.getString(1) + " " + row.getString(2) + " " + row.getInt(3) + row.getInt(4) + row.getInt(5));
        }
    }

    private void assertNothingSet() {
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        // No row may exist in the external audio table, so no copy was added at all.
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        assertTrue(reports.isEmpty());
    }

    private void choose(int row, String entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) ((ScrollView) activity.recyclerView).getChildAt(0)).getChildAt(row - 1).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(entry)) {
                activity.onContextItemSelected(item);
                // settle lets the service started by the choice run and its broadcast arrive
                // before the caller checks the results.
                host.settle();
                return;
            }
        }
        fail("no context menu entry " + entry);
    }

    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must ask the write-settings question, and its positive button
        // continues to the settings screen.
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf((AlertDialog) dialog).getMessage().toString());
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** The user leaves the system's write-settings screen, having allowed the change or not. */
    private void answerSettings(boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        // The settings screen must have been started for a result with request code 50.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadow.getNextStartedActivity().getAction());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(50, request.requestCode);
        if (allow)
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // The result is RESULT_CANCELED either way, so only the WRITE_SETTINGS grant tells the two
        // answers apart.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        host.settle();
    }

    private void answerStorage(boolean grant) {
        // The screen must have asked for WRITE_EXTERNAL_STORAGE alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // The grant is recorded before the callback, so a permission check made there agrees with
        // the result passed to it.
        if (grant)
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        host.settle();
    }

    /** Serves the track at /songs/sea.wav on this machine; any other path answers 404. */
    private String serve(byte[] track) throws IOException {
        // Port 0 lets the system pick a free port, and the returned address has no path.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/songs/sea.wav", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private byte[] asset(String name) throws IOException {
        // Reads an asset's bytes so a copy can be compared with its source.
        try (InputStream in = host.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private void writeSavedPlaylist(String tracks) throws IOException {
        // tracks becomes the items of the JSON array, one object per row; the file is written just
        // now, so the screen loads it as fresh.
        String json = "{\"id\":\"com.miritix.luckydube.Audio540250/Audio540250/playlist_2\",\"name\":\"Audio540250/playlist_2\","
                + "\"tracks\":[" + tracks + "]}";
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath("Audio540250_playlist.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }
}

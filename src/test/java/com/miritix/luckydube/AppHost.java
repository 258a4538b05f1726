/*
 * Drives the app from a text script given on standard input and prints what a user would see after
 * each command. main runs Session through JUnit so that RobolectricTestRunner builds the Android
 * environment. Session.run then starts the activity through Host and reads lines until the input
 * ends or a "quit" line comes. perform turns each line into clicks, listener calls, menu
 * selections or delivered results, and print shows the screen once the host has settled. The
 * activity field is replaced on rotate. shownToast is shared between calls to screen so that each
 * toast is printed once.
 */
package com.miritix.luckydube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in Robolectric and plays the user's part: reads commands from standard input and
 * prints the screen after each one. Commands: show, tap VIEW_ID, row N, seek MS, menu ITEM_ID,
 * context N ENTRY TEXT, dialog ok|cancel, permission grant|deny, wait MS, rotate, quit.
 */
public final class AppHost {

    /**
     * The process exits 0 only when the JUnit run reports success, and 1 otherwise. An exception
     * that leaves run, such as an IOException from reading standard input, fails the run and so
     * ends in exit code 1.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Request.aClass(Session.class)).wasSuccessful() ? 0 : 1);
    }

    /**
     * Device.Retriever is installed as a Robolectric shadow for every test in Session.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = Device.Retriever.class)
    public static final class Session {

        private Host host;
        /**
         * Replaced by what host.rotate returns, so that every later lookup reads the activity that
         * is now on screen.
         */
        private Audio540250 activity;
        /**
         * The text of the last toast printed. A toast is printed only when its text differs from
         * this one, so a second toast with the same text as the one before it never shows.
         */
        private String shownToast;

        @Test
        public void run() throws Exception {
            host = new Host();
            activity = host.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // The trimmed "quit" ends the session just as the end of input does. Blank lines are
            // skipped with no echo and no screen.
            while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                System.out.println("> " + line);
                // A RuntimeException from a command, such as an unknown id, a number that does not
                // parse or a null view, is printed after "! ". No screen is printed for that
                // command, and the loop goes on with the next line.
                try {
                    perform(line);
                    host.settle();
                    print();
                } catch (RuntimeException e) {
                    System.out.println("! " + e);
                }
            }
        }

        /** What a user sees now: the list, the player, an open dialog, a new toast, a started screen. */
        String screen() {
            StringBuilder out = new StringBuilder();
            out.append("== ").append(activity.getTitle()).append(" ==\n");
            RecyclerView list = activity.findViewById(R.id.recycler);
            ViewGroup rows = (ViewGroup) ((ScrollView) list).getChildAt(0);
            // Rows are numbered from 1, the same numbering the row and context commands use. An
            // activated row is marked with " > ".
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                out.append(row.isActivated() ? " > " : "   ").append(i + 1).append(". ")
                        .append(text(row, R.id.row_title)).append(" - ").append(text(row, R.id.row_description)).append('\n');
            }
            SeekBar seekBar = activity.findViewById(R.id.seekbar);
            out.append("Now: ").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n');
            // Both time labels are printed with the seek bar's progress over its maximum.
            // "(disabled)" is added when the bar is not enabled.
            out.append("Time: ").append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                    .append(text(activity.getWindow().getDecorView(), R.id.time_total))
                    .append("  seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                    .append(seekBar.isEnabled() ? "" : " (disabled)").append('\n');
            out.append("Buttons: ").append(visible(R.id.play) ? "[play] " : "").append(visible(R.id.pause) ? "[pause] " : "")
                    .append("shuffle ").append(indicator(R.id.indicator_shuffle)).append(", repeat ").append(indicator(R.id.indicator_repeat)).append('\n');
            // Only the most recent dialog is read, and only while it is showing. Its texts are
            // collected depth-first and joined with " | ".
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                List<String> texts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                out.append("Dialog: ").append(String.join(" | ", texts)).append('\n');
            }
            // getTextOfLatestToast keeps returning the same toast, so the comparison with
            // shownToast stops it from being printed again on every screen.
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.toString().equals(shownToast)) {
                shownToast = toast.toString();
                out.append("Toast: ").append(toast).append('\n');
            }
            // peek leaves the intent in the queue. It is then taken off, except for the
            // write-settings screen, which stays queued so that a later "permission" command can
            // find and answer it. For example, an intent with an action and EXTRA_TEXT "hi" prints
            // as its action followed by "hi" in quotes, and it is gone from the next screen.
            Intent started = shadowOf(activity).peekNextStartedActivity();
            if (started != null) {
                out.append("Started: ").append(started.getAction());
                if (started.hasExtra(Intent.EXTRA_TEXT))
                    out.append(" \"").append(started.getStringExtra(Intent.EXTRA_TEXT)).append('"');
                out.append('\n');
                if (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction()))
                    shadowOf(activity).getNextStartedActivity();
            }
            out.append("Ringtone: ").append(sound(RingtoneManager.TYPE_RINGTONE)).append(", notification: ")
                    .append(sound(RingtoneManager.TYPE_NOTIFICATION)).append(", alarm: ").append(sound(RingtoneManager.TYPE_ALARM)).append('\n');
            return out.toString();
        }

        /** The device's default sound of a type, with its title from the media store. */
        private String sound(int type) {
            // A type with no default sound prints "none".
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
            if (uri == null)
                return "none";
            // try-with-resources closes the cursor and skips a null one. When the cursor is null
            // or has no rows, only the uri is printed, with no title.
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.TITLE }, null, null, null)) {
                return uri + (cursor != null && cursor.moveToFirst() ? " \"" + cursor.getString(0) + '"' : "");
            }
        }

        private void print() {
            // Flushed so that a program on the other end of the pipe sees each screen before it
            // sends the next command.
            System.out.print(screen());
            System.out.flush();
        }

        private void perform(String line) {
            // The line is split into at most three words, so words[2] keeps the rest of the line
            // with its inner spaces. argument is "" when there is no second word. For example,
            // "context 2 Add to queue" gives the command "context", the argument "2" and the entry
            // "Add to queue".
            String[] words = line.split("\\s+", 3);
            String command = words[0];
            String argument = words.length > 1 ? words[1] : "";
            switch (command) {
                // "show" changes nothing; run still settles the host and prints the screen.
                case "show":
                    break;
                case "tap":
                    // id() looks the name up among the app's id resources. A view that this
                    // activity lacks makes findViewById return null, and the NullPointerException
                    // that follows is printed by run.
                    activity.findViewById(id(argument)).performClick();
                    break;
                case "row":
                    row(Integer.parseInt(argument)).performClick();
                    break;
                case "seek": {
                    SeekBar seekBar = activity.findViewById(R.id.seekbar);
                    int position = Integer.parseInt(argument);
                    // setProgress from code reports fromUser as false. The listener is therefore
                    // also called directly with fromUser true, the way a user's drag reports it.
                    seekBar.setProgress(position);
                    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
                    break;
                }
                case "menu": {
                    Menu menu = shadowOf(activity).getOptionsMenu();
                    // The activity prepares the menu before the item is looked up, as the system
                    // does before it shows the menu.
                    activity.onPrepareOptionsMenu(menu);
                    MenuItem item = menu.findItem(id(argument));
                    if (item == null)
                        throw new IllegalArgumentException("no menu item " + argument);
                    activity.onOptionsItemSelected(item);
                    break;
                }
                case "context": {
                    // With fewer than three words this throws ArrayIndexOutOfBoundsException,
                    // which run prints.
                    String entry = line.split("\\s+", 3)[2];
                    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                    row(Integer.parseInt(argument)).createContextMenu(menu);
                    MenuItem chosen = null;
                    // There is no break, so when several entries share a title the last of them is
                    // chosen.
                    for (int i = 0; i < menu.size(); i++) {
                        if (menu.getItem(i).getTitle().toString().equals(entry))
                            chosen = menu.getItem(i);
                    }
                    if (chosen == null)
                        throw new IllegalArgumentException("no context menu entry " + entry);
                    activity.onContextItemSelected(chosen);
                    break;
                }
                case "dialog": {
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    // "ok" clicks the positive button, which needs the latest dialog to be an
                    // android.app.AlertDialog. Any other argument cancels the dialog. With no
                    // dialog at all, the NullPointerException is printed.
                    if (argument.equals("ok"))
                        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
                    else
                        dialog.cancel();
                    break;
                }
                case "permission":
                    // Any argument other than "grant" counts as a denial.
                    answerPermission(argument.equals("grant"));
                    break;
                case "wait":
                    host.waitFor(Long.parseLong(argument));
                    break;
                case "rotate":
                    activity = host.rotate();
                    break;
                default:
                    throw new IllegalArgumentException("unknown command " + command);
            }
        }

        /** Answers the system screen that is open: the write-settings screen or a permission prompt. */
        private void answerPermission(boolean grant) {
            ShadowActivity shadow = shadowOf(activity);
            Intent started = shadow.peekNextStartedActivity();
            // For the write-settings screen both queued entries are taken off. A grant adds
            // WRITE_SETTINGS to the app before the result arrives. The result code is RESULT_OK
            // either way, so the answer shows only in whether the permission was granted.
            if (started != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(started.getAction())) {
                // Robolectric lists the started activity and the request for its result apart.
                shadow.getNextStartedActivity();
                ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
                if (grant)
                    shadowOf(host.app).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);
                shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
                return;
            }
            // The prompt answers through the activity's result path, which also closes the request.
            ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
            if (request == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()))
                throw new IllegalStateException("no permission was asked for");
            shadow.getNextStartedActivityForResult();
            String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // There is one result for each permission asked for, all with the same answer. For
            // example, two permissions that are denied give {PERMISSION_DENIED,
            // PERMISSION_DENIED}, that is {-1, -1}.
            int[] results = new int[permissions.length];
            Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // The permissions are granted before the result is delivered, so a check made while
            // that result is handled already sees them.
            if (grant)
                shadowOf(host.app).grantPermissions(permissions);
            shadow.receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        }

        private int id(String name) {
            // The name is an id entry name in the app's package, such as "play". A result of 0
            // means no such id exists.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0)
                throw new IllegalArgumentException("no id " + name);
            return id;
        }

        private View row(int number) {
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Row numbers start at 1. A number out of range makes getChildAt return null, so the
            // caller's click throws.
            return ((ViewGroup) ((ScrollView) list).getChildAt(0)).getChildAt(number - 1);
        }

        private boolean visible(int id) {
            // INVISIBLE and GONE both count as not visible.
            return activity.findViewById(id).getVisibility() == View.VISIBLE;
        }

        /** The indicator's picture by name and, when tinted, its tint. */
        private String indicator(int id) {
            ImageView view = activity.findViewById(id);
            // A drawable not created from a resource has no id above 0 and prints as "?".
            int drawable = shadowOf(view.getDrawable()).getCreatedFromResId();
            String name = drawable > 0 ? activity.getResources().getResourceEntryName(drawable) : "?";
            // Only a PorterDuffColorFilter is printed, as eight hex digits of ARGB. For example,
            // opaque red prints " #ffff0000".
            if (view.getColorFilter() instanceof PorterDuffColorFilter)
                name += String.format(" #%08x", ((PorterDuffColorFilter) view.getColorFilter()).getColor());
            return name;
        }

        private static String text(View root, int id) {
            TextView view = root.findViewById(id);
            // A view that is missing under root prints as an empty string.
            return view != null ? view.getText().toString() : "";
        }

        private static void collectTexts(View view, List<String> texts) {
            // A view that is not visible is skipped along with all its children.
            if (view.getVisibility() != View.VISIBLE)
                return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                texts.add(((TextView) view).getText().toString().replace('\n', ' '));
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

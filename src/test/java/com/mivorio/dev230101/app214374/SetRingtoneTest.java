/*
 * Checks the screen's context-menu actions that make the first track the default ringtone,
 * notification or alarm sound. setUp mounts external storage, grants write access to it, records
 * SetRingtoneService's RINGTONE_SET and ERROR broadcasts and opens the screen. choose fakes the
 * menu item by its group; in these tests group 1 gives the ringtone, 2 the notification and 3 the
 * alarm. After host.runPending, sound reads MediaStore's row for the new default and compares its
 * folder, kind flags and byte hash with the track's. Other tests take away a permission, the
 * storage or a local copy of the sound, then check the toast, request or error that follows.
 */
package com.mivorio.dev230101.app214374;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

/** Setting a track as ringtone, notification or alarm sound, from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of SetRingtoneService's action and extra names, such as RINGTONE_SET and
     * RINGTONE_TYPE.
     */
    private static final String P = "com.mivorio.dev230101.app214374.SetRingtoneService.";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Host host;
    private Broadcasts broadcasts;
    private Audio20769 screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        broadcasts = new Broadcasts(host.app, P + "RINGTONE_SET", P + "ERROR");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        open();
    }

    private void open() throws InterruptedException {
        screen = Robolectric.buildActivity(Audio20769.class).setup().get();
        host.runPending();
    }

    /** Chooses the menu item of that group for the first track, as a long press on it offers. */
    private void choose(int group) {
        // Only the group is set, with item id 0 and no menu info.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package. Errored stands for the
        // user not having allowed the app to change system settings.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void firstTrack(AudioItem item) throws ReflectiveOperationException {
        Playlist playlist = new Playlist.ExpandTask("Audio20769/other", "Other").build();
        playlist.items.add(item);
        // The screen's playlist field is private, so it is replaced by reflection, making the
        // given item its first track.
        Field field = Audio20769.class.getDeclaredField("playlist");
        field.setAccessible(true);
        field.set(screen, playlist);
    }

    private Uri current(int type) {
        // Null while no sound of that type has been set, which the tests use as proof that nothing
        // changed.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /** MediaStore's entry for the default sound of that type: its folder, its kinds and the hash of its bytes. */
    private String sound(int type) throws IOException {
        String[] columns = {"relative_path", "is_ringtone", "is_notification", "is_alarm", "_data"};
        try (Cursor row = host.app.getContentResolver().query(current(type), columns, null, null, null)) {
            row.moveToFirst();
            // A notification set from low_tone.wav reads "Notifications/ 010 " followed by the
            // asset's hash. That is the folder, then is_ringtone, is_notification and is_alarm as
            // digits, then the hash of the file at _data.
            return row.getString(0) + " " + row.getInt(1) + row.getInt(2) + row.getInt(3) + " " + Arrays.hashCode(Files.readAllBytes(Paths.get(row.getString(4))));
        }
    }

    /** The hash of the bytes of the sound picked, the first track's. */
    private int lowTone() throws IOException {
        return Arrays.hashCode(host.app.getAssets().open("low_tone.wav").readAllBytes());
    }

    @Test
    public void eachKindOfSoundBecomesTheDefaultOfItsKind() throws Exception {
        // Group 2 sets the notification sound, and the RINGTONE_SET broadcast carries that type in
        // RINGTONE_TYPE; -1 would mean the extra is missing.
        choose(2);
        host.runPending();
        assertEquals("Notifications/ 010 " + lowTone(), sound(TYPE_NOTIFICATION));
        assertEquals(TYPE_NOTIFICATION, broadcasts.last("RINGTONE_SET").getIntExtra(P + "RINGTONE_TYPE", -1));
        // Two requests are queued and both are done by one runPending.
        choose(1);
        choose(3);
        host.runPending();
        assertEquals("Ringtones/ 100 " + lowTone(), sound(TYPE_RINGTONE));
        assertEquals("Alarms/ 001 " + lowTone(), sound(TYPE_ALARM));
        // Setting the notification again leaves one row in Notifications/, and the four choices
        // gave four RINGTONE_SET broadcasts.
        choose(2);
        host.runPending();
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "relative_path='Notifications/'", null, null)) {
            assertEquals("the earlier copy is replaced", 1, rows.getCount());
        }
        assertEquals(Collections.nCopies(4, "RINGTONE_SET"), broadcasts.names());
    }

    @Test
    public void withoutStoragePermissionItIsAskedForAndTheSoundSetOnlyOnceGranted() throws Exception {
        shadowOf(host.app).denyPermissions(STORAGE);
        choose(2);
        // With storage denied the screen asks for it instead of setting the sound, and a denied
        // answer leaves no notification default.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        host.runPending();
        assertNull(current(TYPE_NOTIFICATION));

        open(); // An activity takes one permission request, which only the framework's answer ends.
        choose(2);
        // The grant is made before the answer, as the system would have recorded it.
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.runPending();
        assertEquals("Notifications/ 010 " + lowTone(), sound(TYPE_NOTIFICATION));
    }

    @Test
    public void withoutWriteSettingsTheConfirmLeadsToTheSettingsScreenAndBackTheActionGoesOn() throws Exception {
        // Without write-settings access the screen shows a confirm dialog. Its positive button
        // opens the system's write-settings screen for a result and starts no service.
        canWriteSettings(false);
        choose(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertNull(shadowOf(host.app).peekNextStartedService());

        canWriteSettings(true);
        // Once access is granted, the settings screen's result resumes the alarm action.
        screen.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        host.runPending();
        assertEquals("Alarms/ 001 " + lowTone(), sound(TYPE_ALARM));
    }

    @Test
    public void aLiveStreamOrStorageNotMountedShowsItsToastAndStartsNothing() throws Exception {
        firstTrack(new AudioItem("http://127.0.0.1/live", "Radio", "", AudioItem.TrackType.STREAM));
        choose(2);
        // A stream has no file to copy, so a toast refuses it. With storage removed the alarm is
        // refused too, and neither case starts a service.
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3);
        assertEquals("No storage is mounted to save the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void aRemoteSoundIsTakenFromItsCachedFileAndWithoutOneEndsInError() throws Exception {
        String uri = "http://127.0.0.1/song.mp3";
        firstTrack(new AudioItem(uri, "Song", "", AudioItem.TrackType.REMOTE));
        choose(3);
        host.runPending();
        // No cached copy of the remote track exists yet, so the service broadcasts ERROR with that
        // message and no alarm is set.
        assertEquals("Unable to read the sound Song",
                broadcasts.last("ERROR").getStringExtra("com.mivorio.dev230101.app214374.extra.ERROR_MESSAGE"));
        assertNull(current(TYPE_ALARM));

        File cached = host.app.getFileStreamPath("song.mp3");
        byte[] song = {1, 2, 3};
        Files.write(cached.toPath(), song);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Registers the three-byte file as the URL's cached copy and marks it available, so the
        // second try takes the alarm sound from those bytes.
        cache.cacheMap.setPath(uri, cached.getPath());
        cache.setAvailable(uri, true);
        choose(3);
        host.runPending();
        assertEquals("Alarms/ 001 " + Arrays.hashCode(song), sound(TYPE_ALARM));
    }
}

/*
 * Runs on IntentService's worker thread, one intent at a time. It reads the track, audio folder
 * and sound type from the extras, opens the sound, removes any MediaStore entry of the same name
 * in the target folder, inserts a new entry and copies the bytes into it. Only after the copy
 * succeeds does it set the entry as the default for that type. Each outcome goes out as a local
 * broadcast: RINGTONE_SET on success, or ERROR naming the track.
 */
package com.mivorio.dev230101.app214374;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track's sound as the default ringtone, notification sound or alarm sound: copies it
 * into the shared storage folder for that kind of sound, registers it with MediaStore as that
 * kind and makes it the default for its type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev230101.app214374.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the sound becomes the ringtone; any type other than notification or
        // alarm is stored in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the track's URI path, so a URI ending in
        // sounds/bell.mp3 is saved as bell.mp3.
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        InputStream in;
        try {
            in = open(item, folder);
        } catch (IOException e) {
            broadcastError(getString(R.string.unable_to_read_sound, item.title));
            return;
        }

        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the name's extension and is null when the extension is not
        // recognised.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // At most one of the three kinds is true: the one of the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android 10 MediaStore places the file in the shared folder that it is given; before,
        // the file is written there and its path registered.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String where;
        String[] whereArgs;
        if (scoped) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            whereArgs = new String[]{name, directory + "/"};
        } else {
            values.put(MediaStore.MediaColumns.DATA, target.getPath());
            where = MediaStore.MediaColumns.DATA + "=?";
            whereArgs = new String[]{target.getPath()};
        }
        Uri soundUri;
        // Wrapping the already opened stream closes it on every path out of the copy.
        try (InputStream source = in) {
            // An earlier copy of the same name there is replaced.
            try (Cursor old = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, where, whereArgs, null)) {
                // A null cursor skips the clean-up; each match is deleted so the new entry does
                // not sit beside an old one.
                while (old != null && old.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(collection, old.getLong(0)), null, null);
                }
            }
            // Before Android 10 the file stream below writes into this folder directly, so it must
            // exist.
            target.getParentFile().mkdirs();
            soundUri = resolver.insert(collection, values);
            if (soundUri == null) {
                throw new IOException("Not registered: " + name);
            }
            // Scoped storage writes through MediaStore into the file it created; otherwise the
            // bytes go to the path registered as DATA.
            try (OutputStream out = scoped ? resolver.openOutputStream(soundUri) : new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = source.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            broadcastError(getString(R.string.unable_to_write_sound, item.title));
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

        // The type goes with the result so receivers know which default was changed.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        send(result);
    }

    /** A bundled sound from the assets, or a remote one from the file where it is cached. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are found under the given audio folder; a remote track must already be cached, or
        // the read fails with its URI as message.
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        String path = item.getCachedPath();
        if (path == null) {
            throw new FileNotFoundException(item.uri);
        }
        return new FileInputStream(path);
    }

    private void broadcastError(String message) {
        Intent error = new Intent(PREFIX + "ERROR");
        error.putExtra("com.mivorio.dev230101.app214374.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent) {
        // Every category of a broadcast must appear in a receiver's filter, so receivers must list
        // the default category to get these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

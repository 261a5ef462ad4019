/*
 * Handles each request on the IntentService worker thread. It reads the named cache file from the
 * app's private files into a new map and hands that map to AudioCacheService. It then answers with
 * a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The request's filename
 * and merge-and-delete flag are echoed back, so the receiver can tell which load finished.
 */
package com.mivorio.dev230101.app214374;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** Loads a cache file among the app's private files and registers its map under the file's name. */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev230101.app214374.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev230101.app214374.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        // A name the cache service marks as not found is answered FILE_NOT_FOUND without looking
        // at the disk.
        if (AudioCacheService.isNotFound(this, filename) || !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // With no delete callback, entries trimmed while loading lose their files without
                // anyone being told.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                map.load(file);
                AudioCacheService.registerCacheMap(filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev230101.app214374.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false when the request lacks it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

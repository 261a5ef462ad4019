/*
 * Records a finished download in a named cache file. It takes the map AudioCacheService has
 * registered for that name, or builds one from disk, then sets the key's path, marks it available
 * and DOWNLOADED, and writes the map back. Requests with any other action are ignored without a
 * reply. The reply's action ends in SAVED or ERROR.
 */
package com.mivorio.dev230101.app214374;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download finished in a cache file that is not the current one, and saves that file, in
 * the foreground. Its reply carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev230101.app214374.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // With no registered map, the file is loaded when it exists, or an empty map is
                // started otherwise; that map is saved but not registered.
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev230101.app214374.extra.PATH"));
            map.setAvailable(key, true);
            // setStatus notifies only the map's own status listener, which a newly built map
            // lacks.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev230101.app214374.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

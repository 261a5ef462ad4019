/*
 * Runs an Android service that holds the in-memory audio cache map for the selected cache file and
 * coordinates separate services that download tracks and load, save and update cache files.
 * Requests arrive as start intents or as direct calls on the bound instance. Results come back as
 * local broadcasts, which four inner receivers turn into map status changes and outgoing
 * AudioCache broadcasts. The loadingFile and savingFile markers stop a second load or save of the
 * same file from starting, and a static registry hands maps to other components by filename. A
 * running download count keeps the service in the foreground, and when it reaches zero the map is
 * saved if it changed since the last save began.
 */
package com.mivorio.dev230101.app214374;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ignored results are the booleans from File.mkdirs() in download, which is false whenever the
 * directory already exists.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class AudioCacheService extends Service implements TrackInfoHolder {
    /**
     * Name of the cache file that cacheMap belongs to, empty until changeCurrentFile runs.
     * Downloads are tagged with it, and receivers compare incoming filenames against it to tell
     * events for the loaded file from events for other files.
     */
    String currentFile = "";

    /**
     * Filename of the load in progress. startLoad sets it and refuses a second load of the same
     * name while it is set. The loader receiver clears it on LOADED, CANCELLED, or a non-merge
     * FILE_NOT_FOUND or ERROR.
     */
    private String loadingFile;
    /**
     * Filename of the save in progress. startSaverService drops a request for this same name, and
     * the saver receiver resets it to "" on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFile;
    /**
     * A load waiting for the running save to finish. The saver receiver starts it after any save
     * outcome, and startLoad clears it when it starts that file directly.
     */
    private String queuedLoadFile = "";
    /**
     * lastChangeTime and lastSaveTime are wall-clock millis. The map counts as unsaved while the
     * last change is newer than the start of the last completed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Wall-clock time at which the current save was requested, copied into lastSaveTime on SAVED.
     * Example: a save starts at 1000, a status change lands at 1500 and SAVED arrives at 2000.
     * lastSaveTime becomes 1000, and because 1500 > 1000, isChanged stays true, so the later
     * change is still saved.
     */
    private long saveStartTime;

    /**
     * Process-wide registry from cache filename to map, shared by every instance and created
     * lazily by registerCacheMap. Save intents carry only a filename, so the map to write is
     * published here under that name first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy. A
     * non-null field means that receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Local broadcast bus assigned in onCreate. All outgoing events and all incoming worker
     * results pass through it, so these broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Built once and reused, so each progress update changes the same builder and reposts under a
     * single notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs whose transfer was started or reported as downloading and has not yet finished. The set
     * is created on first add and set back to null when it empties, so every reader checks for
     * null first.
     */
    private Set<String> downloadingUrls;
    /**
     * Number of downloads holding the service in the foreground. It rises once per download
     * started and falls on a finishing event for a tracked URL or for the loaded file, never going
     * below zero. Example: two downloads give 2. The first DOWNLOADED drops it to 1 and the
     * notification stays. The second drops it to 0, which saves if changed and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Capacity passed to every AudioCacheMap this class constructs.
     */
    static int getCacheSize() { return 1024; }

    /**
     * Turns each delete result that a map reports into a DELETED broadcast, or into an ERROR
     * broadcast carrying a localized message. changeCurrentFile and the loader receiver attach it
     * to each map they adopt, and onDestroy detaches it.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String itemName, boolean success) {
            if (success) {
                broadcastDeleted(key, itemName);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, itemName));
            }
        }
    };

    /**
     * Java runs field initializers in source order, so deleteCallback above is already set when
     * this line runs. statusListener appears later in the source and is still null here, which is
     * why onCreate attaches it afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheSize(), deleteCallback);

    /**
     * Publishes or withdraws a map under a filename. A null map removes the entry, a null or empty
     * key is ignored, and registering a key again replaces its map.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, when nothing was ever registered, or when no map is
     * stored under the key. changeCurrentFile treats null as the cue to create a map and load it
     * from disk.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(key);
            }
        }
        return result;
    }

    /**
     * Reads the flag that markNotFound stores in this app's private preferences under "notfound_"
     * plus the filename. An empty name yields false without reading anything. filename must be
     * non-null, because its length is read first.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag that isNotFound reads. apply() writes in the background, no method in this
     * class clears the flag, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts the saver as a foreground service for one file, dropping a repeat request for the
     * file already being saved. saveStartTime is stamped before the start, so changes that arrive
     * while the save runs still count as unsaved.
     */
    private void startSaverService(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, cacheMap);
            saveIntent.putExtra("com.mivorio.dev230101.app214374.extra.FILENAME", filename);
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Saves the current file only when a status change is newer than the start of the last
     * completed save. It is called when the download count reaches zero and on destroy.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaverService(currentFile, cacheMap);
        }
    }

    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under the given name whether or not anything changed. onStartCommand applies the
     * ONLY_IF_CHANGED test before calling this.
     */
    final void save(String filename) {
        startSaverService(filename, cacheMap);
    }

    /**
     * Creates the builder on first use, on the "audio_cache" channel that onCreate registers.
     * Alerting only once and being ongoing keep the repeated progress posts from sounding again or
     * being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        NotificationCompat.Builder result = this.notificationBuilder;

        if (result == null) {
            result = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
            this.notificationBuilder = result;
        }

        return result;
    }

    /**
     * Optional extra receiver of status changes, called after the broadcast.
     */
    private TrackInfoHolder.StatusListener clientListener;

    /**
     * Attached as the status listener of each adopted map. Every change stamps lastChangeTime for
     * saveIfChanged, broadcasts STATUS_CHANGE with the item key and the status enum constant's
     * name, then forwards to clientListener if one is set.
     */
    private TrackInfoHolder.StatusListener statusListener = new TrackInfoHolder.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app214374.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev230101.app214374.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (clientListener != null) {
                clientListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Adds the URL to downloadingUrls, creating the set on first use. Adding a URL that is already
     * present still leaves one entry, so the set does not count repeats.
     */
    private void trackDownload(String key) {
        if (downloadingUrls == null) {
            downloadingUrls = new ArraySet<>();
        }
        downloadingUrls.add(key);
    }

    /**
     * These delegating accessors act on the current map. Once onDestroy has set cacheMap to null,
     * setters do nothing and getters answer false, "" or an empty item.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setAvailable(String key, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(key, available);
        }
    }

    /**
     * With no map, this answers CacheItem.createEmpty() rather than null.
     */
    public final CacheItem getItem(String key) {
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.createEmpty();
        }
        return result;
    }

    public final boolean contains(String url) {
        return cacheMap != null && cacheMap.contains(url);
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final String getPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    public final String getFileName(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFileName(key);
        }
        return result;
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Asks the loader service to read a cache file, and the result arrives on
     * AudioCacheLoaderReceiver. Null, empty and already-loading names are ignored, and starting
     * the queued name removes it from the queue.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this,
                    AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev230101.app214374.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Broadcasts on the local bus carry CATEGORY_DEFAULT, so a listener's filter has to list that
     * category for the broadcast to match.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, DELETED and ALREADY_IN_CACHE share one layout: the item key in FROM_URI and a
     * file path in TO_PATH.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the item cached with its file on disk, so listeners get a result
     * without any transfer.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners see an error that is not tied
     * to any item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for per-item failures such as a failed delete. The localized text travels in
     * ERROR_MESSAGE and the item key in FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev230101.app214374.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename the current cache. If no map is registered for it, a fresh empty map is
     * created, registered and loaded from disk, and when LOADED arrives the loader receiver calls
     * back in here with reload set. If a map is registered, this service's callbacks are moved
     * onto it, and with reload the previous map is passed to its mergeFrom before the switch.
     */
    final void changeCurrentFile(String filename, boolean reload) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getCacheSize(), deleteCallback);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusListener;
            if (reload && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = filename;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already tracked, when a transfer was started, or when the item
     * is cached with its file on disk. Returns false for a null map, a null or empty URL, or when
     * WifiChecker reports no Wi-Fi, and in those cases nothing changes. Example: for a cached item
     * whose file exists and overwrite false, the else branch sets READY and broadcasts
     * ALREADY_IN_CACHE.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;

        // A URL that is already tracked counts as success without a second transfer or another
        // rise in activeDownloads.
        if (isDownloading(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            // A transfer is needed when overwrite is asked for, when the map has no cached entry,
            // or when the recorded file is gone from disk.
            if (overwrite || !isCached(url) || !new File(getPath(url)).exists()) {
                if (WifiChecker.isWifiConnected()) {
                    // Each started download raises activeDownloads and reposts the shared
                    // foreground notification, with its text blank until progress arrives.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The item's path is switched to the temporary path before the intent is
                    // built, so the TO_PATH extra below reads that temporary path back from the
                    // map.
                    String path = cacheMap.getTempPath(url);
                    cacheMap.setPath(url, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev230101.app214374.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev230101.app214374.extra.TO_PATH", cacheMap.getPath(url));
                    intent.putExtra("com.mivorio.dev230101.app214374.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY", autoplay);
                    // Tags the download with the file that is current now. If another file is
                    // current by the time the download finishes, the receiver hands the result to
                    // AudioCacheUpdater instead of treating it as the loaded file's.
                    intent.putExtra("com.mivorio.dev230101.app214374.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev230101.app214374.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.mivorio.dev230101.app214374.extra.OVERWRITE", false);
                    // The Accept header asks for audio, and text/html responses are listed as
                    // unacceptable, giving the downloader its content-type rules.
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev230101.app214374.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(intent);
                    // Tracked right after the start request, so a later call for the same URL
                    // returns early at the isDownloading check.
                    trackDownload(url);
                    result = true;
                }
            } else {
                cacheMap.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, getPath(url));
                result = true;
            }
        }

        return result;
    }

    /**
     * True only while the URL is in downloadingUrls. A null set means nothing is tracked.
     */
    final boolean isDownloading(String key) {
        return downloadingUrls != null && key != null && downloadingUrls.contains(key);
    }

    /**
     * Every download uses one fixed id, so all downloads share a single notification, and calling
     * startForeground again with that id replaces its content.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Removes a cached file. It needs a map, a non-empty name and Wi-Fi as reported by
     * WifiChecker. It returns true whenever the item is cached, even if the path is empty and
     * nothing is done, and false otherwise. An existing file goes to FileDeleter, whose listener
     * either marks the item unavailable and READY and broadcasts DELETED, or broadcasts an error
     * naming the path.
     */
    public final boolean delete(final String fileName) {
        boolean result = false;

        if (cacheMap != null && fileName != null && fileName.length() > 0 && WifiChecker.isWifiConnected()) {
            if (cacheMap.isCached(fileName)) {
                final String path = cacheMap.getPath(fileName);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setAvailable(fileName, false);
                                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        cacheMap.setAvailable(fileName, false);
                        cacheMap.setStatus(fileName, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * Handles downloader results. Each action acts only when the event is tagged with the current
     * file or its URL is in the current map. DOWNLOADED, CANCELLED and ERROR each untrack the URL
     * and count down activeDownloads, and the last one to finish triggers saveIfChanged and leaves
     * the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the current cache file was the loaded one.
            boolean fromLoadedFile = filename != null && filename.equals(currentFile);

            if ("com.mivorio.dev230101.app214374.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Events tagged with another cache file still update this map when it lists
                    // the URL.
                    if (fromLoadedFile || cacheMap.contains(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Adds the URL to the tracked set so that later finishing events find it
                        // through isDownloading.
                        trackDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            }

            if ("com.mivorio.dev230101.app214374.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (fromLoadedFile || cacheMap.contains(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.TO_PATH");
                        cacheMap.setAvailable(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires the caller's PendingIntent once the file is in place. A
                        // cancelled PendingIntent is dropped silently.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // decrement is computed before the URL is removed, because isDownloading
                        // no longer sees the URL afterwards.
                        boolean decrement = fromLoadedFile || isDownloading(from);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(from);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // Only a download counted by this service lowers activeDownloads. At zero,
                        // the map is saved if it changed before the foreground notification is
                        // removed.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file goes to AudioCacheUpdater, together
                    // with that file's name, the key and the path. This also runs when the current
                    // map listed the URL and was updated above.
                    if (!fromLoadedFile) {
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev230101.app214374.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The explicit puts that follow override any
                                // extras of the same names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev230101.app214374.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev230101.app214374.extra.KEY", from);
                            updateIntent.putExtra("com.mivorio.dev230101.app214374.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev230101.app214374.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (fromLoadedFile || cacheMap.contains(from)) {
                        // Byte counts that are missing default to 0, and setProgress with 0 of 0
                        // removes the progress bar from the notification.
                        long progress = intent.getLongExtra("com.mivorio.dev230101.app214374.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev230101.app214374.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.TO_PATH");
                        if (path == null) {
                            path = "";
                        } else {
                            // Shows only the file name: the text after the last '/', or after the
                            // last '\' when there is no '/'. Example: "/cache/a/track.mp3" shows
                            // as "track.mp3", and a path with neither separator is shown whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                path = path.substring(index + 1);
                            }
                        }
                        // Byte counts are narrowed to int for the progress bar. The post reuses
                        // the foreground notification's id, so the existing notification is
                        // updated.
                        Notification notification = getNotificationBuilder().setContentText(path).setProgress((int)total, (int)progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev230101.app214374.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (fromLoadedFile || cacheMap.contains(from)) {
                        // Marks the item CANCELLED. The count-down below matches the DOWNLOADED
                        // branch but sends no completion broadcast and makes no updater hand-off.
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                        boolean decrement = fromLoadedFile || isDownloading(from);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(from);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.mivorio.dev230101.app214374.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (fromLoadedFile || cacheMap.contains(from)) {
                        // Marks the item ERROR and broadcasts either the downloader's message or a
                        // bare error, then counts the download down like the other finishing
                        // actions.
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The error message is passed on in the FILE extra.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev230101.app214374.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean decrement = fromLoadedFile || isDownloading(from);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(from);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Reports that a transfer has begun, using the same FROM_URI and TO_PATH layout as the
         * other item broadcasts.
         */
        final void broadcastDownloading(String from, String to) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev230101.app214374.extra.FROM_URI", from);
            intent.putExtra("com.mivorio.dev230101.app214374.extra.TO_PATH", to);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Handles saver results only for the name in savingFile, ignoring any other name. Each outcome
     * frees savingFile so the next save can start, then starts a load that was waiting behind the
     * save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214374.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save counts from its start, so changes made while it ran stay unsaved.
                    lastSaveTime = saveStartTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev230101.app214374.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev230101.app214374.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    // savingFile is cleared before the queued load starts, so a later save of this
                    // name is no longer refused.
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoad(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            if ("com.mivorio.dev230101.app214374.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Cancelled and failed saves leave lastSaveTime unchanged, so isChanged stays
                    // true and the next saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoad(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            if ("com.mivorio.dev230101.app214374.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoad(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. In merge-and-delete mode the loaded file is folded into the current
     * map and its file is removed. Otherwise the loaded map becomes current only if its file is
     * still the one selected.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214374.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214374.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;

                        // Merge the loaded map into the current one, then drop the loaded file.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // Only a file other than the current one is merged, and only when a
                            // map is registered under its name.
                            AudioCacheMap newMap = getCacheMap(filename);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.deleteCallback = deleteCallback;
                                    newMap.statusListener = statusListener;
                                    if (newMap != cacheMap && cacheMap != null) {
                                        // mergeFrom is called on the loaded map with the old
                                        // current map as its argument. The loaded map then
                                        // replaces it and is registered under currentFile, so the
                                        // current name points to the combined map.
                                        newMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = newMap;
                                    AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the outcome of the delete is not checked.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Records the merged file as not found in preferences and drops
                                // its registry entry.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }

                        // A successful merge changes the current map, so the map is stamped as
                        // changed for the next saveIfChanged and announced as LOADED under the
                        // merged file's name.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after another file was selected is not adopted.
                        // changeCurrentFile runs while loadingFile still holds this name, so its
                        // startLoad path does nothing for this name, and loadingFile is cleared
                        // only afterwards.
                        if (filename.equals(currentFile)) {
                            changeCurrentFile(filename, true);
                            if (filename.equals(queuedLoadFile)) {
                                queuedLoadFile = "";
                            }
                            // Stamping lastChangeTime makes the adopted, merged map count as
                            // unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.mivorio.dev230101.app214374.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            // In merge mode a missing file is only flagged as not found. Otherwise it ends the
            // matching load with a generic error broadcast.
            if ("com.mivorio.dev230101.app214374.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214374.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Loader errors in merge mode are dropped without a broadcast. A normal load error
            // ends the load only when it matches loadingFile.
            if ("com.mivorio.dev230101.app214374.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app214374.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file.
     * Autoplay fires on SAVED, and each outcome for a tracked key untracks it and counts
     * activeDownloads down, saving and leaving the foreground at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214374.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // SAVED broadcasts DOWNLOADED for the key whether or not it was tracked. Only
                    // a tracked key lowers the count.
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // CANCELLED and ERROR from the updater send nothing to listeners. They only release a
            // tracked download.
            if ("com.mivorio.dev230101.app214374.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev230101.app214374.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the broadcast bus, Wi-Fi checks and the notification channel, makes sure the map is
     * a private one carrying this service's status listener, then registers each receiver once.
     * Registering the saver and loader receivers resets savingFile and loadingFile to "", so no
     * stale marker blocks the first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        WifiChecker.init(this);

        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 on. The id matches the one
        // getNotificationBuilder uses, and low importance with no lights, vibration, badge or
        // lock-screen display keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map, or the shared AudioCacheMap.EMPTY instance, is replaced by a private map
        // before the listener is attached, so the listener does not land on the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getCacheSize(), deleteCallback);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev230101.app214374.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev230101.app214374.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev230101.app214374.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev230101.app214374.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev230101.app214374.FileDownloader.broadcast.ERROR");
            // Outgoing broadcasts add CATEGORY_DEFAULT, and an intent matches a filter only if the
            // filter lists all of the intent's categories, so each filter here lists it too.
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null){
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev230101.app214374.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev230101.app214374.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev230101.app214374.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev230101.app214374.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev230101.app214374.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev230101.app214374.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev230101.app214374.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev230101.app214374.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev230101.app214374.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev230101.app214374.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, then saves if changed. savingFile is reset before
     * saveIfChanged, so an unfinished save of the same name does not block this last one. Finally
     * the map's callbacks are detached and cacheMap is cleared, after which the public accessors
     * fall back to their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Each bind returns a new ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start intents by their single action. The intent and its action are used without
     * null checks, so senders must supply both. START_NOT_STICKY means that a killed process does
     * not bring the service back until the next start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev230101.app214374.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, save and
            // startLoad both ignore the empty name.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save runs unconditionally; with it, the save runs only
            // when isChanged is true.
            if (!intent.getBooleanExtra("com.mivorio.dev230101.app214374.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                save(filename);
            }
        }

        if (action.equals("com.mivorio.dev230101.app214374.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoad(filename);
        }

        if (action.equals("com.mivorio.dev230101.app214374.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214374.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY", false);
            // The PendingIntent extra may be absent, and download forwards it only when it is
            // present.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214374.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        }

        if (action.equals("com.mivorio.dev230101.app214374.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.mivorio.dev230101.app214374.extra.FROM_URI");
            // The return value is dropped. Outcomes reach listeners only as DELETED or ERROR
            // broadcasts, and a refused delete sends nothing.
            delete(from);
        }

        return START_NOT_STICKY;
    }
}

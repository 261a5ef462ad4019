/*
 * Tracks per-URL download state in an access-ordered LinkedHashMap, so each get or put moves a key
 * to the newest end and trim evicts from the oldest end. Setters create a missing entry through
 * entry, which may evict another; getters never create one and fall back to an empty CacheItem.
 * save, load and mergeFrom all go through the JSON array that toJson builds and readJson reads.
 * Methods that touch the entries lock on the map itself.
 */
package com.mivorio.dev230101.app214374;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio of one cache file, by URL. Past maxEntries the least recently used entry is
 * dropped and its file deleted. The loader, the saver and the updater share its file format: a
 * JSON array of the entries, least recently used first.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String key, String fileName, boolean success);
    }

    /**
     * With a limit of zero, any entry a setter creates here is evicted by trim at once, so EMPTY
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    TrackInfoHolder.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final int maxEntries;
    /**
     * The true argument orders iteration from least to most recently accessed, which trim and
     * toJson depend on.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, DeleteCallback deleteCallback) {
        this.maxEntries = maxEntries;
        this.deleteCallback = deleteCallback;
    }

    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        // Iterates from the eldest entry; e.g. with maxEntries 2 and three entries, only the first
        // is removed.
        Iterator<Map.Entry<String, CacheItem>> eldest = entries.entrySet().iterator();
        while (entries.size() > maxEntries) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            CacheItem item = entry.getValue();
            // An entry without a path has no file to delete and is dropped without a callback.
            if (item.path.length() > 0) {
                File file = new File(item.path);
                // A file that is already gone counts as deleted.
                boolean success = file.delete() || !file.exists();
                if (deleteCallback != null) {
                    deleteCallback.onDelete(entry.getKey(), item.fileName, success);
                }
            }
        }
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        // Setting the same status again does not notify the listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Whether the entry's file is there to play. */
    public synchronized void setAvailable(String key, boolean available) {
        entry(key).downloaded = available;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    /** The entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        // The empty item is new on each call and is not put in the map, so changes to it are lost.
        return item != null ? item : CacheItem.createEmpty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** An entry whose file is there to play. */
    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** The app's folder for cached audio on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev230101.app214374/files/audio").getPath();
    }

    /** Where a download of that URL is written in the folder. */
    public String getTempPath(String url) {
        // The hex hash of the URL prefixes the guessed name, so two URLs that guess the same file
        // name usually get different files.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_"
                + URLUtil.guessFileName(url, null, null)).getPath();
    }

    /** Takes in the other map's entries; where both hold a key, the other's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        JSONArray otherEntries;
        // The other map is serialized under its own lock and read under this one, so the two locks
        // are never held at once.
        synchronized (other) {
            otherEntries = other.toJson();
        }
        synchronized (this) {
            readJson(otherEntries);
        }
    }

    public synchronized void save(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public synchronized void load(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length and filled completely, so the whole file is
            // parsed as one UTF-8 JSON text.
            byte[] data = new byte[(int) file.length()];
            new DataInputStream(in).readFully(data);
            readJson(new JSONArray(new String(data, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            // Malformed JSON surfaces as an IOException, which the loader and updater report as
            // ERROR.
            throw new IOException(e);
        }
    }

    private JSONArray toJson() {
        JSONArray array = new JSONArray();
        try {
            // Entries are written oldest first; fileName is left out because readJson derives it
            // from path.
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                        .put("downloaded", item.downloaded).put("path", item.path).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    private void readJson(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            CacheItem item = new CacheItem();
            // A missing status keeps NONE; a status name the enum lacks makes valueOf throw
            // IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(json.optString("status", item.status.name()));
            item.downloaded = json.optBoolean("downloaded");
            item.path = json.optString("path", "");
            item.fileName = new File(item.path).getName();
            item.progress = json.optInt("progress");
            // Putting an existing key replaces its item and, as an access, moves it to the newest
            // end, so array order is kept and the other map wins in mergeFrom.
            entries.put(json.optString("key"), item);
        }
        // One trim after all the puts evicts the oldest entries past maxEntries and deletes their
        // files.
        trim();
    }
}

/*
 * Keeps per-URI download and playback status for one cache file in an access-ordered
 * LinkedHashMap, so touching an entry moves it to the newest end and the eldest is the least
 * recently used. Setters create a default entry on first use; getters return defaults for unknown
 * URIs without creating one. writeTo and readFrom give a versioned binary format that keeps the
 * entry order, and setState notifies statusListener outside the lock.
 */
package com.syratix.SodaisAndShuraim;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URI. At most capacity entries are kept: past
 * that the least recently used entry is dropped and its downloaded file deleted. Every method is
 * synchronized, since the saver, loader and updater threads read and write maps too.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onDelete(String from, String path, boolean status);
    }

    /**
     * With capacity 0, any entry put here is evicted at once: after the put the size is 1, which
     * exceeds 0, so the map stays empty.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public CacheDeleteCallback deleteCallback;
    public CacheController.CacheStatusListener statusListener;
    private final int capacity;
    /**
     * The third constructor argument true selects access order rather than insertion order, which
     * is what lets removeEldestEntry drop the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items =
        new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put; with capacity 3, for example, a fourth distinct URI makes
                // the size 4, so the eldest entry is evicted and removed.
                if (size() <= capacity) return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    private void evict(String from, CacheItem item) {
        // An entry with no path, or whose file is already gone, is dropped without a callback;
        // otherwise the callback reports whether the delete succeeded.
        if (item.path == null || item.path.length() == 0) return;
        File file = new File(item.path);
        if (!file.exists()) return;
        boolean ok = file.delete();
        if (deleteCallback != null) deleteCallback.onDelete(from, item.path, ok);
    }

    /**
     * Callers hold the lock; this creates missing entries and, through get, marks existing ones as
     * recently used.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean isInCache(String fromUri) {
        // containsKey does not count as access, unlike get, so checking does not change eviction
        // order.
        return items.containsKey(fromUri);
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI yields CacheItem.empty() rather than null and adds no entry.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = entry(fromUri);
            // Returning early means the listener hears only real changes; the listener is read
            // into a local and called after the lock is released, so its callback runs without
            // holding this map.
            if (item.state == state) return;
            item.state = state;
        }
        CacheController.CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStateChanged(fromUri, state);
    }

    public synchronized void setSaved(String fromUri, boolean saved) {
        entry(fromUri).saved = saved;
    }

    public synchronized void setPath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        entry(fromUri).progress = progress;
    }

    public void setProgressWithState(String fromUri, int progress, CacheItem.CacheState state) {
        // Progress is stored before the state change is announced, so a listener reacting to the
        // state reads the new progress.
        setProgress(fromUri, progress);
        setState(fromUri, state);
    }

    public synchronized boolean hasFile(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.saved;
    }

    public synchronized int getProgress(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.progress : 0;
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFilePath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.path != null ? item.path : "";
    }

    public String getFileName(String fromUri) {
        String path = getFilePath(fromUri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    public String getCacheDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio");
        return dir.getAbsolutePath();
    }

    /**
     * Where a download of the URI is stored: its last path segment, made safe, behind a hash of
     * the whole URI so that equal names from different URIs do not collide.
     */
    public String getTempPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) name = "audio";
        // For example the last segment "track(1).mp3" becomes "track_1_.mp3", prefixed with the
        // URI's hash in hex and an underscore; a URI with no path segment uses "audio".
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies every entry of other into this map; other's entries win.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied under other's lock and then added under this lock, so the two locks
        // are never held together; putAll can evict this map's oldest entries if the total passes
        // capacity.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    /**
     * Writes the entries, oldest first, to a temporary file that then replaces the file.
     */
    public void writeTo(File file) throws IOException {
        // Writing beside the target and renaming afterwards leaves the existing file untouched
        // when the write throws.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
        try {
            // The lock covers the count and the loop, so the count written matches the entries
            // that follow.
            synchronized (this) {
                out.writeInt(FILE_VERSION);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.path != null ? item.path : "");
                    out.writeBoolean(item.saved);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
    }

    public static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            // Layout: version int, count int, then for each entry the key, path, saved flag, state
            // name and progress; any version other than FILE_VERSION is rejected as an
            // IOException.
            if (in.readInt() != FILE_VERSION) throw new IOException("Unknown cache file " + file);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.saved = in.readBoolean();
                // valueOf throws IllegalArgumentException on an unknown state name, which the
                // catch below turns into an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // Entries go straight into items without the lock because the map is not yet
                // shared; with more entries than capacity, the oldest ones read are evicted as the
                // loop goes.
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + file, e);
        } finally {
            in.close();
        }
        return map;
    }
}

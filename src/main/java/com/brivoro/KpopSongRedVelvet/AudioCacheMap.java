package com.brivoro.KpopSongRedVelvet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The entries of one cache file by key (the download URI), oldest first. It holds at most size
 * entries: past that, the oldest unpinned ones are dropped and their files deleted.
 * <p>Its file has one line an entry: key, path, status, progress and pinned, split by tabs.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean successful);
    }

    /**
     * With size 0 this map holds pinned entries plus at most one unpinned one, the newest. Each
     * addition drops the unpinned entry before it.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    AudioCacheController.StatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int size, final DeleteCallback deleteCallback) {
        this.size = size;
        this.deleteCallback = deleteCallback;
    }

    final synchronized boolean contains(final String key) {
        return this.items.containsKey(key);
    }

    final synchronized boolean isCached(final String key) {
        final CacheItem item = this.items.get(key);
        // An entry counts as cached only when it is both pinned and has a path. A downloaded but
        // unpinned entry plays from its key.
        return item != null && item.pinned && item.path.length() > 0;
    }

    final synchronized CacheItem getItem(final String key) {
        final CacheItem item = this.items.get(key);
        // A missing key gives a fresh item that is not stored, so writing to it changes nothing.
        return item != null ? item : CacheItem.empty();
    }

    final String getPath(final String key) {
        return getItem(key).path;
    }

    /**
     * The setters create a missing entry, and that can drop the oldest unpinned entry and delete
     * its file.
     */
    final synchronized void setPath(final String key, final String path) {
        entry(key).path = path;
    }

    /**
     * Where the entry plays from: its file when cached, else the key itself.
     */
    final synchronized String getLocation(final String key) {
        // Both calls take this same lock again, so the cached test and the path cannot disagree.
        return isCached(key) ? getPath(key) : key;
    }

    final synchronized void setStatus(final String key, final CacheItem.EntryStatus status) {
        entry(key).status = status;
        // The listener runs inside this lock.
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    final synchronized void setPinned(final String key, final boolean pinned) {
        entry(key).pinned = pinned;
    }

    final synchronized void setProgress(final String key, final int progress) {
        entry(key).progress = progress;
    }

    final synchronized void setProgress(final String key, final int progress, final CacheItem.EntryStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * On Android the process's temporary folder is the app's cache folder.
     */
    final String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    final String createTempPath(final String key) {
        // Example: key ".../a b.mp3" becomes name "a_b.mp3", then path "<tmp>/audio_cache/<time in
        // base 36>_a_b.mp3". Letters outside ASCII also become "_". The time prefix keeps two
        // files of the same name apart.
        final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), Long.toString(System.nanoTime(), 36) + "_" + name).getPath();
    }

    /**
     * Copies the other map's entries in; where both hold a key, the other map's entry wins.
     */
    final void mergeFrom(final AudioCacheMap other) {
        // items() copies under the other map's lock. Each entry is then taken under this lock
        // alone, so the two locks are never held together. Other threads may see the merge half
        // done.
        for (final CacheItem item : other.items()) {
            synchronized (this) {
                // Keys new to this map are appended as newest and may push older unpinned entries
                // out.
                final CacheItem entry = entry(item.key);
                entry.path = item.path;
                entry.status = item.status;
                entry.progress = item.progress;
                entry.pinned = item.pinned;
            }
        }
    }

    final synchronized List<CacheItem> items() {
        // This is a copy, so callers iterate without holding the lock.
        return new ArrayList<>(this.items.values());
    }

    final synchronized void writeTo(final File file) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (final CacheItem item : this.items.values()) {
                // Keys and paths must hold no tab or line break, or the line will not read back as
                // five fields.
                writer.write(item.key + "\t" + item.path + "\t" + item.status.name() + "\t" + item.progress + "\t" + item.pinned + "\n");
            }
        }
    }

    final synchronized void readFrom(final File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 keeps empty trailing fields, so a line with an empty path still has five
                // fields.
                final String[] fields = line.split("\t", -1);
                // One bad line aborts the read. Entries read before it stay in the map.
                if (fields.length != 5) {
                    throw new IOException("Malformed cache entry: " + line);
                }
                // File order becomes map order, so oldest-first survives a write and read. A key
                // already present is updated where it stands.
                final CacheItem entry = entry(fields[0]);
                entry.path = fields[1];
                try {
                    entry.status = CacheItem.EntryStatus.valueOf(fields[2]);
                    entry.progress = Integer.parseInt(fields[3]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Malformed cache entry: " + line, e);
                }
                // Anything but "true", ignoring case, reads as false. This never throws.
                entry.pinned = Boolean.parseBoolean(fields[4]);
            }
        }
    }

    /**
     * The caller must hold this map's lock. A new entry goes last and is then trimmed against.
     */
    private CacheItem entry(final String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            this.items.put(key, item);
            trim(key);
        }
        return item;
    }

    private void trim(final String newKey) {
        final Iterator<CacheItem> iterator = this.items.values().iterator();
        // This stops once at size or past the last entry. When every other entry is pinned, the
        // map stays over size. Example: size 3 holding pinned A and unpinned B and C. Adding D
        // drops B only.
        while (this.items.size() > this.size && iterator.hasNext()) {
            final CacheItem item = iterator.next();
            if (!item.pinned && !item.key.equals(newKey)) {
                iterator.remove();
                // The file is deleted even without a callback. Success means the file is gone
                // afterwards.
                final File file = new File(item.path);
                file.delete();
                if (this.deleteCallback != null) {
                    this.deleteCallback.onDeleted(item.key, item.path, !file.exists());
                }
            }
        }
    }
}

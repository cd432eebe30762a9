package com.melderio.primex1jt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by url. All methods are synchronized, since the map is shared with the
 * loader, saver and updater services and read from background tasks. Listeners are called outside
 * the lock.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteFinished(String filename, String message, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final int FORMAT_VERSION = 1;

    /** where downloaded files go; set by AudioCacheService */
    static volatile String directory;

    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).fileName = path;
    }

    /**
     * A new file in the cache directory, named after the url's last segment and made unique by
     * the url's hash.
     */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A copy of the entry, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Takes in the other map's entries. An entry in both maps takes the other map's values, since
     * those were gathered more recently.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("unknown cache file format");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; ++i) {
            CacheItem item = map.obtain(in.readUTF());
            item.downloaded = in.readBoolean();
            item.fileName = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
        }
        return map;
    }
}

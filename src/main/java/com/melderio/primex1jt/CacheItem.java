package com.melderio.primex1jt;

/**
 * One entry of the audio cache, keyed by its url.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    /** true once the file has been downloaded to fileName */
    boolean downloaded;
    /** full path of the local copy */
    String fileName;
    CacheState state = CacheState.NONE;
    /** saved playback position in ms */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}

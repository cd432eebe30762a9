package com.melderio.primex1jt;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients. Every "filename" is the url key of a cache entry.
 */
public interface CacheConnectionTask {
    boolean downloadFile(String uri);

    boolean deleteCachedFile(String uri);

    CacheItem getItem(String uri);

    void setItemProgress(String uri, int progress);

    boolean isRegistered(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCachedPath(String uri);

    boolean hasCachedFile(String uri);

    void setItemStatus(String uri, CacheItem.CacheState status);

    void setItemFlag(String uri, boolean flag);
}

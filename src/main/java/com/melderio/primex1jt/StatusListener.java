/*
 * Callback taking a file name and that file's cache state.
 */
package com.melderio.primex1jt;

public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.CacheState status);
}

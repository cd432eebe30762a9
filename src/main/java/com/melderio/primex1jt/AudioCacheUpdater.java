/*
 * Runs each SET_DOWNLOADED intent on the worker thread of a foreground service. The target map is
 * the one registered with AudioCacheService if there is one, else read from storage, else a new
 * empty map; after the entry is updated, the whole map is written back with AudioCacheSaver.save.
 */
package com.melderio.primex1jt;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the entry KEY is marked
 * downloaded to PATH in that file's map (registered or read from storage) and the file is saved.
 * SAVED carries KEY, PATH and the auto-play extras; ERROR carries KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast at all.
        if (intent == null || !"com.melderio.primex1jt.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.melderio.primex1jt.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melderio.primex1jt.extra.KEY");
        String path = intent.getStringExtra("com.melderio.primex1jt.extra.PATH");
        // The success reply is built first so the auto-play extras pass through unchanged; an
        // IOException below swaps it for an ERROR reply that carries only KEY.
        Intent result = new Intent("com.melderio.primex1jt.AudioCacheUpdater.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.melderio.primex1jt.extra.KEY", key)
                .putExtra("com.melderio.primex1jt.extra.PATH", path)
                .putExtra("com.melderio.primex1jt.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.melderio.primex1jt.extra.AUTOPLAY", false))
                .putExtra("com.melderio.primex1jt.extra.AUTOPLAY_INTENT",
                        (PendingIntent) intent.getParcelableExtra("com.melderio.primex1jt.extra.AUTOPLAY_INTENT"));
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A map read here is not registered with AudioCacheService, so only the saved
                    // file records the change; an unreadable file or one in an unknown format
                    // throws IOException and ends in ERROR.
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            // setState calls the status listener only when the state changes, and a map from read
            // or from the constructor has no listener set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent("com.melderio.primex1jt.AudioCacheUpdater.broadcast.ERROR")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.melderio.primex1jt.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

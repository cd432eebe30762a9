/*
 * Keeps one audio cache map active in memory and hands the work on it to separate services, which
 * report back by local broadcast: FileDownloader fetches audio, AudioCacheSaver writes the map,
 * AudioCacheLoader reads one, and AudioCacheUpdater records downloads into another cache file.
 * Requests come in as start intents in onStartCommand or as direct calls from bound clients.
 * Downloader broadcasts change item states in the map, fire autoplay intents and are sent on again
 * as AudioCache actions. A static table keyed by cache file name lets maps be passed between
 * components by name. While started downloads are pending, the service stays in the foreground
 * with a progress notification. When their count falls to zero, it saves the map if it changed and
 * leaves the foreground.
 */
package com.melderio.primex1jt;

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

public class AudioCacheService extends Service implements CacheConnectionTask {
    /**
     * Name of the cache file the active map belongs to, set by setCurrentFile. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no name is given. Each download carries it, so the result
     * broadcasts can be matched to the cache that started them.
     */
    String currentFilename = "";
    /**
     * Downloads started by startDownload and not yet settled. Each handler that lowers it clamps
     * it at zero and leaves the foreground when it gets there.
     */
    private int pendingDownloads;
    /**
     * Created once by getNotificationBuilder and reused, so progress updates only change the text
     * and progress bar of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Cache file whose save is in flight, or empty. startSave refuses a second save of the same
     * name, and saver broadcasts for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Start time of the last save the saver confirmed. On SAVED it is copied from saveStartTime,
     * not taken at arrival, so changes made while that save ran still count as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Stamped on every item status change and after a load or merge; hasChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Cache file whose load is in flight, or empty. startLoad skips a repeat request, and loader
     * CANCELLED, ERROR and FILE_NOT_FOUND results are acted on only for this name.
     */
    private String loadingFilename;
    /**
     * A load waiting for the save in flight. Each saver outcome starts it and then clears it.
     */
    private String pendingLoadFilename = "";
    /**
     * Uris handed to the downloader and not yet settled, or null when there are none. It is
     * created by addDownloading and set back to null when it empties, so every reader checks for
     * null first.
     */
    private Set<String> downloadingUris;
    LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances and keyed by cache file name. It is created on the first
     * putCacheMap, so getCacheMap returns null until then. ConcurrentHashMap rejects null keys and
     * values, which the checks in putCacheMap keep out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives every status change after the local STATUS_CHANGE broadcast, when it is set.
     */
    private StatusListener externalListener;

    /**
     * Stores a map under a name, or removes the entry when the map is null. Null or empty names
     * are ignored. For example, putCacheMap("a", m) followed by putCacheMap("a", null) makes
     * getCacheMap("a") return null.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Records in this service's private preferences that a cache file is gone, under the key
     * notfound_ followed by the name. apply stores it in memory at once and writes it to disk in
     * the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;
        ed.putBoolean("notfound_" + filename, true);
        ed.apply();
    }

    /**
     * Reads the flag set by markNotFound and gives false when it was never set. Callers pass a
     * non-null name; an empty one gives false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * These receivers and the downloader one are created and registered in onCreate, then
     * unregistered and nulled in onDestroy. The null checks in onCreate keep each one registered
     * only once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * True only when a change was stamped after the last confirmed save. For example, a change at
     * 1000 and a save started at 1500 give false, and a new change at 1600 gives true, even while
     * that save is still running. Cancelled or failed saves do not move lastSaveTime, so the data
     * still counts as changed.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Turns the map's delete results into a DELETED broadcast or an ERROR broadcast with a
     * formatted message. It is attached to each map that becomes active and detached in onDestroy.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteFinished(String filename, String message, boolean success) {
            if (success) {
                broadcastDeleted(filename, message);
            } else {
                // The string resource takes the map's message as its format argument.
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, message));
            }
        }
    };

    /* package */ AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Installed on the active map. Each state change stamps lastChangeTime, so hasChanged turns
     * true and the next saveIfChanged writes the map. The change is also broadcast as
     * STATUS_CHANGE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as the name of its enum constant, not as the enum itself.
            intent.putExtra("com.melderio.primex1jt.extra.STATUS", status.name());
            intent.putExtra("com.melderio.primex1jt.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Builds the notification once, on the audio_cache channel that onCreate registers on API 26
     * and later. It is ongoing, alerts only once and shows no time, so repeated progress updates
     * stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set again if a settled download left it null. Adding a uri twice keeps a single
     * entry.
     */
    private void addDownloading(String filename) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(filename);
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each bind gets a new ServiceBinder holding this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets the cache directory and the notification channel, attaches the status listener and
     * registers the four local receivers. The receivers are registered here so they are in place
     * before any download, save or load can start.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The directory is a static field of AudioCacheMap, so every map resolves paths under the
        // audio_cache folder in the app's files directory.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating the channel again with the same
        // id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Swaps the shared EMPTY placeholder for a fresh map, so the listener set below does not
        // land on a shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        // Without this listener, status changes would not stamp lastChangeTime or reach the
        // STATUS_CHANGE broadcast.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Covers all five FileDownloader outcomes. An intent with no categories still matches
            // a filter that names DEFAULT.
            IntentFilter downloaderFilter = new IntentFilter("com.melderio.primex1jt.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.melderio.primex1jt.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.melderio.primex1jt.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.melderio.primex1jt.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.melderio.primex1jt.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.melderio.primex1jt.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melderio.primex1jt.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melderio.primex1jt.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with an empty name means no save counts as in flight, so the first
                // startSave is not refused.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.melderio.primex1jt.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melderio.primex1jt.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melderio.primex1jt.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melderio.primex1jt.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.melderio.primex1jt.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.melderio.primex1jt.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.melderio.primex1jt.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no late result can touch a map that is being dropped. It
     * then starts a final save if there are changes; the SAVED broadcast for that save is no
     * longer received here. Last, it detaches the callbacks from the map, which stays reachable
     * through the static table.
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
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is nulled, because startSave reads the map and stores it in the
        // static table under currentFilename.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, which every start intent must carry. START and SET_ITEM
     * only make sure the service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melderio.primex1jt.AudioCache.action.START")) {
            //nothing to do
        } else if (action.equals("com.melderio.primex1jt.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
            // For example, SAVE_CACHE with no FILENAME extra while currentFilename is set saves
            // that file. If both are empty, startSave returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only when
            // hasChanged is true.
            if (!intent.getBooleanExtra("com.melderio.primex1jt.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.melderio.primex1jt.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (action.equals("com.melderio.primex1jt.AudioCache.action.SET_ITEM")) {
            //nothing to do
        } else if (action.equals("com.melderio.primex1jt.AudioCache.action.DOWNLOAD")) {
            // Extras are passed as they arrive. A missing FROM_URI gives null, and startDownload
            // then returns false.
            startDownload(
                    intent.getStringExtra("com.melderio.primex1jt.extra.FROM_URI"),
                    intent.getBooleanExtra("com.melderio.primex1jt.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.melderio.primex1jt.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.melderio.primex1jt.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.melderio.primex1jt.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.melderio.primex1jt.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    @Override
    public final boolean downloadFile(String filename) {
        return startDownload(filename, false, false, null);
    }

    /**
     * Returns true whenever the map lists the file as cached: deletion started, the file already
     * missing, or an empty stored path. Returns false with no map, an empty name, a file not in
     * the cache, or when NetworkPolicy refuses. FileDeleteTask reports the real outcome later,
     * through the DELETED or ERROR broadcast.
     */
    @Override
    public final boolean deleteCachedFile(final String filename) {
        if (cache == null || filename == null || filename.length() <= 0 || !NetworkPolicy.isAllowed()) return false;
        if (cache.hasCachedFile(filename)) {
            final String path = cache.getPath(filename);
            if (path != null && path.length() > 0) {
                File savedFile = new File(path);
                if (savedFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // Clearing the flag and going back to READY lets the item be
                                // downloaded again.
                                cache.setFlag(filename, false);
                                cache.setState(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }

                        }
                    }).execute(path);
                    return true;
                } else { //file not found
                    // The file is already gone, so only the map is corrected. No DELETED broadcast
                    // is sent in this case.
                    cache.setFlag(filename, false);
                    cache.setState(filename, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String filename) {
        // After onDestroy the map is null, so callers get CacheItem.empty() instead of null.
        if (cache != null) {
            return cache.getItem(filename);
        }
        return CacheItem.empty();
    }

    @Override
    public final void setItemProgress(String filename, int progress) {
        if (cache != null) {
            // Ignored once the service is destroyed and the map is null.
            cache.setProgress(filename, progress);
        }
    }

    @Override
    public final boolean isRegistered(String filename) {
        if (cache != null) {
            return cache.contains(filename);
        }
        return false;
    }

    /**
     * Returns true when the uri is already downloading, when a cached file exists on disk (sets
     * READY and broadcasts ALREADY_IN_CACHE), or once a new download is handed to FileDownloader.
     * Returns false for no map, an empty uri, or when NetworkPolicy refuses.
     */
    @Override
    public final boolean startDownload(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(filename)) return true;
        if (cache == null || filename == null || filename.length() <= 0) return false;
        // A cached flag whose file has disappeared falls through to a fresh download. With
        // overwrite, the cached file is skipped and fetched again.
        if (!overwrite && cache.hasCachedFile(filename)) {
            String targetPath = cache.getPath(filename);
            File savedFile = new File(targetPath);
            if (savedFile.exists()) {
                cache.setState(filename, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melderio.primex1jt.extra.FROM_URI", filename);
                intent.putExtra("com.melderio.primex1jt.extra.TO_PATH", targetPath);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Runs after the cache check, so a cached file is still reported even when NetworkPolicy
        // refuses.
        if (!NetworkPolicy.isAllowed()) return false;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Only a download that is really started counts as one pending download and brings the
        // service to the foreground. The DOWNLOADED, CANCELLED and ERROR handlers lower the count.
        pendingDownloads++;
        // Uses the same notification id as the PROGRESS updates, so those updates replace this
        // notification's content.
        startForeground(R.id.audio_download_notification, notification);
        cache.setState(filename, CacheItem.CacheState.QUEUED);
        // Creates the cache folder if it is missing; mkdirs does nothing when it already exists.
        new File(cache.getDirectory()).mkdirs();
        // The new path is stored in the map first, and TO_PATH is read back from the map.
        String targetPath = cache.createPath(filename);
        cache.setPath(filename, targetPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.melderio.primex1jt.extra.FROM_URI", filename);
        intent.putExtra("com.melderio.primex1jt.extra.TO_PATH", cache.getPath(filename));
        intent.putExtra("com.melderio.primex1jt.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.melderio.primex1jt.extra.AUTOPLAY", autoplay);
        // Stamps the download with the active cache's name. If another cache is active when the
        // result arrives, the receiver passes the result to AudioCacheUpdater instead.
        intent.putExtra("com.melderio.primex1jt.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.melderio.primex1jt.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.melderio.primex1jt.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The overwrite argument only decides the cached-file check above. This extra is false for
        // every request.
        intent.putExtra("com.melderio.primex1jt.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMIMETypes = new ArrayList<String>();
        unacceptableMIMETypes.add("text/html");
        intent.putStringArrayListExtra("com.melderio.primex1jt.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);
        startService(intent);
        // Added after startService. Receivers run on the main thread like this method, so the
        // downloader's DOWNLOADING broadcast cannot be handled before the uri is tracked.
        addDownloading(filename);
        return true;
    }

    @Override
    public final String getCachedPath(String filename) {
        if (cache != null) {
            // Returns the path stored in the map, or an empty string once the service is
            // destroyed.
            return cache.getPath(filename);
        }
        return "";
    }

    /**
     * The full path of a cached file name: one relative to the cache directory is put in it, an
     * absolute one stays as it is.
     */
    final String getCachePath(String fileName) {
        // For example, "a.mp3" with cache directory D becomes D/a.mp3. With no map, the name is
        // returned unchanged.
        if (new File(fileName).isAbsolute() || cache == null) return fileName;
        return new File(cache.getDirectory(), fileName).getPath();
    }

    @Override
    public final boolean hasCachedFile(String filename) {
        if (cache != null) {
            return cache.hasCachedFile(filename);
        }
        return false;
    }

    @Override
    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(filename, status);
        }
    }

    @Override
    public final void setItemFlag(String filename, boolean flag) {
        if (cache != null) {
            cache.setFlag(filename, flag);
        }
    }

    /**
     * Makes the map for filename active. If no map is registered, a new empty one becomes active,
     * is registered and is filled by a load from disk. Otherwise the registered map is taken over;
     * with reload, the outgoing map's items are merged into it first. For example, switching with
     * reload from active map A to registered B calls B.mergeFrom(A) and then makes B active.
     */
    final void setCurrentFile(String filename, boolean reload) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cache);
            startLoad(filename);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when it is already
            // active.
            if (reload && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Set last, so every later download is stamped with the new cache's name.
        currentFilename = filename;
    }


    /**
     * Sends a generic ERROR with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melderio.primex1jt.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcasts name the file in FILE, while the CANCELLED and LOADED broadcasts below use
     * FILENAME.
     */
    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melderio.primex1jt.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.melderio.primex1jt.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melderio.primex1jt.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melderio.primex1jt.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String filename, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melderio.primex1jt.extra.FROM_URI", filename);
        intent.putExtra("com.melderio.primex1jt.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melderio.primex1jt.extra.FROM_URI", filename);
        intent.putExtra("com.melderio.primex1jt.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on results for the save in flight. Every outcome clears savingFilename and then
     * starts any waiting load; only SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            if ("com.melderio.primex1jt.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFilename = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(savingFilename)) {
                    // For example, a save started at 2000, a change at 2100 and SAVED arriving at
                    // 2500 leave lastSaveTime at 2000, so the 2100 change still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent intent = new Intent();
                    intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melderio.primex1jt.extra.FILENAME", savedFilename);
                    broadcastManager.sendBroadcast(intent);
                    savingFilename = "";
                    // The waiting name is cleared even when startLoad skips it because that same
                    // load is already running.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.melderio.primex1jt.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.melderio.primex1jt.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save is reported as a generic ERROR without the file name.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    final void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Saves the active map under currentFilename only when hasChanged is true. startSave does
     * nothing if currentFilename is empty.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSave(currentFilename, cache);
        }
    }

    /**
     * Skips a null or empty name, a null map, or a name that is already being saved. A different
     * name replaces savingFilename, so results for the earlier save are ignored from then on.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0
                || cacheMap == null || filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The intent carries only the name, so the map is stored in the static table under that
        // name before the saver starts.
        AudioCacheService.putCacheMap(filename, cacheMap);
        intent.putExtra("com.melderio.primex1jt.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // On API 26 and later this is startForegroundService, and the target service must then
        // call startForeground soon.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles two kinds of load. A MERGE_AND_DELETE load absorbs another cache file into the
     * active cache and then removes that file. A normal load replaces the active map, but only for
     * the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            if ("com.melderio.primex1jt.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFilename = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
                if (loadedFilename != null && loadedFilename.length() > 0) {
                    if (receiverIntent.getBooleanExtra("com.melderio.primex1jt.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeSuccess = false;
                        // A file cannot be merged into itself, and merging needs the loaded map to
                        // be registered.
                        if (loadedFilename != null && loadedFilename.length() > 0 && !loadedFilename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(loadedFilename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteCallback = deleteCallback;
                                    cacheMap.statusListener = statusListener;
                                    // The active map's items are merged into the loaded map, which
                                    // then becomes active under the current file's name.
                                    if (cacheMap != cache && cache != null) {
                                        cacheMap.mergeFrom(cache);
                                    }
                                    cache = cacheMap;
                                    AudioCacheService.putCacheMap(currentFilename, cache);
                                }
                                // getFileStreamPath resolves the bare name inside the app's files
                                // directory. The result of the delete is ignored.
                                File cacheFile = getFileStreamPath(loadedFilename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {

                                        }
                                    }).execute(path);
                                }
                                // Marks the absorbed file as gone and drops its static entry, so
                                // its name no longer leads to the merged map.
                                markNotFound(AudioCacheService.this, loadedFilename);
                                if (loadedFilename != null && loadedFilename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(loadedFilename);
                                }
                                mergeSuccess = true;
                            }
                        }
                        if (mergeSuccess) {
                            // Stamping the change makes the next saveIfChanged write the merged
                            // map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                        }
                    } else {
                        // Normal loads for names other than the current file are ignored here.
                        if (loadedFilename.equals(currentFilename)) {
                            // With reload, items gathered while the load ran are merged into the
                            // loaded map before it becomes active.
                            setCurrentFile(loadedFilename, true);
                            if (loadedFilename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFilename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.melderio.primex1jt.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.melderio.primex1jt.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
                // In merge mode, a missing file is only recorded as gone. Otherwise, an error is
                // reported if this was the load in flight.
                if (receiverIntent.getBooleanExtra("com.melderio.primex1jt.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.melderio.primex1jt.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
                // Errors in merge mode are dropped.
                if (!receiverIntent.getBooleanExtra("com.melderio.primex1jt.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or already loading. A new name replaces
     * loadingFilename, so results for the earlier load are ignored from then on.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melderio.primex1jt.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // Clears a waiting request for the same name, since it is now running.
        if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
    }

    /**
     * sameFilename is true when the download was stamped with the active cache's name. A download
     * for another cache still updates the active map when that map holds the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            String action = receiverIntent.getAction();
            String cacheFilename = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.AUDIO_CACHE_FILENAME");
            boolean sameFilename = cacheFilename != null
                    && cacheFilename.equals(currentFilename);
            if ("com.melderio.primex1jt.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Marks the uri as downloading and tracks it, including downloads that this
                    // instance did not start.
                    if (sameFilename || cache.contains(uri)) {
                        String path = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.TO_PATH");
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                        addDownloading(uri);
                        broadcastManager.sendBroadcast(new Intent("com.melderio.primex1jt.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.melderio.primex1jt.extra.FROM_URI", uri)
                                .putExtra("com.melderio.primex1jt.extra.TO_PATH", path));
                    }
                }
            }
            // A separate if rather than an else-if of the DOWNLOADING test; the else-if chain
            // below hangs off this one. Each action matches at most one branch.
            if ("com.melderio.primex1jt.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (sameFilename || cache.contains(uri)) {
                        String path = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.TO_PATH");
                        // The cached flag is set before the state, so listeners that react to
                        // DOWNLOADED already see the file as cached.
                        cache.setFlag(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = receiverIntent.getBooleanExtra("com.melderio.primex1jt.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = receiverIntent.getParcelableExtra("com.melderio.primex1jt.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // If the target of the pending intent was cancelled, autoplay
                                    // is skipped without error.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the uri is removed below, since isDownloading is false
                        // after removal.
                        boolean onQueue = sameFilename || isDownloading(uri);
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Only tracked downloads lower the count. For example, with two pending,
                        // the first DOWNLOADED leaves 1 and the service stays in the foreground.
                        // The second leaves 0, which saves the map if it changed and removes the
                        // notification.
                        if (onQueue) {
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!sameFilename) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()) {
                            if (uri != null && !uri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.melderio.primex1jt.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if (receiverIntent != null) {
                                        // Copies every downloader extra, the autoplay intent among
                                        // them, before the updater-specific keys are added.
                                        updaterIntent.putExtras(receiverIntent.getExtras());
                                    }
                                    // A uri of the active cache was already played and announced
                                    // by the branch above, so the updater's result only records it.
                                    if (cache.contains(uri)) {
                                        updaterIntent.putExtra("com.melderio.primex1jt.extra.AUTOPLAY", false);
                                    }
                                    updaterIntent.putExtra("com.melderio.primex1jt.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                    updaterIntent.putExtra("com.melderio.primex1jt.extra.KEY", uri);
                                    updaterIntent.putExtra("com.melderio.primex1jt.extra.PATH", path);
                                    // A foreground start, so the updater can run while the app is
                                    // in the background.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }

            } else if ("com.melderio.primex1jt.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameFilename || cache.contains(uri)) {
                        // Missing extras read as 0.
                        long progress = receiverIntent.getLongExtra("com.melderio.primex1jt.extra.PROGRESS_BYTES", 0);
                        long total = receiverIntent.getLongExtra("com.melderio.primex1jt.extra.TOTAL_BYTES", 0);
                        String path = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.TO_PATH");
                        String name;
                        if (path != null) {
                            // Takes the text after the last slash, or after the last backslash if
                            // there is no slash. For example, .../audio_cache/abc.mp3 shows
                            // abc.mp3.
                            int slashIndex = path.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = path.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                name = path.substring(slashIndex + 1);
                            } else {
                                name = path;
                            }
                        } else {
                            name = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.melderio.primex1jt.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameFilename || cache.contains(uri)) {
                        // A cancellation only changes the item's state and settles the tracking;
                        // no AudioCache broadcast is sent.
                        cache.setState(uri, CacheItem.CacheState.CANCELLED);
                        if (sameFilename || isDownloading(uri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.melderio.primex1jt.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameFilename || cache.contains(uri)) {
                        cache.setState(uri, CacheItem.CacheState.ERROR);
                        String error = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when present; otherwise a generic
                        // ERROR is sent.
                        if (error != null && error.length() > 0) {
                            Intent intent = new Intent();
                            intent.setAction("com.melderio.primex1jt.AudioCache.broadcast.ERROR");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.melderio.primex1jt.extra.ERROR_MESSAGE", error);
                            intent.putExtra("com.melderio.primex1jt.extra.FILE", uri);
                            broadcastManager.sendBroadcast(intent);
                        } else {
                            broadcastError();
                        }
                        if (sameFilename || isDownloading(uri)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(uri);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which reports the uri in KEY and the path in PATH.
     * Only uris still tracked here lower the pending count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receiverIntent) {
            String s = receiverIntent.getAction();
            if ("com.melderio.primex1jt.AudioCacheUpdater.broadcast.SAVED".equals(s)) {
                String uri = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.PATH");
                    // AUTOPLAY is false here when the active map held the uri as it was handed
                    // over, because that playback was already fired in the downloader branch.
                    boolean autoplay = receiverIntent.getBooleanExtra("com.melderio.primex1jt.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = receiverIntent.getParcelableExtra("com.melderio.primex1jt.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // isDownloading guarantees that downloadingUris is non-null here. Only tracked
                    // uris lower the pending count. DOWNLOADED is broadcast either way, unless the
                    // active cache holds the uri and has announced it already.
                    if (isDownloading(uri)) {
                        downloadingUris.remove(uri);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                        broadcastDownloaded(uri, path);
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if (!cache.contains(uri)) {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.melderio.primex1jt.AudioCacheUpdater.broadcast.CANCELLED".equals(s)) {
                String uri = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    // Cancellation and error only settle the tracking and the foreground state;
                    // they are not broadcast.
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.melderio.primex1jt.AudioCacheUpdater.broadcast.ERROR".equals(s)) {
                String uri = receiverIntent.getStringExtra("com.melderio.primex1jt.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(uri);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a null uri and while no download is tracked.
     */
    final boolean isDownloading(String filename) {
        return downloadingUris != null && filename != null && downloadingUris.contains(filename);
    }

}

/*
 * Tests the audio cache service on a simulated Device, which serves the remote tracks from a local
 * HTTP server, hands started service intents to single service instances and polls conditions for
 * up to ten seconds. Before each test the state kept for audio_cache.dat is reset, a new Device
 * starts serving, and the cache's local broadcasts are recorded into one list; afterwards the
 * server is stopped. Tests drive the cache through the activity's long-press menu, through intents
 * with action strings and extras, or by calling service methods directly. They then check item
 * states, downloaded flags, files on disk and the broadcasts received. Some downloads are held
 * inside their request with the Device's hold and arrived latches.
 */
package com.melderio.primex1jt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Device serves both paths with the bytes of the morning.wav asset, so a finished download can
     * be compared byte for byte with that asset.
     */
    private static final String NIGHT = "http://localhost:18765/night.wav";
    private static final String DAWN = "http://localhost:18765/dawn.wav";
    /**
     * Common prefix of the cache's broadcast and action strings; tests append "broadcast.X" or
     * "action.X".
     */
    private static final String CACHE = "com.melderio.primex1jt.AudioCache.";
    private Device device;
    private Audio129916 activity;
    private AudioCacheService cache;
    /**
     * Filled in arrival order by the receiver that Device.record registers; tests clear it before
     * a step whose broadcasts they count.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException {
        // Called statically before any service instance exists; savedEntriesSurviveANewService
        // makes the same call before it builds a second service.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // serve() binds port 18765 and returns the same Device; tearDown stops the server so that
        // the next test can bind the port again.
        device = new Device().serve();
        cache = device.service(AudioCacheService.class);
        broadcasts = device.record(CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED",
                CACHE + "broadcast.DOWNLOADED");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    private void save(String filename, String url, CacheItem.CacheState state) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(url, state);
        AudioCacheSaver.save(device.app, filename, map);
    }

    /**
     * Compares whole action strings, so it is true once any broadcast of that kind has arrived
     * since the last clear.
     */
    private boolean has(String action) {
        for (Intent i : broadcasts) {
            if (i.getAction().equals(CACHE + "broadcast." + action)) return true;
        }
        return false;
    }

    @Test
    public void startMakesTheSharedCacheCurrentAndMergesTheOldFileOnce() throws IOException {
        // Writes a shared file and an older per-activity file, each holding one entry.
        save("audio_cache.dat", NIGHT, CacheItem.CacheState.READY);
        save("Audio129916_cache.dat", DAWN, CacheItem.CacheState.STOPPED);
        activity = device.start();
        // Waits until both entries are registered and the per-activity file has been deleted,
        // which shows the merge.
        device.await(() -> cache.isRegistered(NIGHT) && cache.isRegistered(DAWN)
                && !device.app.getFileStreamPath("Audio129916_cache.dat").exists());
        assertEquals("audio_cache.dat", cache.currentFilename);
        // A per-activity file written after the merge is ignored by a second start, so its entry
        // never gets registered.
        save("Audio129916_cache.dat", "http://localhost:18765/other.wav", CacheItem.CacheState.READY);
        activity = device.start();
        device.run();
        assertFalse(cache.isRegistered("http://localhost:18765/other.wav"));
    }

    @Test
    public void downloadAndDeleteFromATracksMenu() throws IOException {
        activity = device.start();
        List<String> entries = Arrays.asList("Download and play", "Download", "Cancel download", "Delete download");
        // Row 0 plays morning.wav and row 3 the live stream, as cacheSyncFollowsFilesAndThePlayer
        // shows; neither gets download entries.
        assertTrue(Collections.disjoint(entries, Device.longPress(activity, 0)));
        assertTrue(Collections.disjoint(entries, Device.longPress(activity, 3)));
        assertTrue(Device.longPress(activity, 2).containsAll(entries));
        device.pick("Download");
        // Waiting for SAVED as well ensures that the load of audio_cache.dat below reads the saved
        // flag.
        device.await(() -> cache.getItem(NIGHT).downloaded && has("SAVED"));
        File file = new File(cache.getCachedPath(NIGHT));
        // Device encodes the asset as ISO-8859-1, which maps each byte to one char and back, so
        // the served body is the asset unchanged.
        assertArrayEquals(device.asset("morning.wav"), Files.readAllBytes(file.toPath()));
        assertEquals(new File(cache.cache.getDirectory()), file.getParentFile());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(NIGHT).state);
        assertTrue(AudioCacheLoader.load(device.app, "audio_cache.dat").getItem(NIGHT).downloaded);
        // A second DOWNLOAD request for a URL that is already cached yields ALREADY_IN_CACHE and
        // leaves the service out of the foreground.
        device.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, device.app, AudioCacheService.class)
                .putExtra("com.melderio.primex1jt.extra.FROM_URI", NIGHT));
        device.await(() -> has("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A direct download brings the service into the foreground, and it leaves the foreground
        // once the download completes.
        cache.downloadFile(DAWN);
        assertFalse(shadowOf(cache).isForegroundStopped());
        device.await(() -> cache.getItem(DAWN).downloaded);
        assertTrue(shadowOf(cache).isForegroundStopped());
        Device.longPress(activity, 2);
        device.pick("Delete download");
        device.await(() -> !cache.getItem(NIGHT).downloaded);
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheLocalCopyOnceItArrives() {
        activity = device.start();
        AudioService player = device.service(AudioService.class);
        player.setPlaylist(null);
        // with no saved list the manager expands it again and hands the expanded list over
        new File(device.app.getFilesDir(), "Audio129916_playlist.json").delete();
        Device.longPress(activity, 2);
        device.pick("Download and play");
        device.await(() -> player.isPlaying());
        assertEquals("Night", player.getNowPlayingText());
        assertFalse(player.isStreaming());
        assertTrue(cache.getItem(NIGHT).downloaded);
        // the list saved after that expand is loaded and handed over
        player.setPlaylist(null);
        Device.longPress(activity, 4);
        device.pick("Download and play");
        device.await(() -> "Dawn".equals(player.getNowPlayingText()) && player.isPlaying());
    }

    @Test
    public void cancellingARunningDownloadKeepsNoFile() throws InterruptedException {
        activity = device.start();
        // With hold set, each request counts down arrived and then blocks, so the download stays
        // in progress until the test releases it.
        device.hold = new CountDownLatch(1);
        Device.longPress(activity, 2);
        device.pick("Download");
        // arrived has a count of one, so this observes the first request after hold was set.
        assertTrue(device.arrived.await(10, TimeUnit.SECONDS));
        device.await(() -> cache.getItem(NIGHT).state == CacheItem.CacheState.DOWNLOADING);
        Device.longPress(activity, 2);
        // The cancel is made while the server still blocks; releasing it afterwards lets the
        // request finish, and the test then expects CANCELLED and no file.
        device.pick("Cancel download");
        device.hold.countDown();
        device.await(() -> cache.getItem(NIGHT).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.getItem(NIGHT).downloaded);
        assertFalse(new File(cache.getCachedPath(NIGHT)).exists());
    }

    @Test
    public void deletingThroughTheCacheAction() {
        cache.downloadFile(NIGHT);
        device.await(() -> cache.getItem(NIGHT).downloaded);
        File file = new File(cache.getCachedPath(NIGHT));
        device.app.startService(new Intent(CACHE + "action.DELETE", null, device.app, AudioCacheService.class)
                .putExtra("com.melderio.primex1jt.extra.FROM_URI", NIGHT));
        // Deleting by intent removes the file and returns the entry to READY.
        device.await(() -> !file.exists() && cache.getItem(NIGHT).state == CacheItem.CacheState.READY);
    }

    @Test
    public void failedDownloadsEndInErrorWithTheirMessage() {
        // Overrides the page so that its content type is text/html.
        device.pages.put("/page.wav", new String[]{"text/html", "<html></html>"});
        // Covers three failures: a path absent from pages, which answers 404 with no body; a
        // non-audio page; and port 1, where the test server does not listen.
        String[] urls = {"http://localhost:18765/missing.wav", "http://localhost:18765/page.wav", "http://localhost:1/none.wav"};
        for (String url : urls) {
            broadcasts.clear();
            cache.downloadFile(url);
            device.await(() -> has("ERROR"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
            // After the clear, the first recorded broadcast must carry an error message.
            assertNotNull(broadcasts.get(0).getStringExtra("com.melderio.primex1jt.extra.ERROR_MESSAGE"));
        }
    }

    @Test
    public void savedEntriesSurviveANewService() {
        cache.setCurrentFile("audio_cache.dat", false);
        device.run();
        cache.setItemStatus(NIGHT, CacheItem.CacheState.READY);
        // With ONLY_IF_CHANGED, the first request saves the new entry, and the repeat with nothing
        // changed in between sends no SAVED.
        Intent save = new Intent(CACHE + "action.SAVE_CACHE", null, device.app, AudioCacheService.class)
                .putExtra("com.melderio.primex1jt.extra.ONLY_IF_CHANGED", true);
        device.app.startService(save);
        device.await(() -> has("SAVED"));
        broadcasts.clear();
        device.app.startService(save);
        device.run();
        assertFalse(has("SAVED"));

        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Built outside Device.service, so it shares no instance with the cache; its entry can
        // only come from the saved file.
        AudioCacheService fresh = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.currentFilename = "audio_cache.dat";
        // Called directly because Device.run only hands intents to the services it created.
        fresh.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 1);
        device.await(() -> fresh.isRegistered(NIGHT));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        cache.setCurrentFile("audio_cache.dat", false);
        device.run();
        // Holds the download in its request so that the current file can be switched before the
        // download completes.
        device.hold = new CountDownLatch(1);
        cache.downloadFile(NIGHT);
        device.run();
        assertTrue(device.arrived.await(10, TimeUnit.SECONDS));
        cache.setCurrentFile("second.dat", false);
        device.hold.countDown();
        device.await(() -> has("DOWNLOADED"));
        // The finished download is written to the file that was current when it began, not to
        // second.dat.
        assertTrue(AudioCacheLoader.load(device.app, "audio_cache.dat").getItem(NIGHT).downloaded);
        assertFalse(cache.isRegistered(NIGHT));
    }

    @Test
    public void cacheSyncFollowsFilesAndThePlayer() {
        activity = device.start();
        AudioService player = device.service(AudioService.class);
        // NIGHT is flagged with a path that does not exist, and DAWN is queued.
        cache.setItemFlag(NIGHT, true);
        cache.cache.setPath(NIGHT, "/gone/night.wav");
        cache.setItemStatus(DAWN, CacheItem.CacheState.QUEUED);
        activity.onItemClick(0);
        // After a click on row 0, the test expects NIGHT's flag to be dropped, DAWN to be
        // downloaded and morning.wav to be marked PLAYING.
        device.await(() -> !cache.getItem(NIGHT).downloaded && cache.getItem(DAWN).downloaded
                && cache.getItem("morning.wav").state == CacheItem.CacheState.PLAYING);
        activity.findViewById(R.id.pause).performClick();
        device.await(() -> cache.getItem("morning.wav").state == CacheItem.CacheState.PAUSED);
        activity.onItemClick(3);
        device.await(() -> player.isPlaying() && cache.getItem("http://localhost:18765/live").state == CacheItem.CacheState.STREAMING);
        activity.onItemClick(1);
        // Switching from the stream to row 1 marks the stream STOPPED while the player keeps
        // playing.
        device.await(() -> player.isPlaying() && cache.getItem("http://localhost:18765/live").state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void downloaderEventsCountPendingDownloadsAndRouteOtherFiles() {
        cache.setCurrentFile("audio_cache.dat", false);
        // Two downloads are pending, so the first DOWNLOADED event keeps the service in the
        // foreground and the second ends it.
        cache.startDownload(NIGHT, false, false, null);
        cache.startDownload(DAWN, false, false, null);
        String event = "com.melderio.primex1jt.FileDownloader.broadcast.DOWNLOADED";
        android.support.v4.content.LocalBroadcastManager manager = android.support.v4.content.LocalBroadcastManager.getInstance(device.app);
        manager.sendBroadcast(new Intent(event).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.melderio.primex1jt.extra.FROM_URI", NIGHT).putExtra("com.melderio.primex1jt.extra.TO_PATH", "/n")
                .putExtra("com.melderio.primex1jt.extra.AUDIO_CACHE_FILENAME", "audio_cache.dat"));
        // Idling the main looper delivers the local broadcast before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(cache).isForegroundStopped());
        manager.sendBroadcast(new Intent(event).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.melderio.primex1jt.extra.FROM_URI", DAWN).putExtra("com.melderio.primex1jt.extra.TO_PATH", "/d")
                .putExtra("com.melderio.primex1jt.extra.AUDIO_CACHE_FILENAME", "audio_cache.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(cache.getItem(DAWN).downloaded);

        // An event for a different cache file leaves the current map alone and starts the updater
        // with that file and key.
        String other = "http://localhost:18765/other.wav";
        manager.sendBroadcast(new Intent(event).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.melderio.primex1jt.extra.FROM_URI", other).putExtra("com.melderio.primex1jt.extra.TO_PATH", "/o")
                .putExtra("com.melderio.primex1jt.extra.AUDIO_CACHE_FILENAME", "old.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.isRegistered(other));
        Intent updater = null;
        // Drains the queue of started services and keeps the last one.
        for (Intent i; (i = shadowOf(device.app).getNextStartedService()) != null; ) updater = i;
        assertEquals("com.melderio.primex1jt.AudioCacheUpdater.action.SET_DOWNLOADED", updater.getAction());
        assertEquals("old.dat", updater.getStringExtra("com.melderio.primex1jt.extra.AUDIO_CACHE_FILENAME"));
        assertEquals(other, updater.getStringExtra("com.melderio.primex1jt.extra.KEY"));
    }

    @Test
    public void mergeKeepsOwnEntriesAndTakesTheOthers() {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setState(NIGHT, CacheItem.CacheState.READY);
        own.setState(DAWN, CacheItem.CacheState.READY);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState(DAWN, CacheItem.CacheState.DOWNLOADED);
        other.setFlag(DAWN, true);
        // NIGHT, which the other map lacks, stays READY; DAWN takes the other map's state and
        // flag.
        own.mergeFrom(other);
        assertEquals(CacheItem.CacheState.READY, own.getState(NIGHT));
        assertEquals(CacheItem.CacheState.DOWNLOADED, own.getState(DAWN));
        assertTrue(own.getItem(DAWN).downloaded);
    }

    @Test
    public void unreadableOrMissingCacheFilesAreReportedAsErrors() throws IOException {
        cache.setCurrentFile("audio_cache.dat", false);
        device.run();
        broadcasts.clear();
        // Overwrites the file with bytes that the loader cannot read as a cache map.
        try (java.io.FileOutputStream out = device.app.openFileOutput("audio_cache.dat", 0)) {
            out.write(new byte[]{0, 0, 0, 9});
        }
        cache.startLoad("audio_cache.dat");
        device.await(() -> has("ERROR"));

        broadcasts.clear();
        // Loads a file that was never written, starts a merge of it and saves a map that is
        // cleared at once; together these must produce two broadcasts.
        cache.startLoad("Audio129916_cache.dat");
        device.app.startService(new Intent(device.app, AudioCacheLoader.class)
                .putExtra("com.melderio.primex1jt.extra.FILENAME", "Audio129916_cache.dat")
                .putExtra("com.melderio.primex1jt.extra.MERGE_AND_DELETE", true));
        device.run();
        cache.saveCache("gone.dat");
        AudioCacheService.putCacheMap("gone.dat", null);
        device.await(() -> broadcasts.size() == 2);
        // The missing file ends up marked as not found.
        assertTrue(AudioCacheService.isNotFound(device.app, "Audio129916_cache.dat"));
    }
}

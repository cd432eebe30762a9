/*
 * Tests the playlist manager service, which loads a stored playlist or expands a fresh one, saves
 * it and reports each outcome by broadcast. setUp records every broadcast action the manager
 * sends. events() turns the recorded broadcasts into short strings such as
 * PLAYLIST_NOT_LOADED:STALE, so tests can await and compare sequences. Helpers write a playlist
 * file with a chosen timestamp, set or read the status kept in shared preferences, and start the
 * manager with an explicit intent. The last tests check the playlist file round trip and the m3u
 * parser on their own.
 */
package com.melderio.primex1jt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix of the manager's broadcasts; events() strips it off, so only names such as
     * PLAYLIST_SAVED remain.
     */
    private static final String BROADCAST = "com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.";
    private static final String ACTION = "com.melderio.primex1jt.Audio129916.PlaylistManager.action.";
    private static final String EXTRA = "com.melderio.primex1jt.PlaylistManager.extra.";
    private Device device;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws IOException {
        device = new Device().serve();
        broadcasts = device.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Maps each broadcast to its action name without the prefix, plus a colon and the STATUS extra
     * when one is present: a not-loaded broadcast with status NOT_FOUND gives
     * PLAYLIST_NOT_LOADED:NOT_FOUND.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent i : broadcasts) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            events.add(i.getAction().substring(BROADCAST.length()) + (status != null ? ":" + status : ""));
        }
        return events;
    }

    private File playlistFile() {
        return new File(device.app.getFilesDir(), "Audio129916_playlist.json");
    }

    private PlaylistManagerStatus status() {
        return Audio129916_PlaylistManager.readStatus(device.app);
    }

    /**
     * Stores a status by name under the STATUS key, so a test can choose the status the next start
     * finds.
     */
    private void setStatus(PlaylistManagerStatus status) {
        device.app.getSharedPreferences("com.melderio.primex1jt.Audio129916.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    /**
     * Writes a playlist with no items, whose timestamp is loadedAt and whose id is the activity's
     * class name, in PlaylistIo's format to the file the manager reads; the age tests vary only
     * the timestamp.
     */
    private void writeList(long loadedAt) throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(device.app);
        builder.timestamp = loadedAt;
        builder.playlistId = Audio129916.class.getName();
        try (DataOutputStream out = new DataOutputStream(device.app.openFileOutput("Audio129916_playlist.json", 0))) {
            new Playlist.PlaylistIo(builder.build()).write(out);
        }
    }

    private void awaitEvent(String event) {
        device.await(() -> events().contains(event));
    }

    private void startManager(Intent intent) {
        device.app.startService(intent.setClass(device.app, Audio129916_PlaylistManager.class));
    }

    @Test
    public void firstStartExpandsShowsAndSavesTheList() {
        // One-element arrays let the anonymous receiver reach the activity and record what it saw,
        // since it may only capture effectively final locals.
        boolean[] progressShown = new boolean[1];
        Audio129916[] activity = new Audio129916[1];
        android.content.IntentFilter filter = new android.content.IntentFilter(BROADCAST + "PLAYLIST_EXPANDED");
        // An IntentFilter matches only when it names every category the intent carries, so DEFAULT
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(device.app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Samples the refresh item at the moment of PLAYLIST_EXPANDED: its action view
                // must be expanded then and collapsed again after saving.
                progressShown[0] = shadowOf(activity[0]).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
            }
        }, filter);
        activity[0] = Robolectric.buildActivity(Audio129916.class).setup().get();
        awaitEvent("PLAYLIST_SAVED");
        // With no file yet, a first start reports NOT_FOUND, then expands and saves, in exactly
        // this order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());
        assertTrue(progressShown[0]);
        assertFalse(shadowOf(activity[0]).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Dawn", ((android.widget.TextView) Device.row(activity[0], 4).findViewById(R.id.row_title)).getText().toString());
        assertTrue(playlistFile().exists());
    }

    @Test
    public void aStaleListIsExpandedAgainAndAFreshOneLoaded() throws Exception {
        // A list stamped 25 hours ago is too old: the start reports STALE and expands again, and
        // the fresh list it saves is then loaded by the next start without expanding.
        writeList(System.currentTimeMillis() - 25 * 3600 * 1000L);
        device.start();
        awaitEvent("PLAYLIST_SAVED");
        assertTrue(events().containsAll(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED")));
        broadcasts.clear();
        Audio129916 next = device.start();
        awaitEvent("PLAYLIST_LOADED");
        assertFalse(events().contains("PLAYLIST_EXPANDED"));
        assertEquals(5, ((android.support.v7.widget.RecyclerView) next.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void refreshExpandsAgainAndKeepsThePosition() {
        Audio129916 activity = device.start();
        awaitEvent("PLAYLIST_SAVED");
        Playlist before = Audio129916_PlaylistManager.getCurrentPlaylist();
        Device.row(activity, 0);
        broadcasts.clear();
        // The served m3u is swapped for two new entries before refreshing: the first four rows
        // stay, and Noon and Aurora take Dawn's place.
        device.pages.put("/list.m3u", new String[]{"audio/x-mpegurl", "#EXTINF:-1,Noon\nnoon.wav\n#EXTINF:-1,Aurora\naurora.wav\n"});
        shadowOf(activity).clickMenuItem(R.id.refresh);
        awaitEvent("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());
        // Refreshing makes a new Playlist object rather than changing the old one.
        assertNotSame(before, Audio129916_PlaylistManager.getCurrentPlaylist());
        List<String> rows = new ArrayList<>();
        for (int i = 0; Device.row(activity, i) != null; i++) {
            rows.add(((android.widget.TextView) Device.row(activity, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList("Morning", "Evening", "Night", "Live radio", "Noon", "Aurora"), rows);
        // The list position is kept in the activity's preferences under listIndex.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
    }

    @Test
    public void stopSavesAndRestartExpandsOrLoadsByStatus() {
        ActivityController<Audio129916> controller = Robolectric.buildActivity(Audio129916.class).setup();
        awaitEvent("PLAYLIST_SAVED");
        // Deleting the file shows that stopping the activity writes it again.
        playlistFile().delete();
        broadcasts.clear();
        controller.pause().stop();
        awaitEvent("PLAYLIST_SAVED");
        assertTrue(playlistFile().exists());

        // With the status set to EXPANDED, a restart expands and saves instead of loading; after
        // that save, a further stop and restart loads the file.
        setStatus(PlaylistManagerStatus.EXPANDED);
        broadcasts.clear();
        controller.restart();
        awaitEvent("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events());

        broadcasts.clear();
        controller.pause().stop().restart();
        awaitEvent("PLAYLIST_LOADED");
    }

    @Test
    public void errorsAndCancels() throws Exception {
        // A file that is not valid playlist data makes loading fail with ERROR_LOADING, and
        // readStatus then returns that status.
        Files.write(playlistFile().toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        startManager(Audio129916_PlaylistManager.newLoadIntent(device.app, "Audio129916_playlist.json"));
        awaitEvent("PLAYLIST_NOT_LOADED:ERROR_LOADING");
        assertEquals(PlaylistManagerStatus.ERROR_LOADING, status());

        Audio129916 activity = device.start();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // A current playlist is set and the refresh item expanded, so the test can see the failing
        // expand collapse it again.
        Audio129916_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(activity).build());
        refresh.expandActionView();
        // FILES_RES_ID points at a different array than the track files used below, and this
        // expand reports ERROR_EXPANDING.
        startManager(new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.activity_000_classes)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio129916_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio129916_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio129916_track_types));
        awaitEvent("ERROR:ERROR_EXPANDING");
        assertFalse(refresh.isActionViewExpanded());

        // hold is a latch that has not been released; the test waits up to ten seconds for arrived
        // and sends CANCEL before counting hold down, so the expand ends as CANCELLED_EXPANDING.
        device.hold = new CountDownLatch(1);
        startManager(new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio129916_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio129916_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio129916_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio129916_track_types));
        device.run();
        assertTrue(device.arrived.await(10, TimeUnit.SECONDS));
        startManager(new Intent(ACTION + "CANCEL"));
        device.run();
        device.hold.countDown();
        awaitEvent("ERROR:CANCELLED_EXPANDING");
        // A load started after the cancel is reported as CANCELLED_LOADING.
        startManager(Audio129916_PlaylistManager.newLoadIntent(device.app, "Audio129916_playlist.json"));
        awaitEvent("ERROR:CANCELLED_LOADING");
    }

    @Test
    public void theServiceTakesTheNewListAndKeepsItsTrack() {
        Audio129916 activity = device.start();
        AudioService service = device.service(AudioService.class);
        awaitEvent("PLAYLIST_SAVED");
        // Row 2 is started before the refresh, so the test can check that the service takes the
        // new list object yet stays on index 2 and keeps playing.
        activity.onItemClick(2);
        device.run();
        broadcasts.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        awaitEvent("PLAYLIST_SAVED");
        Playlist expanded = Audio129916_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, service.getPlaylist());
        assertEquals(2, expanded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void ageRuleAcceptsADayAndNoFutureTime() throws Exception {
        Audio129916_PlaylistManager manager = device.service(Audio129916_PlaylistManager.class);
        long now = System.currentTimeMillis();
        // Ages of one hour ago, 25 hours ago and one hour ahead: only the first loads, so a time
        // in the future counts as stale just like one 25 hours old.
        long[] ages = {now - 3600 * 1000L, now - 25 * 3600 * 1000L, now + 3600 * 1000L};
        String[] expected = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:STALE"};
        for (int i = 0; i < ages.length; ++i) {
            writeList(ages[i]);
            broadcasts.clear();
            // onStartCommand is called straight on the service, each time with a new start id, and
            // only the first broadcast after each call is compared.
            manager.onStartCommand(new Intent(ACTION + "LOAD", null, device.app, Audio129916_PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", "Audio129916_playlist.json"), 0, 100 + i);
            device.await(() -> !broadcasts.isEmpty());
            assertEquals(expected[i], events().get(0));
        }
    }

    @Test
    public void playlistFileKeepsEveryComparedField() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(device.app);
        // Every field compared below is given a value, including the ones set after build, the
        // shuffle order and an artist on the first item, so a field dropped by write or load fails
        // an assert.
        builder.path = "Audio129916/list";
        builder.playlistId = "id";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.timestamp = 1234L;
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.url = "http://localhost/a.wav";
        item.title = "A";
        item.description = "about A";
        item.trackType = AudioItem.TrackType.LIVE_STREAM;
        builder.items = new ArrayList<>(Arrays.asList(item.build(), AudioItem.empty()));
        Playlist original = builder.build();
        original.folder = "music";
        original.title = "Title";
        original.shuffle();
        original.items.get(0).artist = "Artist";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The written bytes are copied into an app file so load reads them the same way as a
        // stored playlist.
        new Playlist.PlaylistIo(original).write(new DataOutputStream(bytes));
        try (FileOutputStream out = device.app.openFileOutput("copy.json", Context.MODE_PRIVATE)) {
            out.write(bytes.toByteArray());
        }
        Playlist.PlaylistIo io = new Playlist.PlaylistIo();
        io.load(device.app, "copy.json");
        assertFalse(io.isFinished());
        Playlist copy = new Playlist(io, device.app);
        assertTrue(copy.isSameAs(original));
        assertEquals(original.path, copy.path);
        assertEquals(original.playlistId, copy.playlistId);
        assertEquals(original.creationMode, copy.creationMode);
        assertEquals(original.folder, copy.folder);
        assertEquals(original.playbackMode, copy.playbackMode);
        assertEquals(original.title, copy.title);
        assertEquals(original.repeatMode, copy.repeatMode);
        assertEquals(1234L, copy.lastUpdated);
        assertEquals(original.items, copy.items);
        assertEquals(original.shuffleOrder, copy.shuffleOrder);
    }

    @Test
    public void m3uLinksGiveTheirEntries() throws IOException {
        // Line ends are CRLF, and the comment and blank line are skipped; the relative entry is
        // resolved against the list's directory and keeps its EXTINF title, while the entry with
        // no EXTINF gets its file name as title and FILE as type.
        List<AudioItem> entries = Playlist.PlaylistExpander.parseM3u("http://host/lists/a.m3u",
                "#EXTM3U\r\n#EXTINF:120,First\r\none.mp3\r\n# comment\r\n\r\nhttp://other/two.mp3\r\n");
        assertEquals(2, entries.size());
        assertEquals("http://host/lists/one.mp3", entries.get(0).url);
        assertEquals("First", entries.get(0).title);
        assertEquals("http://other/two.mp3", entries.get(1).url);
        assertEquals("two.mp3", entries.get(1).title);
        assertEquals(AudioItem.TrackType.FILE, entries.get(1).trackType);
    }
}

/*
 * Drives the audio screen and its AudioService through Robolectric, checking that taps, menu items
 * and context-menu choices change what the service plays and what the screen shows. Each test gets
 * a fresh Device from serve(), starts the activity with start() and takes the service from it, and
 * tearDown stops the device. Each simulated action is followed by device.run() before assertions
 * read the service or views. idle() lets playback time pass, so timed updates such as the elapsed
 * time and the blinking paused time can fire. The last tests exercise Playlist and TimeFormat
 * directly.
 */
package com.melderio.primex1jt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Device device;
    private Audio129916 activity;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        device = new Device().serve();
        activity = device.start();
        service = device.service(AudioService.class);
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Clicks the view with this id, then calls device.run(), so assertions made right after see
     * the state that follows the click.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        device.run();
    }

    private void idle(int millis) {
        // Robolectric's idleFor moves the paused main looper's clock forward and runs each task
        // that falls due within that span, so playback milliseconds pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device.run();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        Device.row(activity, 1).performClick();
        device.run();
        assertEquals("Evening", Device.text(activity, R.id.track_title));
        assertFalse(activity.findViewById(R.id.play).isShown());
        assertTrue(activity.findViewById(R.id.pause).isShown());
        assertEquals(Device.TRACK_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // After one second of playback the elapsed time reads 0:01, while the total time is
        // expected as 0:03.
        idle(1000);
        assertEquals("0:01", Device.text(activity, R.id.time_current));
        assertEquals("0:03", Device.text(activity, R.id.time_total));
    }

    @Test
    public void playPauseAndStop() {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Morning", Device.text(activity, R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(activity.findViewById(R.id.play).isShown());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Menu clicks do not go through click(), so device.run() is called by hand before the
        // stopped state is checked.
        shadowOf(activity).clickMenuItem(R.id.stop);
        device.run();
        assertTrue(service.isStopped());
        assertEquals("No track", Device.text(activity, R.id.track_title));
        assertEquals("0:00", Device.text(activity, R.id.time_current));
    }

    @Test
    public void previousAndNextGoThroughTheServiceOrMoveTheHighlight() {
        click(R.id.play);
        click(R.id.next);
        assertEquals("Evening", service.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Morning", service.getNowPlayingText());

        // own keeps the list the service held before it is handed an empty one; with the lists now
        // differing, next and prev move own's current index from 0 to 1 and back to 0.
        Playlist own = service.getPlaylist();
        service.setPlaylist(new Playlist.PlaylistBuilder(activity).build());
        click(R.id.next);
        assertEquals(1, own.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, own.getCurrentIndex());

        // With LOADING stored under the playlist manager's STATUS key, the next activity starts
        // without a playlist, and a press of next only shows a toast.
        activity.getSharedPreferences("com.melderio.primex1jt.Audio129916.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        Audio129916 empty = org.robolectric.Robolectric.buildActivity(Audio129916.class).setup().get();
        device.run();
        empty.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        click(R.id.play);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would report; 2100 ms
        // becomes the service position and shows as 0:02 because seconds are truncated.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2100, true);
        device.run();
        assertEquals(2100, service.getCurrentPosition());
        assertEquals("0:02", Device.text(activity, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsToggleStoreAndShowTheModes() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(5, service.getPlaylist().shuffleOrder.size());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Starting from repeat off, each press steps off to one track, one track to all, all to
        // off, so four presses end on one track again.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off", "Repeating the current song"};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Shuffle is switched on from the menu, and the next activity shows both stored modes
        // checked, so the modes outlive the activity.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        Audio129916 next = device.start();
        Menu menu = shadowOf(next).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(next).clickMenuItem(R.id.repeat_mode_all);
        // onPrepareOptionsMenu is called by hand so the check marks are refreshed after repeat-all
        // is picked.
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() {
        // One press gives repeat one track, so Morning plays again once it ends, 10 ms past
        // Device.TRACK_MS.
        click(R.id.indicator_repeat);
        click(R.id.play);
        idle(Device.TRACK_MS + 10);
        assertEquals("Morning", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // A second press gives repeat all; Dawn, the last of the five rows, is started, and when
        // it ends playback wraps round to Morning.
        click(R.id.indicator_repeat);
        device.contextItem(activity, 14, 4);
        idle(Device.TRACK_MS + 10);
        assertEquals("Morning", service.getNowPlayingText());

        // A third press turns repeat off, so the end of the last track stops the service instead
        // of wrapping.
        click(R.id.indicator_repeat);
        device.contextItem(activity, 15, 4);
        idle(Device.TRACK_MS + 10);
        assertTrue(service.isStopped());

        // With shuffle on, a finished track is followed by the next entry of shuffleOrder rather
        // than the next row: starting at order.get(0) must end on order.get(1).
        click(R.id.indicator_shuffle);
        List<Integer> order = service.getPlaylist().shuffleOrder;
        device.contextItem(activity, 14, order.get(0));
        idle(Device.TRACK_MS + 10);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shareAndStopFromTheOptionsMenu() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no track chosen the share text names only the app; once Night is picked it names
        // the track and its URL in an ACTION_SEND intent.
        assertEquals("Listening to Primex Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        device.contextItem(activity, 14, 2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Night http://localhost:18765/night.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.stop);
        device.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void contextMenuPlaybackGroups() {
        // Each group is checked by its effect: 15 on row 1 plays Evening, 18 resets the position
        // to 0 after 1.5 s of play, 16 resumes and then pauses, and 17 stops.
        device.contextItem(activity, 15, 1);
        assertEquals("Evening", service.getNowPlayingText());
        idle(1500);
        device.contextItem(activity, 18, 1);
        assertEquals(0, service.getCurrentPosition());
        device.contextItem(activity, 16, 2);
        assertTrue(service.isPlaying());
        device.contextItem(activity, 16, 1);
        assertTrue(service.isPaused());
        AudioCacheService cache = device.service(AudioCacheService.class);
        // A stored progress of 900 is set first so group 18 on row 2 can be seen clearing it to 0
        // in the cache service.
        cache.setItemProgress("http://localhost:18765/night.wav", 900);
        device.contextItem(activity, 18, 2);
        assertEquals(0, cache.getItem("http://localhost:18765/night.wav").progress);
        device.contextItem(activity, 17, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void playlistMovesThroughItsOrderAsTheModesSay() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.items = new ArrayList<>(Arrays.asList(AudioItem.empty(), AudioItem.empty(), AudioItem.empty()));
        Playlist list = builder.build();
        // The current index of a fresh three-item list starts before the first item, since a
        // manual next returns true and lands on 0.
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // With repeat off, previous at index 0 stays there, and a completed track at the last
        // index 2 returns false because there is nothing to advance to.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        // Repeat all wraps a manual next from 2 to 0 and previous from 0 back to 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        list.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        list.shuffle();
        // Sorting through a TreeSet checks that the shuffle order uses exactly the indices 0, 1
        // and 2, whatever order it drew.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(new java.util.TreeSet<>(list.shuffleOrder)));
        list.setCurrentIndex(list.shuffleOrder.get(0));
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(list.shuffleOrder.get(1).intValue(), list.getCurrentIndex());
        list.setCurrentIndex(-1);
        assertFalse(list.isCurrentIndex(-1));
        assertNotEquals(null, list.getItem(0));
        assertEquals(null, list.getItem(3));
    }

    @Test
    public void timeFormat() {
        assertEquals("0:00", TimeFormat.format(0));
        // Negative times show as 0:00, seconds are truncated (65999 ms is 1:05), and minutes are
        // not folded into hours: 3661000 ms is 61 minutes 1 second, shown as 61:01.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("61:01", TimeFormat.format(3661000));
    }

    @Test
    public void stateBroadcastsCarryTheStateName() {
        // Recording starts before the click, so the list holds Preparing then Playing in order;
        // the -1 default tells a missing player type apart from the expected 0.
        List<Intent> received = device.record("com.melderio.primex1jt.broadcast.STATE_CHANGED");
        click(R.id.play);
        assertEquals("Preparing", received.get(0).getStringExtra("com.melderio.primex1jt.extra.STATE"));
        assertEquals("Playing", received.get(1).getStringExtra("com.melderio.primex1jt.extra.STATE"));
        assertEquals(0, received.get(1).getIntExtra("com.melderio.primex1jt.extra.PLAYER_TYPE", -1));
    }
}

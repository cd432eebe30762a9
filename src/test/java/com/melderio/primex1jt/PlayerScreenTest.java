/*
 * Checks the audio screen itself: its first state, survival across recreation with saved state,
 * the options menu's entries and checked modes, and scrolling back to the row being played. Each
 * test serves a fresh Device and stops it afterwards; activities come from device.start() or
 * Robolectric's buildActivity, and device.await polls until the list adapter reports the expected
 * number of rows.
 */
package com.melderio.primex1jt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private Device device;

    @Before
    public void setUp() throws IOException {
        device = new Device().serve();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    @Test
    public void startShowsTheExpandedListAndIdleControls() {
        Audio129916 activity = device.start();
        assertEquals("Audio", activity.getTitle().toString());
        assertEquals("No track", Device.text(activity, R.id.track_title));
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertFalse(activity.findViewById(R.id.pause).isShown());
        // Before anything plays, the pause button is hidden and the seek bar is disabled.
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals("0:00", Device.text(activity, R.id.time_current));
        // The five titles are expected in this order, one per row.
        String[] titles = {"Morning", "Evening", "Night", "Live radio", "Dawn"};
        for (int i = 0; i < titles.length; ++i) {
            assertEquals(titles[i], ((TextView) Device.row(activity, i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void recreationKeepsListAndTitle() {
        ActivityController<Audio129916> controller = Robolectric.buildActivity(Audio129916.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The row count is awaited rather than read right after setup, for the original activity
        // and again for the recreated one.
        device.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        Bundle state = new Bundle();
        // The state is saved before the activity is torn down and handed to the setup of a new
        // activity, as a configuration change would do.
        controller.saveInstanceState(state).pause().stop().destroy();
        Audio129916 recreated = Robolectric.buildActivity(Audio129916.class).setup(state).get();
        RecyclerView newList = recreated.findViewById(R.id.recycler);
        device.await(() -> newList.getAdapter() != null && newList.getAdapter().getItemCount() == 5);
        assertEquals("No track", Device.text(recreated, R.id.track_title));
        assertEquals("Audio", recreated.getTitle().toString());
    }

    @Test
    public void optionsMenuShowsEntriesWithCurrentModesChecked() {
        Audio129916 activity = device.start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[]{R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        // With nothing stored yet, shuffle and repeat are both off, and asking for the current
        // track only shows a toast.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gotoCurrentTrackBringsThePlayedRowIntoView() {
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        // Seventy entries make the list long enough that row 66 can be scrolled out of view.
        for (int i = 1; i <= 70; i++) m3u.append("#EXTINF:-1,Song ").append(i).append("\nsong").append(i).append(".wav\n");
        device.pages.put("/list.m3u", new String[]{"audio/x-mpegurl", m3u.toString()});
        Audio129916 activity = device.start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The 74 rows are the four fixed rows that come before the m3u entries plus the 70
        // entries, so adapter position 66 holds Song 63 (66 - 4 + 1).
        device.await(() -> list.getAdapter().getItemCount() == 74);
        list.scrollToPosition(66);
        Device.row(activity, 0);
        list.findViewHolderForAdapterPosition(66).itemView.performClick();
        device.run();
        assertEquals("Song 63", Device.text(activity, R.id.track_title));
        list.scrollToPosition(0);
        Device.row(activity, 0);
        // Once the list is scrolled to the top, row 66 has no view holder.
        assertEquals(null, list.findViewHolderForAdapterPosition(66));
        // Toasts are reset so the final count shows that going to a track that exists shows none.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        Device.row(activity, 0);
        assertTrue(list.findViewHolderForAdapterPosition(66) != null);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}

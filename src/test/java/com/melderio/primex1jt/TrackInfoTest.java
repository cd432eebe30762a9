/*
 * Checks the track info dialog that a playlist context item opens: tags read from an asset's
 * metadata, tags read from a remote URL, server statistics for a live stream, the error toast for
 * an asset that cannot be opened, cancelling the fetch, restoring the dialog after the activity is
 * recreated, and parsing the statistics page. setUp starts a Device and registers fake metadata
 * before any test starts the activity, and tearDown stops the device.
 */
package com.melderio.primex1jt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Device device;
    private Audio129916 activity;

    @Before
    public void setUp() throws IOException {
        device = new Device().serve();
        // Robolectric keys a file descriptor data source by this string, built here from the start
        // offset alone, so metadata stored under "asset@" plus the offset of morning.wav is what
        // the retriever finds when the app opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        // The descriptor is opened only to read its start offset and is closed again at once.
        try (android.content.res.AssetFileDescriptor afd = device.app.getAssets().openFd("morning.wav")) {
            offset = afd.getStartOffset();
        }
        // No album is registered, which is why the first test expects the album field to be
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Calm");
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Waits for a showing support AlertDialog, because the latest dialog can first be the progress
     * dialog shown while the info is fetched.
     */
    private Dialog trackInfo(int index) {
        device.contextItem(activity, 6, index);
        device.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null, so a null in an assertion means the field is not visible, not
        // that its text is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndHidesEmptyFields() {
        activity = device.start();
        Dialog dialog = trackInfo(0);
        assertEquals("Sunrise", field(dialog, R.id.title_text));
        assertEquals("The Band", field(dialog, R.id.artist_text));
        assertEquals(null, field(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.album_line).getVisibility());
        assertEquals("2020", field(dialog, R.id.year_text));
        assertEquals("Calm", field(dialog, R.id.description_text));
        assertEquals(null, field(dialog, R.id.shoutcast_text));

        // A new start gives a fresh activity, so the second dialog is opened on a playlist whose
        // row 1 now has no title.
        activity = device.start();
        Playlist list = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        list.getItem(1).title = null;
        assertEquals("(no title)", field(trackInfo(1), R.id.title_text));
    }

    @Test
    public void remoteFileInfoComesFromItsUrl() {
        // The album is registered under the track's URL on the local server, so it can only reach
        // the dialog through that URL.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:18765/night.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nocturnes");
        activity = device.start();
        Dialog dialog = trackInfo(2);
        assertEquals("Night", field(dialog, R.id.title_text));
        assertEquals("Nocturnes", field(dialog, R.id.album_text));
    }

    @Test
    public void liveStreamInfoShowsTheServerStatistics() {
        activity = device.start();
        Dialog dialog = trackInfo(3);
        // For a live stream the title holds the stream name and the current song, separated by a
        // blank line.
        assertEquals("Live radio\n\nSong of the hour", field(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                field(dialog, R.id.shoutcast_text));
        // Replacing the page served at /7.html with text that has no comma list means no
        // statistics can be read: the title drops the song, the statistics field is hidden and the
        // description shows instead.
        device.pages.put("/7.html", new String[]{"text/html", "<html><body>Not here</body></html>"});
        activity = device.start();
        dialog = trackInfo(3);
        assertEquals("Live radio", field(dialog, R.id.title_text));
        assertEquals(null, field(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", field(dialog, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheErrorToast() {
        activity = device.start();
        Playlist list = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        // Pointing row 1 at an asset that does not exist makes opening it fail.
        list.getItem(1).url = "missing.wav";
        device.contextItem(activity, 6, 1);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // The activity must not manage any dialog with id 3 after the failure.
        assertEquals(null, org.robolectric.Shadows.shadowOf(activity).getDialogById(3));
    }

    @Test
    public void cancellingTheFetchShowsNoInfo() throws InterruptedException {
        activity = device.start();
        // The hold latch stops the fetch from completing until it is counted down, and arrived
        // confirms the request reached the device, so the progress dialog is up when it is
        // cancelled.
        device.hold = new CountDownLatch(1);
        device.contextItem(activity, 6, 3);
        assertTrue(device.arrived.await(10, TimeUnit.SECONDS));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        device.hold.countDown();
        // Running the pending work lets the cancelled fetch end before the task field and the
        // dialogs are checked.
        device.run();
        assertEquals(null, activity.trackInfoTask);
        assertFalse(progress.isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    @Test
    public void rotationBringsTheDialogBackWithItsFields() {
        // The activity is built through a controller so its state can be saved and it can be
        // destroyed and rebuilt from that state.
        ActivityController<Audio129916> controller = Robolectric.buildActivity(Audio129916.class).setup();
        activity = controller.get();
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        device.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        trackInfo(3);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The recreated activity receives the saved bundle, and device.run lets the restored
        // dialog come back before it is checked.
        Robolectric.buildActivity(Audio129916.class).setup(state);
        device.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Live radio\n\nSong of the hour", field(dialog, R.id.title_text));
        assertEquals("A live stream", field(dialog, R.id.description_text));
    }

    @Test
    public void statisticsPageParsing() {
        // Fields come in the order current listeners, status, peak, max, unique listeners and
        // bitrate; the text after the sixth comma becomes the title with its own commas kept.
        ShoutcastMetadata m = ShoutcastMetadata.parse("<HTML><meta http-equiv=\"Pragma\"><body>3,0,7,50,2,64,A, B and C</body></html>");
        assertEquals(3, m.currentListeners);
        assertEquals(0, m.streamStatus);
        assertEquals(7, m.peakListeners);
        assertEquals(50, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(64, m.bitrate);
        assertEquals("A, B and C", m.getStreamTitle());
        // Fewer than seven fields, or a first field that is not a number, yields the shared empty
        // instance, which is checked by identity.
        assertTrue(ShoutcastMetadata.parse("<html>1,2,3</html>") == ShoutcastMetadata.empty());
        assertTrue(ShoutcastMetadata.parse("<html>a,1,2,3,4,5,t</html>") == ShoutcastMetadata.empty());
    }
}

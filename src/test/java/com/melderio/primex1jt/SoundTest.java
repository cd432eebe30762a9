/*
 * Checks that a track from the list can be made the ringtone, notification or alarm sound through
 * context-menu groups, and that sharing a track sends its details. setUp records the two result
 * broadcasts of SetRingtoneService, so a completed set shows as an entry in results and a refusal
 * leaves it empty. Storage permission, the write-settings app operation, external storage and the
 * phone type are set through Robolectric shadows to drive each prompt and refusal.
 * defaultSoundName reads back the default sound that was stored.
 */
package com.melderio.primex1jt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Device device;
    private Audio129916 activity;
    private List<Intent> results;

    @Before
    public void setUp() throws IOException {
        device = new Device().serve();
        results = device.record("com.melderio.primex1jt.SetRingtoneService.RINGTONE_SET", "com.melderio.primex1jt.SetRingtoneService.ERROR");
        activity = device.start();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Sets the WRITE_SETTINGS app operation for this app's uid and package to allowed or errored.
     */
    private void allowWriteSettings(boolean allowed) {
        ((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), device.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.run();
    }

    /**
     * Returns the display name of the current default sound of the given type, or null when none
     * is set, after asserting that its stored bytes equal device.asset of that name.
     */
    private String defaultSoundName(int type) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        if (uri == null) return null;
        try (Cursor c = device.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
             InputStream in = device.app.getContentResolver().openInputStream(uri)) {
            c.moveToFirst();
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            in.transferTo(copy);
            assertArrayEquals(device.asset(c.getString(0)), copy.toByteArray());
            return c.getString(0);
        }
    }

    @Test
    public void aTrackBecomesRingtoneNotificationAndAlarmSound() throws IOException {
        shadowOf(device.app).grantPermissions(STORAGE);
        // Groups 1, 2 and 3 are paired with ringtone, notification and alarm; rows alternate 0, 1,
        // 0, so for i = 1 the notification sound must be evening.wav.
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; ++i) {
            results.clear();
            device.contextItem(activity, groups[i], i % 2);
            // The test waits until a result broadcast is recorded before reading the default back.
            device.await(() -> !results.isEmpty());
            assertEquals(i % 2 == 0 ? "morning.wav" : "evening.wav", defaultSoundName(types[i]));
        }
    }

    @Test
    public void writeSettingsIsAskedForAndTheTrackKept() throws IOException {
        shadowOf(device.app).grantPermissions(STORAGE);
        // With WRITE_SETTINGS refused, setting a notification sound first shows a dialog; its
        // positive button opens the system page for this package, and a RESULT_OK after the
        // operation is allowed completes the set.
        allowWriteSettings(false);
        device.contextItem(activity, 2, 1);
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.melderio.primex1jt"), settings.getData());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        device.await(() -> !results.isEmpty());
        assertEquals("evening.wav", defaultSoundName(RingtoneManager.TYPE_NOTIFICATION));

        // A request answered with the negative button or cancelled is not resumed by a later
        // RESULT_OK, so results stays empty.
        results.clear();
        allowWriteSettings(false);
        device.contextItem(activity, 3, 0);
        click(AlertDialog.BUTTON_NEGATIVE);
        device.contextItem(activity, 3, 0);
        ShadowDialog.getLatestDialog().cancel();
        device.run();
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        device.run();
        assertTrue(results.isEmpty());
    }

    @Test
    public void storagePermissionIsAskedForWithItsRationale() throws IOException {
        // With a rationale due, a dialog comes before the storage request, and a result of -1,
        // PERMISSION_DENIED, sets nothing.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        device.contextItem(activity, 3, 1);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(code, new String[]{STORAGE}, new int[]{-1});
        device.run();
        assertTrue(results.isEmpty());
        // Without a rationale, a fresh activity requests the permission straight away, and a
        // result of 0, PERMISSION_GRANTED, completes setting the alarm sound.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        activity = device.start();
        device.contextItem(activity, 3, 1);
        shadowOf(device.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[]{STORAGE}, new int[]{0});
        device.await(() -> !results.isEmpty());
        assertEquals("evening.wav", defaultSoundName(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusalsExplainThemselves() {
        shadowOf(device.app).grantPermissions(STORAGE);
        String[] labels = {"ringtone", "notification sound", "alarm sound"};
        // Row 3 is the live radio entry, so every group refuses it with a toast naming its kind of
        // sound.
        for (int group = 1; group <= 3; ++group) {
            device.contextItem(activity, group, 3);
            assertEquals("A live stream cannot be set as " + labels[group - 1] + ".", ShadowToast.getTextOfLatestToast());
        }
        // Removed external storage refuses a notification sound, and a device without a phone
        // refuses a ringtone; storage is mounted again between the two.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        device.contextItem(activity, 2, 0);
        assertEquals("No external storage: unable to set the notification sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        device.contextItem(activity, 1, 0);
        assertEquals("A ringtone can only be set on a device with a phone", ShadowToast.getTextOfLatestToast());
        // The row's context menu is built directly to check that it offers four items, the second
        // being the notification choice.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        Device.row(activity, 0).createContextMenu(menu);
        assertEquals(4, menu.size());
        assertEquals("Set as notification sound", menu.getItem(1).getTitle().toString());
        assertTrue(results.isEmpty());
    }

    @Test
    public void sharingATrackSendsItsDetails() {
        Playlist list = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        AudioItem night = list.getItem(2);
        // Each case gives artist, album and year, then the expected name: the parts present follow
        // the title in parentheses, comma separated, and with none the title stands alone.
        String[][] cases = {
                {null, null, null, "Night"},
                {"Ann", "Blue", "1999", "Night (Ann, Blue, 1999)"},
                {"Ann", null, "1999", "Night (Ann, 1999)"},
                {null, "Blue", "1999", "Night (Blue, 1999)"},
                {null, null, "1999", "Night (1999)"}};
        for (String[] c : cases) {
            night.artist = c[0];
            night.album = c[1];
            night.year = c[2];
            device.contextItem(activity, 4, 2);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals("text/plain", share.getType());
            assertEquals("Listening to " + c[3] + " http://localhost:18765/night.wav", share.getStringExtra(Intent.EXTRA_TEXT));
        }
        // Sharing row 0 gives Morning with no URL after the title.
        device.contextItem(activity, 4, 0);
        assertEquals("Listening to Morning", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}

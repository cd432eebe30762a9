/*
 * Works on the IntentService worker thread. It opens the track from the app assets, under
 * AUDIO_FOLDER when one is given, or from the file the audio cache map holds for its url. It
 * inserts a media store row flagged for the chosen sound type, copies the bytes into that row and
 * sets it as the default. The broadcast goes out in every case, and any failure along the way, a
 * thrown exception or a failed insert, turns it into ERROR.
 */
package com.melderio.primex1jt;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset, or the downloaded copy of a remote file) through the media store into
 * the shared Ringtones, Notifications or Alarms folder and makes it the default sound of that
 * type. It broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.melderio.primex1jt.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Changed only at the end of the success path, so every early exit reports ERROR.
        String result = "ERROR";
        try {
            InputStream in;
            // A missing AUDIO_ITEM extra leaves item null; the NullPointerException is caught
            // below as a RuntimeException.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // A remote track is used only once the cache map is loaded and holds a download
                // for its url.
                if (cache == null || !cache.hasCachedFile(item.url)) throw new IOException("not downloaded: " + item.url);
                in = new FileInputStream(cache.getPath(item.url));
            }
            // Any type that is neither ringtone nor notification goes to the Alarms folder.
            String folderName = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            // Guessed from the file extension; this is null when the extension is unknown, and
            // then audio/mpeg is stored.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the media store places the file by RELATIVE_PATH; before that it
            // needs an absolute DATA path inside a public folder, which is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(folderName);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert leaves out null, so the copy loop is skipped, the input is still
            // closed and the result stays ERROR.
            OutputStream out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            try {
                byte[] buffer = new byte[16384];
                int n;
                while (out != null && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                if (out != null) out.close();
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}

/*
 * Handles one intent at a time on IntentService's worker thread. The file named by FILENAME is
 * parsed by AudioCacheMap.read, the map is handed to AudioCacheService, and a local broadcast
 * whose action ends in the outcome names the file.
 */
package com.melderio.primex1jt;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers its map with AudioCacheService under
 * the file name and reports LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater calls this too; the stream is closed even when read throws, and the
     * exception goes to the caller.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.melderio.primex1jt.extra.FILENAME");
        String result;
        try {
            // putCacheMap runs only after load succeeds, so a failed read leaves any map already
            // registered under this name as it was.
            AudioCacheService.putCacheMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it has to be caught first; a missing
            // file gets its own result and no stack trace.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.melderio.primex1jt.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.melderio.primex1jt.extra.FILENAME", filename)
                        .putExtra("com.melderio.primex1jt.extra.MERGE_AND_DELETE",
                                intent.getBooleanExtra("com.melderio.primex1jt.extra.MERGE_AND_DELETE", false)));
    }
}

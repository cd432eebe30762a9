package com.melderio.primex1jt;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, then closes it. An unreadable asset
 * gives null.
 */
public class AssetInfoLoadTask extends TrackInfoTask<AssetFileDescriptor, AssetInfo> {
    private final OnDone onDone;

    public AssetInfoLoadTask(OnDone onDone) {
        this.onDone = onDone;
    }

    @Override
    protected AssetInfo doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new AssetInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AssetInfo info) {
        onDone.process(info);
    }
}

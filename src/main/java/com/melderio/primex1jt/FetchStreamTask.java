package com.melderio.primex1jt;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url. A file that cannot be read gives null.
 */
public class FetchStreamTask extends TrackInfoTask<String, AssetInfo> {
    private final OnDone onDone;

    public FetchStreamTask(OnDone onDone) {
        this.onDone = onDone;
    }

    @Override
    protected AssetInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new AssetInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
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

package com.melderio.primex1jt;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its url.
 */
public class FetchStreamTask extends TrackInfoTask.TagReader<String> {
    public FetchStreamTask(OnDone onDone) {
        super(onDone);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}

package com.melderio.primex1jt;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, then closes it.
 */
public class AssetInfoLoadTask extends TrackInfoTask.TagReader<AssetFileDescriptor> {
    public AssetInfoLoadTask(OnDone onDone) {
        super(onDone);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}

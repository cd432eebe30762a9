package com.melderio.primex1jt;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common type of the tasks that fetch a track's details in the background. The result goes to
 * the callback on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    public interface OnDone {
        void process(AssetInfo source);
    }

    /**
     * Reads the tags of the source that setSource gives the retriever. A source that cannot be
     * read gives null.
     */
    abstract static class TagReader<P> extends TrackInfoTask<P, AssetInfo> {
        private final OnDone onDone;

        TagReader(OnDone onDone) {
            this.onDone = onDone;
        }

        abstract void setSource(MediaMetadataRetriever retriever, P source) throws IOException;

        @SafeVarargs
        @Override
        protected final AssetInfo doInBackground(P... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setSource(retriever, sources[0]);
                return new AssetInfo(retriever);
            } catch (IOException | RuntimeException e) {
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
}

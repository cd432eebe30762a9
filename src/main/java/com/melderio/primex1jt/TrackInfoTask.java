package com.melderio.primex1jt;

import android.os.AsyncTask;

/**
 * The common type of the tasks that fetch a track's details in the background. The result goes to
 * the callback on the main thread; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    public interface OnDone {
        void process(AssetInfo source);
    }
}

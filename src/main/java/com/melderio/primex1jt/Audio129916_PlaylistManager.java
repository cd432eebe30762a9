/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It persists each
 * status step to shared preferences so static readers can check progress, and it reports results
 * through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE. A loaded or expanded
 * playlist is handed to AudioService and kept in a static field that EXPAND and SAVE read, so a
 * LOAD or setCurrentPlaylist call has to come first. CANCEL is caught in onStartCommand on the
 * main thread, which flags the in-flight io and expander objects that the worker thread checks.
 */
package com.melderio.primex1jt;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio129916_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status; setStatus also persists it. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send this field's name.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Static, so it is shared across service instances and with the static accessors; it is
     * replaced only after a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change its state
     * while the worker thread is using it.
     */
    private volatile Playlist.PlaylistIo playlistIo;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set true only by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading
     * and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio129916_PlaylistManager() {
        super("Audio129916_PlaylistManager");
    }

    /**
     * The max age is put as 0 explicitly, which loadPlaylist treats as "any age". Without this
     * extra, onHandleIntent would fall back to one day.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.melderio.primex1jt.Audio129916.PlaylistManager.action.LOAD", null, context,
                Audio129916_PlaylistManager.class);
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return(intent);
    }

    /**
     * Builds a Playlist only when the io object reports it is not finished, has no ERROR state,
     * and the data's age is within the limit. Otherwise it returns null. If those io checks fail,
     * the status stays LOADING as set by the caller. Replacing the playlistIo field first lets a
     * CANCEL reach this load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistIo = new Playlist.PlaylistIo();

        if( playlistIo != null ) {
            try {
                // The start time is taken before the load, so age is measured from when loading
                // began.
                long start = System.currentTimeMillis();

                playlistIo.load(this, filename);

                if (!playlistIo.isFinished() &&
                        playlistIo.state != Playlist.PlaylistIo.IoState.ERROR) {

                    // Worked example: start 10,000 and loadedAt 4,000 give age 6,000. That is
                    // accepted under a limit of 86,400,000 but gives STALE and null under a limit
                    // of 5,000. A negative age (loadedAt after start) is rejected unless the limit
                    // is non-positive.
                    long age = start - playlistIo.loadedAt;

                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = new Playlist(playlistIo, this);

                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in the
                        // static field and broadcasts.
                        AudioService.playlistLoaded(playlist);
                    } else
                        setStatus(PlaylistManagerStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch ( IOException e ) {
                e.printStackTrace();

                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return( playlist );
    }

    /**
     * Lets other components query progress without binding to the service. Returns UNKNOWN when no
     * status has been stored. setStatus stores name(), which valueOf maps back to the constant.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.melderio.primex1jt.Audio129916.PlaylistManager", Context.MODE_PRIVATE);

        if( sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(sharedPreferences.getString(
                    "STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }

        return(status);
    }

    /**
     * All action and broadcast names start with this prefix. Extra keys use the shorter prefix
     * com.melderio.primex1jt.PlaylistManager.extra.
     */
    public static String getActionPrefix() {
        return( "com.melderio.primex1jt.Audio129916.PlaylistManager." );
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist expandedPlaylist) {
        currentPlaylist = expandedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING with an
     * error broadcast. On success it broadcasts PLAYLIST_SAVED and returns early, so the error
     * tail runs only on failure. The file is app-private and openFileOutput overwrites it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistManagerStatus.SAVING);

            playlistIo = new Playlist.PlaylistIo(playlist);
            if( playlistIo == null )
                return;

            try {
                // The io state moves from SAVING to SAVED or ERROR, so its progress is visible on
                // the shared playlistIo field.
                playlistIo.state = Playlist.PlaylistIo.IoState.SAVING;

                DataOutputStream outputStream = null;

                try {
                    outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(
                            filename, Context.MODE_PRIVATE)));

                    playlistIo.write(outputStream);

                    playlistIo.state = Playlist.PlaylistIo.IoState.SAVED;
                } catch (IOException e) {
                    playlistIo.state = Playlist.PlaylistIo.IoState.ERROR;

                    // Rethrowing skips the SAVED status and the saved broadcast, landing in the
                    // outer catch and then ERROR_SAVING.
                    throw( e );
                } finally {
                    // flush and close can also throw. That IOException reaches the outer catch and
                    // turns the save into ERROR_SAVING; the stream is closed even when flush fails.
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                }

                setStatus(PlaylistManagerStatus.SAVED);

                Intent saved = new Intent();
                saved.setAction("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME", filename);

                localBroadcastManager.sendBroadcast(saved);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns whatever the last load, expand or setCurrentPlaylist left, or null if none has run.
     */
    static Playlist getCurrentPlaylist() {
        return( currentPlaylist );
    }

    /**
     * These checks read the persisted status, not the field. They can therefore reflect a status
     * written by an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return( readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);

        return( status == PlaylistManagerStatus.LOADING ||
                status == PlaylistManagerStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);

        return( status == PlaylistManagerStatus.SAVING ||
                status == PlaylistManagerStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Updates the field, then commits synchronously, so a static reader sees the new status once
     * this returns.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.melderio.primex1jt.Audio129916.PlaylistManager", Context.MODE_PRIVATE);
        if( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if( editor != null ) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure occurred. Filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.melderio.primex1jt.PlaylistManager.extra.STATUS", status.name());
        if( filename != null )
            error.putExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME", filename);
        if( playlistId != null )
            error.putExtra("com.melderio.primex1jt.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);

        localBroadcastManager.sendBroadcast(error);
    }

    @Override
    public void onDestroy() {
        // Marks a load or save that is still in progress as cancelled, except while the status is
        // SAVING. The expander is cancelled only if it is STARTED or EXPANDING.
        if( status != PlaylistManagerStatus.SAVING && playlistIo != null &&
                (playlistIo.state == Playlist.PlaylistIo.IoState.LOADING ||
                 playlistIo.state == Playlist.PlaylistIo.IoState.SAVING))
            playlistIo.state = Playlist.PlaylistIo.IoState.CANCELLED;

        if( playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING ||
                 playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if( "com.melderio.primex1jt.Audio129916.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist;

                setStatus(PlaylistManagerStatus.LOADING);

                String filename = intent.getStringExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME");
                // One day (86,400,000 ms) applies when the extra is absent; newLoadIntent sends 0
                // instead.
                long maxAgeInMilliseconds = intent.getLongExtra(
                        "com.melderio.primex1jt.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

                if( filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Any of the three cancellation signals turns the outcome into
                    // CANCELLED_LOADING with an error broadcast, even if a playlist was built.
                    if( cancelled || ( playlistIo != null && playlistIo.isFinished()) ||
                            ( playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if( playlist != null ) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            loaded.putExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.melderio.primex1jt.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            localBroadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the io checks failed.
                        notLoaded.putExtra("com.melderio.primex1jt.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME", filename);

                        localBroadcastManager.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if( "com.melderio.primex1jt.Audio129916.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedPlaylist, playlist;
                String playlistId;

                setStatus(PlaylistManagerStatus.EXPANDING);

                expandedPlaylist = null;
                // Expansion works on the static current playlist; with none, the result is
                // ERROR_EXPANDING and an error broadcast with no id.
                playlist = Audio129916_PlaylistManager.currentPlaylist;

                if( playlist != null ) {
                    playlistId = playlist.id;

                    // Each resource id defaults to 0, so callers need to supply all four array ids
                    // for getStringArray to find them.
                    int filesResId = intent.getIntExtra("com.melderio.primex1jt.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.melderio.primex1jt.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.melderio.primex1jt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.melderio.primex1jt.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then rejects it as ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra("com.melderio.primex1jt.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if( resources != null ) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The current playlist's source fields are copied onto the
                                // expander before expand runs.
                                playlistExpander.sourceName = playlist.sourceName;
                                playlistExpander.sourceFlag = playlist.sourceFlag;
                                playlistExpander.sourceTime = playlist.sourceTime;
                                playlistExpander.sourceOrder = playlist.sourceOrder;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after expand, because a CANCEL on the main thread can cancel the
                    // expander while it runs.
                    if( playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if( expandedPlaylist != null ) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told first, then the static field is replaced, then
                        // PLAYLIST_EXPANDED is broadcast.
                        AudioService.playlistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            expanded.putExtra("com.melderio.primex1jt.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);

                            localBroadcastManager.sendBroadcast(expanded);
                        }

                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                        if( savePlaylist )
                            savePlaylist( expandedPlaylist, filename );
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if( "com.melderio.primex1jt.Audio129916.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(PlaylistManagerStatus.SAVING);

                String filename = intent.getStringExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio129916_PlaylistManager.currentPlaylist, filename);
            } else if( "com.melderio.primex1jt.Audio129916.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead
        // of waiting in the worker's queue. The intent is still passed to super, and
        // onHandleIntent ignores it. stopSelf asks the service to stop, which leads to onDestroy.
        if( intent != null && "com.melderio.primex1jt.Audio129916.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if( playlistIo != null )
                playlistIo.state = Playlist.PlaylistIo.IoState.CANCELLED;

            if( playlistExpander != null )
                playlistExpander.cancel();

            stopSelf();
        }

        return(super.onStartCommand(intent, flags, startId));
    }

}

/*
 * Plays one playlist at a time as a started and bound service. Start intents carry the commands; a
 * PLAY for a list other than the current one sends that list's load PendingIntent and waits until
 * playlistLoaded or playlistExpanded hands the list over on the main thread. startItem chooses the
 * data source and prepares asynchronously, onPrepared seeks and starts, and onCompletion advances
 * through the list. Each state change is mirrored into the playlist and broadcast locally, and a
 * paused position is stored in the audio_cache.dat map so that a later prepare can resume from it.
 */
package com.melderio.primex1jt;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets from the app's assets, downloaded tracks
 * from their cached file, others streamed from their url. Changes are broadcast through
 * LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.melderio.primex1jt.audio.action.";
    private static final String EXTRA = "com.melderio.primex1jt.extra.";
    private static final String BROADCAST = "com.melderio.primex1jt.broadcast.";
    /** the cache file whose downloads are played from storage */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** the running service, which takes over lists that the playlist manager loads for it */
    private static volatile AudioService instance;

    /**
     * Where a newly prepared track starts, in milliseconds, when resumePlayback is off; 0 or less
     * starts at the beginning.
     */
    public int startPosition;
    /**
     * When true, onPrepared seeks to the progress saved for the track in the cache map rather than
     * to startPosition.
     */
    private boolean resumePlayback;
    private Playlist playlist;
    /**
     * The repeat mode used while there is no playlist; setRepeatMode writes it into the current
     * playlist as well.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    private AudioItem currentItem;
    /**
     * True when the source is the remote url rather than an asset or a cached file.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * The list id the last PLAY asked for and the track to start once that list arrives; a null id
     * means no load is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so handOver, called from another thread, changes the playlist
        // on the thread that runs the commands.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so hand-overs that arrive later find no service and are ignored.
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // The default -1 makes play use the playlist's current track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String listId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // another list is asked for: the manager loads it, and playlistLoaded plays it
            if (listId != null && loadIntent != null && (playlist == null || !listId.equals(playlist.playlistId))) {
                pendingPlaylistId = listId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent was cancelled, the request is dropped and nothing plays;
                    // the stale pendingTrackIndex is read only when an id matches.
                    pendingPlaylistId = null;
                }
            } else {
                // The same list id, no id or no load intent plays within the list already held;
                // with no playlist, play does nothing.
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // PREVIOUS starts the current item after previous() whatever previous() did, whereas
            // NEXT starts a track only when next returns true and otherwise leaves playback as it
            // is.
            if (playlist != null) {
                playlist.previous();
                startItem(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY means a killed process does not bring the service back with a null
        // intent.
        return START_NOT_STICKY;
    }

    static void playlistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void playlistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    // called on the manager's thread: the list is taken on the main thread
    private static void handOver(final Playlist list) {
        final AudioService service = instance;
        if (service != null && list != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the list the last PLAY asked for is taken; clearing the pending id
                    // means a second hand-over of the same list does not restart playback.
                    if (list.playlistId != null && list.playlistId.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(list);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Plays the track at index: -1 means the current track, and an invalid index the first one.
     * The paused current track resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) return;
        // For example, -1 with current index 2 plays track 2.
        if (index < 0) index = playlist.getCurrentIndex();
        if (!playlist.isValidIndex(index)) index = 0;
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The paused item must be the same object, not an equal one: after a reload with new item
        // objects, the track is prepared again rather than resumed.
        if (playerState == PlayerState.Paused && item == currentItem) {
            player.start();
            setPlayerState(PlayerState.Playing);
        } else {
            startItem(item);
        }
    }

    private void startItem(AudioItem item) {
        // The old player is released before anything else, so a null item or a failed source
        // leaves no player behind; stop then broadcasts Stopped.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Looked up before the branches, but an asset never uses it, because assets are
            // checked first.
            String local = getCachedFile(item.url);
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets open under the playlist's folder when it has one: folder "audio" and url
                // "a.mp3" open "audio/a.mp3". openFd throws for compressed assets, which ends in
                // the ERROR broadcast.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has already taken the descriptor, so closing it right away does
                // not affect playback.
                afd.close();
            } else if (local != null) {
                player.setDataSource(local);
            } else {
                player.setDataSource(item.url);
                streaming = true;
            }
            nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;
            // TRACK_CHANGED goes out before Preparing so listeners see the new track first, and
            // prepareAsync comes last, so onPrepared or onError can only run after the state is
            // Preparing.
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            setPlayerState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
            stop();
        }
    }

    // the downloaded copy of a url, when the cache holds one
    private static String getCachedFile(String url) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // A recorded download whose file has since been deleted is streamed from its url instead.
        if (cache != null && cache.hasCachedFile(url) && new File(cache.getPath(url)).exists()) {
            return cache.getPath(url);
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // With resume on and a cache map present, the stored progress is used, so a track paused
        // at 45000 ms seeks back there; otherwise startPosition applies.
        int position = resumePlayback && cache != null ? cache.getItem(currentItem.url).progress : startPosition;
        if (position > 0) {
            mp.seekTo(position);
        }
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // next with COMPLETED decides whether another track starts; if it returns false, playback
        // stops and Stopped is broadcast.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + nowPlayingText));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    // the position of a paused track is kept in the cache for a later resume
    private void pause() {
        if (playerState == PlayerState.Playing) {
            player.pause();
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            // Progress is stored only for urls already in the map, so pausing an unknown stream
            // adds no entry; nothing here writes the map to its file.
            if (cache != null && cache.contains(currentItem.url)) {
                cache.setProgress(currentItem.url, player.getCurrentPosition());
            }
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = "";
        // Stopped is broadcast even when nothing was playing, and the empty text clears any
        // now-playing display.
        setPlayerState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist keeps the same state as the service, so anyone holding only the list
            // sees it too.
            playlist.playerState = state;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    /**
     * streaming stays true after stop until the next track starts, so the state check is what
     * makes this false once stopped.
     */
    public boolean isStreaming() {
        return streaming && playerState != PlayerState.Stopped;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /**
     * Preparing doesn't count, so seekTo, getDuration and getCurrentPosition leave the player
     * alone until onPrepared has started it; the getters return -1 meanwhile.
     */
    public boolean isPrepared() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // A playlist's own mode wins, and setPlaylist doesn't copy repeatMode into it, so a
        // handed-over list keeps its mode until setRepeatMode sets both.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        return playlist != null ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position, sent as soon as the seek is asked for.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }
}

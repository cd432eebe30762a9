/*
 * Runs a playlist screen for audio tracks. It holds the activity's Playlist, hands it to the bound
 * AudioService for playback, and reads download state from the bound AudioCacheService. onCreate
 * either builds a fixed list from four string-array resources or asks Audio129916_PlaylistManager
 * to load or expand one; the manager answers through local broadcasts, and PlaylistManagerReceiver
 * adopts the manager's static current playlist. onStart binds both services and registers the
 * receivers, and onStop saves, cancels the cache sync and undoes all of it, so every service use
 * has to cope with a null audioService or cacheService. Player broadcasts drive the seek bar,
 * title, play/pause buttons and blinking time label, and each state change starts a CacheSyncTask
 * that reconciles cache entries with stored files and with the player; context and options menus
 * route ringtone setting, sharing, downloads and a track info dialog, while shuffle and repeat
 * modes persist in shared preferences.
 */
package com.melderio.primex1jt;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as click listener for the transport buttons and as item click and item context menu
 * listener for PlaylistAdapter; refreshPlaylistView passes this instance to the adapter
 * constructor for those roles.
 */
public class Audio129916 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Playlist file name passed to the manager's LOAD, SAVE and EXPAND requests and to
	 * newLoadIntent, so every one of them reads or writes the same saved list.
	 */
	private final static String PLAYLIST_FILE = "Audio129916_playlist.json";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. Passed as the maximum age to loadPlaylist from
	 * onCreate and onRestart; onCreate passes 0 instead while it restores a shown or pending track
	 * info dialog.
	 */
	private final static long MILLISECS_PER_DAY = 86400000L;
	/**
	 * Stays -1 until onCreate resolves it through AppInfo; both share actions use it to name the
	 * app when there is no track text to share.
	 */
	int appNameResId = -1;
    private LocalBroadcastManager localBroadcastManager;

    private static boolean debugMode = true;

    /**
     * Static, so one reachability object serves every instance of the activity; isParentReachable
     * queries it with this activity and the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	// request codes for permission checking
    private final static int SET_RINGTONE_REQUEST_CODE = 1;
    /**
     * Codes 1 to 3 serve twice: as runtime permission request codes and as the selector that
     * setSoundIfPermitted and onRequestPermissionsResult map to the ringtone, notification and
     * alarm types. Code 50 is kept apart for the system write-settings screen opened with
     * startActivityForResult.
     */
    private final static int SET_NOTIFICATIONSOUND_REQUEST_CODE = 2;
	private final static int SET_ALARMSOUND_REQUEST_CODE = 3;
	private final static int WRITE_SETTINGS_REQUEST_CODE = 50;
    private int pendingRequestCode = -1; // remembered while the user is asked for a permission
    /**
     * Track index that goes with pendingRequestCode; -1 in both fields means nothing is pending.
     * onActivityResult resumes only when both are set, and every denial, cancel or finished
     * permission result resets both to -1.
     */
    private int pendingTrackIndex = -1;

    // constants for saved instance state
	private final static String STATUS_TEXT = "StatusText";
    private final static String START_PROGRESS = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String LAST_BAD7_HTML = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Unlike the keys above, this one is read from the launching intent in onCreate, with -1 as
     * the default, and never from saved state.
     */
    private final static String AUTOPLAY_TRACK = "AutoPlayTrack";

    // dialog ids
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

	// important state variables
	private String statusText;	// theoretically the same as the title text view, but that can be null sometimes
	private boolean playlistExpandable;			// whether playlist can be expanded
    private boolean startProgressWhenReady;		// should show progress in action bar when the action is created
    private boolean needRefresh;				// whether action bar has a "Refresh" action
	/**
	 * A value of 0 or more is consumed by whichever runs first with both a playlist and a
	 * connected service, onServiceConnected or refreshPlaylistView; both reset it to -1
	 * afterwards.
	 */
	private int autoPlayTrack = -1;				// track to play as soon as the service is connected
	/**
	 * When true and no autoPlayTrack is set, track 0 is played as soon as both a playlist and a
	 * service are available; onCreate starts it at false.
	 */
	private boolean autoPlayPending = false;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingForConfigChange;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested marks a bind already
	 * issued, so onStart does not bind again while a connection is pending; onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// context menu and options menu features
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's ServiceBinder and the service object comes from its
            // serviceReference, which is why the code below still checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

			// because of asynchronous events, it's possible that we didn't know about the playlist yet
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Three cases: the service has no list or an empty one and takes the activity's list
			// with position and resume reset; the service holds a list isSameAs this one, so the
			// activity switches to the service's instance and pushes it into the adapter, letting
			// both share one current index and state; or the service plays a different list and
			// neither side is changed.
			if (playlist != null && audioService != null) {
				// if AudioService playlist is empty assign current playlist to it, else reuse the service's playlist
				Playlist asPlaylist = audioService.getPlaylist();
				if (asPlaylist == null || asPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				else {
					if (playlist.isSameAs(asPlaylist)) {
						playlist = asPlaylist;		// same list, so use the shared instance
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(asPlaylist);
						}
					}
				}
				// Autoplay waits for the connection because playTrackAt needs audioService. A
				// requested index wins over the play-first flag, and both are consumed here so a
				// later reconnect does not replay.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are refreshed from preferences, which getPlaybackMode and getRepeatMode
			// consult before the playlist or the service.
			updateShuffleIndicator(getPlaybackMode());
			updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared: audioService keeps its old reference and bindRequested
            // stays true, so onStart does not bind again and onStop still calls unbindService.
            serviceBound = false;
        }
    };

	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	private boolean cacheBindRequested = false;
    private CacheConnectionTask cacheConnectionTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// cacheService is set first because the file handling below and the background sync
			// started at the end both read it.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// make the shared cache file current, saving a different cache that is already loaded
			AudioCacheService acs = cacheService;
			// Three cases for the shared file: a cache is loaded with no current file name, so it
			// is adopted with setCurrentFile(fn1, true); a cache is loaded under another name, so
			// it is stored via putCacheMap, saved under its own name, and the switch then uses
			// false; no cache is loaded, so setCurrentFile(fn1, false). Nothing happens when fn1
			// is already current.
			String fn1 = "audio_cache.dat";
			if (fn1.length() > 0) {
				if (acs.cache != null) {
					if (!fn1.equals(acs.currentFilename)) {
						if (acs.currentFilename == null || acs.currentFilename.length() <= 0) {
							acs.setCurrentFile(fn1, true);
						} else {
							AudioCacheService.putCacheMap(acs.currentFilename, acs.cache);
							acs.saveCache(acs.currentFilename);
							acs.setCurrentFile(fn1, false);
						}
					}
				} else {
					// no previous cache
					acs.setCurrentFile(fn1, false);
				}
			}
			// merge this activity's cache file into the shared one
			acs = cacheService;
			// The merge runs in AudioCacheLoader with MERGE_AND_DELETE set, and only when
			// isNotFound reports the activity's own cache file as present and that file is not
			// already the current one.
			String fn2 = "Audio129916_cache.dat";
			if (fn2.length() > 0 && !AudioCacheService.isNotFound(acs, fn2) && !fn2.equals(acs.currentFilename)) {
				Intent intent2 = new Intent(acs, AudioCacheLoader.class);
				intent2.putExtra("com.melderio.primex1jt.extra.FILENAME", fn2);
				intent2.putExtra("com.melderio.primex1jt.extra.MERGE_AND_DELETE", true);
				acs.startService(intent2);
			}
			// Started after the cache is set up, because CacheSyncTask reports no changes while
			// cacheService is null.
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
            // Clears cacheConnectionTask but leaves cacheService; onStop nulls cacheService when
            // it unbinds.
            cacheBound = false;
			cacheConnectionTask = null;
		}
	};

	/**
	 * Found lazily by setCurrentTimeText; stopBlinking does nothing until this label has been
	 * found.
	 */
	private TextView blinkingLabel;			// current time label
	private boolean blinkLabelHidden = false;
	/**
	 * Each run flips the current time label between visible and invisible and records the choice
	 * in blinkLabelHidden; startBlinking and stopBlinking schedule and remove this runnable
	 * through the timer's own handler.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (blinkingLabel != null) {
				// toggle the current time label while paused
				if (blinkLabelHidden) {
					blinkingLabel.setVisibility(View.VISIBLE);
				} else {
					blinkingLabel.setVisibility(View.INVISIBLE);
				}
				blinkLabelHidden = !blinkLabelHidden;
			}
		}
	});
	/**
	 * Created on the thread that constructs the activity; task callbacks post their dialog work
	 * through it so that work runs on that thread.
	 */
	private final Handler handler = new Handler();
	private TextView titleView;
	/**
	 * Created once and reused by showToast, so a new message replaces the text of the toast
	 * already shown instead of queuing another one.
	 */
	private Toast toast = null;
	private int accentColor = -536870913;
    private int inactiveColor = -536870913;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;			// set from preferences
    /**
     * Built once in refreshPlaybackUi; it moves the seek bar and time label and posts itself again
     * every 1000 ms for as long as the service reports playing.
     */
    private Runnable progressUpdater;
	private SeekBar seekBar;
	private TextView totalTimeView;
    private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last toolbar swatch color, set in onToolbarSwatchReady when it is not -1 and used as the
	 * background of the music controls.
	 */
	private int colorBar;
	/**
	 * Null when the menu has no refresh action; startRefreshAnimation then only sets
	 * startProgressWhenReady so onCreateOptionsMenu can start the spinner later.
	 */
	private MenuItem menuRefreshItem;
    /**
     * Only one sync runs at a time: startCacheSync cancels the previous task, and onStop cancels
     * and drops the current one.
     */
    private CacheSyncTask cacheSyncTask;

    // variables for track info
    private int displayRotation = - 1;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * This and the text fields below are filled by showTrackInfo or by the track info callback,
     * saved and restored across recreation, and shown by onPrepareDialog; an empty text field
     * hides its whole section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The fetch currently running for the dialog; the progress dialog's cancel listener and
     * onDestroy cancel it, and the result callbacks clear it.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingItem; // set to non-null only while track info is being fetched
    boolean showingTrackInfo; // if true, onPrepareDialog() loads view fields from the track info fields
    /**
     * volatile because it may be read off the main thread; it is saved and restored with instance
     * state, and isNewBadHtml compares urls against it.
     */
    volatile String lastBad7Html;


    /**
     * Raw AsyncTask whose background step returns a Boolean telling whether any cache entry
     * changed. owner must be set before execute, which startCacheSync does, and the background
     * step reads the owner's fields off the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio129916 owner;

        @Override
        protected final Object doInBackground(Object... args) {
			boolean hasChanges = false;

            // Without a playlist or a cache service the task does nothing and returns false.
            if (owner.playlist != null && owner.cacheService != null) {
                // check whether external storage is readable and get download policy
				boolean canRead = false;
				// Files count as readable only when storage is mounted, read-write or read-only;
				// otherwise every downloaded file below is treated as missing.
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					canRead = true;
				}
                // Gates only the restart of QUEUED downloads below.
                boolean mayDownload = NetworkPolicy.isDownloadAllowed();

                // With a connected player the loop also reconciles playing states; without one
                // only the downloaded files are checked.
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem si;
                    // When the service plays another list, the empty item is used, so the url
                    // comparison below never matches and no entry is treated as the current one.
                    if (samePlaylist) {
                        si = owner.audioService.getCurrentItem();
                    } else {
                        si = AudioItem.empty();
                    }

					int count = owner.playlist.size();
					hasChanges = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem pi = owner.playlist.getItem(i);
						if (pi != null) {
							String url = pi.url;

	                        // test for the current item
	                        boolean eqi;
	                        // Urls match after normalizeUrl and ignoring case; a null url on
	                        // either side is never a match.
	                        if (si != null && pi.url != null && si.url != null) {
	                            eqi = AudioItem.normalizeUrl(pi.url).equalsIgnoreCase(AudioItem.normalizeUrl(si.url));
	                        } else {
	                            eqi = false;
	                        }

							if (owner.cacheService.isRegistered(url)) {
								CacheItem ci = owner.cacheService.getItem(url);
								// correct the state if the downloaded file no longer exists
								if (ci.downloaded) {
									// The downloaded flag must agree with the file: a set flag
									// with the file missing or unreadable is cleared; a clear flag
									// with state DOWNLOADED is set when the file exists, or else
									// the state drops to NONE. Each correction marks a change.
									if (!(canRead && owner.cachedFileExists(ci.fileName))) {
										owner.cacheService.setItemFlag(url, false);
										hasChanges = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (canRead && owner.cachedFileExists(ci.fileName)) {
										owner.cacheService.setItemFlag(url, true);
									} else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									hasChanges = true;
								}

								// check for inconsistent cache states
								CacheItem.CacheState cs = ci.state;
								// QUEUED entries are handed back to downloadFile when downloads
								// are allowed and the item is downloadable and not a live stream;
								// entries still marked PLAYING or STREAMING that are not the
								// service's current item are set to STOPPED.
								if (mayDownload && cs == CacheItem.CacheState.QUEUED) {
	                                if (pi.isDownloadable() && !pi.trackType.isLiveStream()) {
	                                    owner.cacheService.downloadFile(pi.url);
	                                }
								}
								else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !eqi)) {
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									hasChanges = true;
								}
							}

	                        // The service's current item takes its state from the player: playing
	                        // and streaming gives STREAMING, playing otherwise PLAYING, paused
	                        // PAUSED. Any other player state skips the item through continue,
	                        // leaving its status and hasChanges untouched.
	                        if (samePlaylist && eqi) {
	                            // set the state of the current item from the service
	                            CacheItem.CacheState ns;
	                            if (owner.audioService.isPlaying()) {
	                                if (owner.audioService.isStreaming()) {
	                                    ns = CacheItem.CacheState.STREAMING;
	                                }
	                                else ns = CacheItem.CacheState.PLAYING;
	                            }
	                            else {
	                                if (!owner.audioService.isPaused()) {
	                                    continue;
	                                }
	                                ns = CacheItem.CacheState.PAUSED;
	                            }
                                owner.cacheService.setItemStatus(url, ns);
                                hasChanges = true;
	                        }
						}
					}
                } else {
					// No player connected: only the downloaded flag is checked against the file,
					// using the same rules as the branch above.
					int count = owner.playlist.size();
					hasChanges = false;
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem pi = owner.playlist.getItem(i);
						if (pi != null) {
							String url = pi.url;
							if (owner.cacheService.isRegistered(url)) {
								CacheItem ci = owner.cacheService.getItem(url);
								// continue skips entries that already agree, so hasChanges becomes
								// true only after a value has been written.
								if (ci.downloaded) {
									if (canRead && owner.cachedFileExists(ci.fileName)) {
										continue;
									}
									owner.cacheService.setItemFlag(url, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canRead && owner.cachedFileExists(ci.fileName)) {
										owner.cacheService.setItemFlag(url, true);
									} else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								hasChanges = true;
							}
						}
					}
                }
            }

            return hasChanges;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the adapter is redrawn only when something changed and the
            // task was not cancelled, since a cancelled task has been replaced by a newer sync.
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

// +++++ Inner classes +++++

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Registered in onStart and unregistered in onStop through LocalBroadcastManager, so it hears
     * only broadcasts sent inside this process while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts about other playlists
            if (!isPlayingThisPlaylist()) return;

            if ("com.melderio.primex1jt.broadcast.STATE_CHANGED".equals(action)) {
                String st = intent.getStringExtra("com.melderio.primex1jt.extra.STATE");
                intent.getIntExtra("com.melderio.primex1jt.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the name of a PlayerState constant; enum valueOf
				// throws for any other string.
				AudioService.PlayerState playState = AudioService.PlayerState.valueOf(st);

                // Preparing: title from the service, pause shown, blinking stopped, position back
                // to 0:00. Stopped: the seek bar is looked up again because onStop drops it, the
                // position resets and the title is blanked unless it already reads no track.
                // Playing: refreshPlaybackUi restarts the progress updater. Paused: play shown and
                // the time label blinks.
                switch (playState) {
                    case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
                        updatePlayPauseButtons(true);
                        stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
						if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Each state change reconciles the cache entries, so the list can mark which item
                // is playing, streaming or paused.
                startCacheSync();

                // update playlist highlighting
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.melderio.primex1jt.broadcast.POSITION_CHANGED".equals(action)) {
                // The bar's progress and the time label move together; TimeFormat turns the same
                // value into the label text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.melderio.primex1jt.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.melderio.primex1jt.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. A non-empty text while the service is
                // Stopped becomes "" unless the title is null or already the no-track string;
                // e.g., with title "Song A" and the player stopped, a new text "Song B" blanks the
                // title instead of showing it.
                String str = intent.getStringExtra("com.melderio.primex1jt.extra.NOW_PLAYING_TEXT");
                if (str == null || str.length() == 0) {
                    str = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            str = "";
                        }
                    }
                }
                setTrackTitle(str);
            }
            else if ("com.melderio.primex1jt.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.melderio.primex1jt.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it is.
                String error = intent.getStringExtra("com.melderio.primex1jt.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melderio.primex1jt.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			}
			else if ("com.melderio.primex1jt.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

    /**
     * Receives the results of the manager requests started by loadPlaylist, expandPlaylist and
     * savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // one isSameAs the old list, so the service follows the new list only when it was
                // not playing some other list.
                boolean for_network = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Modes are read from preferences before the swap, so the loaded list keeps the
				// user's current shuffle and repeat choice over whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode shuffleMode = getPlaybackMode();

                // The manager passes its result through its static current playlist rather than
                // the intent; a null leaves the activity's state unchanged.
                Playlist pl = Audio129916_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;

                    assignPlaylistToService(playlist);

                    refreshPlaylistView();

					updateShuffleIndicator(getPlaybackMode());
					updateRepeatIndicator(getRepeatMode());

					// Saves the loaded list back so the modes copied in above are written to the
					// playlist file.
					savePlaylist();
					if (for_network) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// The playback UI is refreshed after the swap because isPlayingThisPlaylist
					// now compares against the new list.
					refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // not saved -> start expanding
                expandPlaylist();
            }
            else if ("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as after a load, without a save here since expandPlaylist asks the
                // manager to save after expanding; the refresh animation stops even when no
                // playlist came back.
                boolean for_network = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackMode shuffleMode = getPlaybackMode();

                Playlist pl = Audio129916_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playbackMode = shuffleMode;

					assignPlaylistToService(playlist);

                    refreshPlaylistView();

					updateShuffleIndicator(getPlaybackMode());
					updateRepeatIndicator(getRepeatMode());

                    if (for_network) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistManagerStatus constant; only
                // ERROR_EXPANDING acts, stopping the refresh animation that expandPlaylist
                // started.
                String error = intent.getStringExtra("com.melderio.primex1jt.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistManagerStatus pmStatus = PlaylistManagerStatus.valueOf(error);
                    switch (pmStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

// +++++ Helper functions +++++

    private static String getAnalyticsEventName() {
        // "Audio" lowercased plus "_event" yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds the shuffle and repeat modes; the list scroll position lives in the separate
     * getPreferences file used by saveListPosition.
     */
    private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.melderio.primex1jt.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Preferences win, defaulting to OFF when nothing is stored. Enum valueOf returns a constant
	 * or throws, so the playlist and service fallbacks run only when prefs is null. The stored
	 * string is the constant's name, written by setRepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// check preferences first
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String entry = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(entry);
		}

		// without preferences, use the playlist's or the service's value
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and the PLAYLIST_MODE key
	 * written by setShuffleMode.
	 */
	private Playlist.PlaybackMode getPlaybackMode() {
		Playlist.PlaybackMode playbackMode = null;

		// check preferences first
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String entry = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
			playbackMode = Playlist.PlaybackMode.valueOf(entry);
		}

		// without preferences, use the playlist's or the service's value
		if (playbackMode == null) {
			if (playlist != null) {
				playbackMode = playlist.playbackMode;
			}
			else if (audioService != null) {
				playbackMode = audioService.getPlaybackMode();
			}
			else {
				playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
			}
		}

		return playbackMode;
	}

	// builds the text shared for a track: title, optional details in parentheses and the url if shareable
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details join the non-empty parts with commas in artist, album, year order: title
				// "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)", album
				// "Live" alone gives "Song (Live)", and no details leave "Song".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// When the item allows sharing its url, the url follows the title after a space;
				// with no title only the url is used, and with neither the text stays empty before
				// it is put into the listening_to format.
				text = item.shouldShareUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * A null service or a null or empty name gives false without touching storage; otherwise the
	 * file at the service's cache path must exist.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	// gives the service the new playlist, keeping the current track if the lists are the same
	private void assignPlaylistToService(Playlist newPlaylist) {
		// Without a service or a new list nothing happens. When the service holds no list, the new
		// one is set directly with the start position reset.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.initialize();
				Playlist current = playlist;
				// same stays true when the activity's list is the service's instance or matches it
				// in every listed field; only a differing list needs its current track carried
				// over.
				boolean same = true;
				if (current != serviceList) {
					if (current != null) {
						if (!ObjectUtils.equal(serviceList.path, current.path)
								|| !ObjectUtils.equal(serviceList.playlistId, current.playlistId)
								|| !ObjectUtils.equal(serviceList.creationMode, current.creationMode)
								|| !ObjectUtils.equal(serviceList.folder, current.folder)
								|| !ObjectUtils.equal(serviceList.playbackMode, current.playbackMode)
								|| !ObjectUtils.equal(serviceList.title, current.title)
								|| !ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(serviceList.lastUpdated, current.lastUpdated)
								|| !ObjectUtils.equal(serviceList.items, current.items)
								|| !ObjectUtils.equal(serviceList.shuffleOrder, current.shuffleOrder)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// A differing service list that is not isSameAs the new one is left alone, and
					// the method returns without handing the new list to the service.
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it points at the service's current
					// item; otherwise the item is searched in the new list, first by equals and
					// then by url ignoring case. E.g., service index 4 with the current item now
					// at position 2 of the new list gives 2; no match gives -1, and the index is
					// applied only when isValidIndex accepts it.
					int currentIndex = serviceList.getCurrentIndex();

					// if the index doesn't point to the current item, look the item up in the new list
					if (currentIndex == -1 || !AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem ci = audioService.getCurrentItem();
						if (ci != null) {
							int nci = -1;
							if (newPlaylist.items != null && ci != null) {
								int nn = newPlaylist.items.size();
								for (int i = 0; i < nn; ++i) {
									if (ci.equals(newPlaylist.items.get(i))) {
										nci = i;
										break;
									}
								}
							}
							if (nci == -1) {
								String cu = ci.url;
								if (newPlaylist.items != null && cu != null) {
									int nn = newPlaylist.items.size();
									for (int i = 0; i < nn; ++i) {
										if (cu.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											nci = i;
											break;
										}
									}
								}
							}
							currentIndex = nci;
						} else currentIndex = -1;
					}

					// set index on new list
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the player's state before the service receives it, and
				// the start position is reset.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

// +++++ Overrides +++++

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so only rows with an index start playback.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids are 6 for track info, 1 for ringtone, 2 for notification, 3 for alarm, 4
        // for share, and for a downloadable track 11 for download and play, 12 for download,
        // 13 for cancel download and 19 for delete download. The item id is the track index.
        // onContextItemSelected dispatches on the same numbers, so the two methods must change
        // together.
        if (playlist != null && playlist.isValidIndex(index)) {
            // The item's title heads the menu and the track info entry appears only for an
            // existing item; otherwise a generic header is used.
            AudioItem ais = playlist.getItem(index);
			if (ais != null) {
				menu.setHeaderTitle(ais.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
            else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, as reported by hasPhone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
			if (notificationEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
			if (shareEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			if (ais != null && ais.isDownloadable()) {
				menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio129916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared reachability object with this activity and the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Runs when the user returns from the system write-settings screen. resultCode is not
     * consulted: canWriteSettings is checked again, and a pending request then continues to the
     * storage permission step, while a refusal forgets it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundIfPermitted(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Controls are wired before the playlist is built because refreshPlaylistView needs
     * recyclerView and layoutManager; toolbar colors are applied last, after the music controls
     * have been inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio129916_activity_title);

		// inflate stub view for music controls
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		// The music controls come from a ViewStub; setInflatedId(-1), the value of View.NO_ID,
		// lets the inflated layout keep its own root id.
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(-1);
			View inflatedView = vs.inflate();
			if (inflatedView == null) vs.setVisibility(View.GONE);
		}
		// Each control is optional and missing ones are skipped; all buttons share onClick, which
		// dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
		}

		// set up previous and next buttons
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton) findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// set up toggle buttons for shuffle & repeat
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the RecyclerView that its own size does not depend on the
		// adapter's contents, so item changes need not trigger a relayout of the list view itself.
		recycler.setHasFixedSize(true);
		this.recyclerView = recycler;
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // restore track info state
        boolean oldWaitingForTrackInfo;
        // oldWaitingForTrackInfo becomes true when the info dialog was showing or a fetch was
        // still pending; in that case onCreate loads the playlist with a maximum age of 0.
        if (savedInstanceState != null) {
            oldWaitingForTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = oldWaitingForTrackInfo;
            lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				oldWaitingForTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved title is written back to statusText and the title view right away.
            statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            oldWaitingForTrackInfo = false;
        }

        // retrieve configuration parameters
        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no autoplay; a valid index is played once both a playlist and the service
            // exist.
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // get or create playlist
        autoPlayPending = false;
        // True while the manager is already loading or expanding this list, so no second request
        // is started and the result arrives through PlaylistManagerReceiver.
        boolean hasSavedList = Audio129916_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasSavedList) {
			// An expandable list is requested from the manager and shows a refresh action; a fixed
			// list is built right here from resources.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(!showingTrackInfo && !oldWaitingForTrackInfo ? MILLISECS_PER_DAY : 0L);
			} else {
				// create fixed list from the track resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio129916/playlist_586228_546194_129916";
				builder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;
				Resources res = getResources();
				String[] tracks_fn = res.getStringArray(R.array.Audio129916_track_files);
				String[] tracks_ti = res.getStringArray(R.array.Audio129916_track_titles);
				String[] tracks_ds = res.getStringArray(R.array.Audio129916_track_descriptions);
				String[] tracks_tt = res.getStringArray(R.array.Audio129916_track_types);

				// create items using builder
				builder.items = null;
				builder.state = Playlist.PlaylistBuilder.BuilderState.BUILDING;
				// Items are filled only when all four arrays exist with equal lengths; otherwise
				// items stays null but the builder is still stamped COMPLETE. E.g., 3 files with 3
				// titles, descriptions and types give 3 items in array order. A CANCELLED state
				// leaves before the timestamp and COMPLETE are set, and each type string must name
				// an AudioItem.TrackType constant or valueOf throws.
				buildItems: {
					// the arrays must all be present and of the same length
					if (tracks_fn != null && tracks_ti != null && tracks_ds != null && tracks_tt != null
							&& tracks_fn.length == tracks_ti.length && tracks_fn.length == tracks_ds.length
							&& tracks_fn.length == tracks_tt.length) {
						builder.items = new ArrayList<>(tracks_fn.length);
						int n = tracks_fn.length;
						for (int i = 0; i < n; ++i) {
							if (builder.state == Playlist.PlaylistBuilder.BuilderState.CANCELLED) break buildItems;
							String fn = tracks_fn[i];
							AudioItem.TrackType tt = AudioItem.TrackType.valueOf(tracks_tt[i]);
							AudioItem.AudioItemBuilder i0 = new AudioItem.AudioItemBuilder();
							i0.url = fn;
							i0.title = tracks_ti[i];
							i0.description = tracks_ds[i];
							i0.trackType = tt;
							AudioItem item = i0.build();
							builder.items.add(item);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.PlaylistBuilder.BuilderState.COMPLETE;
				}

				// finish up
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.playbackMode = getPlaybackMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = this.getClass().getName();

				playlist = builder.build();

				// Shows the new list; playback UI and autoplay follow once the service connects.
				refreshPlaylistView();
			}
        }
        else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }

            // Shows the spinner for an expansion already running; PLAYLIST_EXPANDED or an
            // expansion error stops it.
            if (Audio129916_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set up content ad layout
		LinearLayout lv = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, lv);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 takes the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Asks the manager to load the saved list file; the answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMsec) {
        Intent intent = new Intent("com.melderio.primex1jt.Audio129916.PlaylistManager.action.LOAD", null, this, Audio129916_PlaylistManager.class);
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

	private void showTrackInfo(final AudioItem ais, final ShoutcastMetadata smd) {
		// Task and pending item are cleared first so a later onSaveInstanceState no longer records
		// an open fetch; the dialog work is posted to handler because this runs from a task
		// callback.
		trackInfoTask = null;
		pendingItem = null;

		// update dialog fields
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");
                    String tt;
					String st;
                    // With metadata, the title gets the stream title after a blank line, and the
                    // stats section lists online status, current and unique listeners, peak,
                    // maximum and bitrate, one per line; a streamStatus other than 0 reads as
                    // online. Without metadata only the item title and description are shown.
                    if (smd != null && smd != ShoutcastMetadata.empty()) {
						if (smd.getStreamTitle().length() > 0) {
							tt = ais.title + nl + nl + smd.getStreamTitle();
						}
						else {
							tt = ais.title;
						}

						StringBuilder sb = new StringBuilder();
						sb.append(getString(smd.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(nl);
						sb.append(getString(R.string.metadata_current_listeners, smd.currentListeners, smd.uniqueListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_peak_listeners, smd.peakListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_max_listeners, smd.maxListeners));
						sb.append(nl);
						sb.append(getString(R.string.metadata_bitrate, smd.bitrate));

						st = sb.toString();
                    } else {
                        tt = ais.title;
						st = "";
                    }

                    trackInfoTitle = tt;
                    trackInfoShoutcast = st;
                    // Artist, album and year are cleared so values from an earlier track do not
                    // reappear, and the scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ais.description;
					trackInfoScrollY = 0;

                    // showingTrackInfo tells onPrepareDialog to fill the view from the fields just
                    // set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(ais.url);
                }
            });
        }
	}

	/**
	 * Updates the activity's list first, then the service's list if one is held; the indicator,
	 * preference and toast follow. commit writes synchronously, so getPlaybackMode sees the new
	 * value at once.
	 */
	private void setShuffleMode(Playlist.PlaybackMode pm, String msg) {
		if (playlist != null) {
			playlist.playbackMode = pm;
			if (pm == Playlist.PlaybackMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.playbackMode = pm;
			// copy shuffle order if it fits, otherwise shuffle the service's list
			if (pm == Playlist.PlaybackMode.SHUFFLE) {
				// The service list copies the activity's shuffle order when it is empty or has as
				// many items, so both play in one order; e.g., 10 items on both sides copy the
				// order, while 10 against 12 makes the service shuffle its own list.
				boolean usedShuffle = false;
				if (playlist != null) {
					Playlist pp = playlist;
					if (pp != null && pp.shuffleOrder != null) {
						if (p.items == null || p.items.size() == 0 || pp.shuffleOrder.size() == p.items.size()) {
							p.shuffleOrder = new ArrayList<>(pp.shuffleOrder);
							usedShuffle = true;
						}
					}
				}

				if (!usedShuffle) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(pm);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", pm.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode rm, String msg) {
		// The service receives the mode through its setter and the activity's list through its
		// field; preferences keep it for the next getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(rm);
		}
		if (playlist != null) {
			playlist.repeatMode = rm;
		}
		updateRepeatIndicator(rm);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rm.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	@Override
	public void onClick (View v){
		if (v != null) {
			int id = v.getId();

			// Play hands the activity's list to the service and starts the play action at the
			// list's current index, or 0 without a list; with no service connected the tap does
			// nothing.
			if (id == R.id.play) {
				if (audioService != null) {
                    audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.melderio.primex1jt.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.melderio.primex1jt.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (id == R.id.prev) {
				// With the service on this list the service moves; otherwise only the activity's
				// current index moves and the adapter redraws, so a later Play starts at the
				// chosen track.
				if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					// update list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					// update list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// toggle shuffle mode
				Playlist.PlaybackMode playbackMode = getPlaybackMode();
				// Any mode other than SEQUENTIAL counts as on, so a tap then switches to
				// SEQUENTIAL.
				if (playbackMode == Playlist.PlaybackMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
				// mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id is the track index set by onCreateItemContextMenu; -1 goes to the base
        // class. Groups that end a case with break reach the return true at the end, and only
        // unknown groups go to the base class.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                boolean trackEvent = false;
                switch (groupId) {
                    case 1:
                        // Setting a sound needs write-settings access first and storage permission
                        // second, in setSoundIfPermitted; without write-settings access the
                        // request is remembered and the user is asked.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundIfPermitted(SET_RINGTONE_REQUEST_CODE, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundIfPermitted(SET_NOTIFICATIONSOUND_REQUEST_CODE, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(SET_NOTIFICATIONSOUND_REQUEST_CODE, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundIfPermitted(SET_ALARMSOUND_REQUEST_CODE, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(SET_ALARMSOUND_REQUEST_CODE, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // Shares the item's text as plain text; if that text is empty the app
                            // name is used instead.
                            Intent share = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildNowPlayingText(selected);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                    }
                                    share = new Intent(Intent.ACTION_SEND);
                                    share.setType("text/plain");
                                    share.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (share != null) {
                                startActivity(share);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        // download the track and play it when done
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                                // Two PendingIntents get distinct codes from RequestCodeGenerator
                                // so they are not treated as the same intent; the play intent
                                // carries the index, playlist id, manager prefix, optional title
                                // and the playlist load intent, and is handed over to run after
                                // the download.
                                int requestCode = RequestCodeGenerator.next();
                                Playlist current = playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.melderio.primex1jt.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.melderio.primex1jt.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.melderio.primex1jt.extra.PLAYER_TYPE", 0);
                                if (current != null) {
                                    playIntent.putExtra("com.melderio.primex1jt.extra.PLAYLIST_ID", current.playlistId);
                                }
                                playIntent.putExtra("com.melderio.primex1jt.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio129916_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.melderio.primex1jt.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio129916_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
                                playIntent.putExtra("com.melderio.primex1jt.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise a DOWNLOAD intent starts the service with the same
                                    // url and autoplay intent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(selected.url, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.melderio.primex1jt.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.melderio.primex1jt.extra.FROM_URI", selected.url);
                                        downloadIntent.putExtra("com.melderio.primex1jt.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.melderio.primex1jt.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    trackEvent = true;
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        // download the track
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(selected.url);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.melderio.primex1jt.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melderio.primex1jt.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.melderio.primex1jt.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // cancel a queued or running download
                        if (playlist != null && cacheService != null) {
                            // Only a QUEUED or DOWNLOADING entry is cancelled, through
                            // FileDownloader, with the url, the current time and the current cache
                            // file name.
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                AudioCacheService service = cacheService;
                                String url = selected.url;
                                if (service.cache != null && url != null && url.length() > 0) {
                                    CacheItem.CacheState state = service.cache.getState(url);
                                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                        Intent cancelIntent = new Intent("com.melderio.primex1jt.FileDownloader.action.CANCEL",
                                                null, service.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.melderio.primex1jt.extra.FROM_URI", url);
                                        cancelIntent.putExtra("com.melderio.primex1jt.extra.TIMESTAMP", System.currentTimeMillis());
                                        cancelIntent.putExtra("com.melderio.primex1jt.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                        service.startService(cancelIntent);
                                        return true;
                                    }
                                }
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the track and count as an analytics event.
                        playTrackAt(itemId);
                        trackEvent = true;
                        break;
                    case 16:
                        // Pause and stop act only when the item is the current one of the list the
                        // service is playing, with start position and resume cleared first.
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        // reset the playback position of the track
                        if (audioService != null && playlist != null) {
                            // When the item is the service's current track it is also sought to 0;
                            // otherwise only the cache progress is cleared, which needs the cache
                            // service. The list redraws to show the reset.
                            boolean reset = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                                }
                                reset = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                                reset = true;
                            }
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        // delete the downloaded file
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                // With the cache service bound the file is deleted directly;
                                // otherwise a DELETE intent starts the service.
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(selected.url);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.melderio.primex1jt.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.melderio.primex1jt.extra.FROM_URI", selected.url);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                if (trackEvent) {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (playlist != null) {
                // show track info
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.trackType.isLiveStream();
                    // pendingItem is set before showDialog because onPrepareDialog starts the
                    // fetch for it; the result later replaces the progress dialog with the track
                    // info dialog.
                    pendingItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null url that differs from lastBad7Html; a null url gives false.
        return url != null && !url.equals(lastBad7Html);
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M there is no write-settings grant to check, so access counts
        // as given.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        // A device without a TelephonyManager counts as having a phone; one reporting
        // PHONE_TYPE_NONE does not.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // asks for storage permission if needed, then sets the sound
    private void setSoundIfPermitted(int requestCode, int trackIndex) {
        // The request is stored first so the rationale dialog and onRequestPermissionsResult know
        // what to finish. Without storage permission the method asks and returns, showing the
        // rationale first when the system suggests it; with permission it starts the service for
        // the chosen sound type and clears the pending request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio129916.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                        } else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATIONSOUND_REQUEST_CODE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARMSOUND_REQUEST_CODE:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Opens the system screen where the user grants this package write-settings access;
        // onActivityResult picks up the answer under WRITE_SETTINGS_REQUEST_CODE.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.melderio.primex1jt"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by which; dismissing with
        // back or an outside tap goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog refreshing their
     * contents each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick (DialogInterface dialog,int which){
                            // Closing the info dialog either way ends showingTrackInfo, so the
                            // dialog state is no longer carried through a recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel (DialogInterface dialog){
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                String msg = getString(R.string.getting_track_info);
                pd.setMessage(msg);
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

	/**
	 * The share action stays on the bar when enabled. The refresh item is kept only when
	 * needRefresh, and a spinner requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// configure share menu item
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        if (needRefresh) {
            menuRefreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
				startRefreshAnimation();
			}
        }
        else {
            menuRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch so its callback does not post dialog work for a destroyed activity,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed false hands the item to the base class; the shuffle items do so after changing
        // the mode, and the repeat items do so when there is no playlist.
        boolean processed = true;
        switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

            case R.id.refresh:
				// The scroll position is saved before expanding so refreshPlaylistView can return
				// to it when the new list arrives.
				saveListPosition();
                expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

			case R.id.share:
				String text = "";

				// With a prepared player the text is listening_to of the now playing text, skipped
				// for the no-track string, plus the item's url when it may be shared; otherwise
				// the activity's current item gives the text, and the app name is the last
				// fallback.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.shouldShareUrl()) {
						if (text.length() > 0) {
							text += ' ';
						}
						text += ai.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();
					text = buildNowPlayingText(ai);
				}

				// fall back to the app name when there is nothing playing
				if (text.length() == 0) {
					String appName = AppInfo.getAppName(this, appNameResId);
					text = getString(R.string.listening_to, appName);
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                processed = false;
                break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			default:
				processed = false;
		}

		if (!processed) {
			return super.onOptionsItemSelected(item);
		}
		else return processed;
	}

    @Override
    protected void onPause() {
        super.onPause();
		// Stores the first fully visible row so refreshPlaylistView can scroll back to it.
		saveListPosition();
        retainingForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // fill the dialog from the stored info; empty fields are hidden with their headings
            if (showingTrackInfo && trackInfoView != null) {
                // The title falls back to the no-title string; every other section shows its
                // heading, rule and text only when its field is non-empty.
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
					String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(text);
                }

                View vTitle = trackInfoView.findViewById(R.id.artist_heading);
                View vRule = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (vTitle != null) vTitle.setVisibility(View.VISIBLE);
					if (vRule != null) vRule.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
                } else {
                    if (vTitle != null) {
						vTitle.setVisibility(View.GONE);
					}
					if (vRule != null) {
						vRule.setVisibility(View.GONE);
					}
					if (tv!= null) {
						tv.setVisibility(View.GONE);
					}
                }

                vTitle = trackInfoView.findViewById(R.id.album_heading);
                vRule = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (vTitle != null) vTitle.setVisibility(View.VISIBLE);
					if (vRule != null) vRule.setVisibility(View.VISIBLE);
					if (tv!= null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
                } else {
					if (vTitle != null) vTitle.setVisibility(View.GONE);
					if (vRule != null) vRule.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				vTitle = trackInfoView.findViewById(R.id.year_heading);
				vRule = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (vTitle != null) vTitle.setVisibility(View.VISIBLE);
					if (vRule != null) vRule.setVisibility(View.VISIBLE);
					if (tv!= null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vTitle != null) vTitle.setVisibility(View.GONE);
					if (vRule != null) vRule.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				vTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
				vRule = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (vTitle != null) vTitle.setVisibility(View.VISIBLE);
					if (vRule != null) vRule.setVisibility(View.VISIBLE);
					if (tv!= null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (vTitle != null) vTitle.setVisibility(View.GONE);
					if (vRule != null) vRule.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

                vTitle = trackInfoView.findViewById(R.id.description_heading);
                vRule = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (vTitle != null) vTitle.setVisibility(View.VISIBLE);
					if (vRule != null) vRule.setVisibility(View.VISIBLE);

					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// restore the scroll position once the contents are laid out
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
                } else {
					if (vTitle != null) vTitle.setVisibility(View.GONE);
					if (vRule != null) vRule.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Chooses the fetch for the pending item: a live stream whose url differs from
			// lastBad7Html gets a ShoutcastInfoTask, a live stream matching it shows the dialog at
			// once with empty metadata, an asset reads tags through AssetInfoLoadTask, and
			// anything else goes to FetchStreamTask. Each path ends in the track info dialog or an
			// error toast.
			final AudioItem ais = pendingItem;
			if (ais != null) {
				if (ais.trackType.isLiveStream()) {
					if (isNewBadHtml(ais.url)) {
						// fetch the stream's metadata
						this.pendingItem = ais;
						ShoutcastInfoTask rsft = new ShoutcastInfoTask(new ShoutcastInfoTask.OnDone() {
							@Override
							public void process(ShoutcastMetadata metadata) {
								showTrackInfo(ais, metadata);
							}
						});
						trackInfoTask = rsft;
						rsft.execute(ais.url);
						return;
					}
					showTrackInfo(ais, ShoutcastMetadata.empty());
					return;
				}

				this.pendingItem = ais;

				// The callback clears the task and pending item, then on the handler thread swaps
				// the progress dialog for the info dialog; tag values override the item's title
				// only when the tag title is non-empty.
				final TrackInfoTask.OnDone rt = new TrackInfoTask.OnDone() {
					@Override
					public void process(final AssetInfo source) {
						trackInfoTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									trackInfoTitle = ais.title;
									trackInfoShoutcast = "";
									if (source != null) {
										trackInfoAlbum = source.getAlbum();
										trackInfoArtist = source.getArtist();
										trackInfoYear = source.getYear();
										if (source.getTitle() != null && source.getTitle().length() > 0) {
											trackInfoTitle = source.getTitle();
										}
										trackInfoDescription = source.getDescription();
									}
									trackInfoScrollY = 0;

									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};

				if (ais.isAsset()) {
					AssetInfoLoadTask loadTask = new AssetInfoLoadTask(rt);
					trackInfoTask = loadTask;
					try {
						String fn = ais.url;
						String folder = playlist.folder;
						// Assets sit under the playlist folder when it is set: folder "audio" and
						// url "track1.mp3" give "audio/track1.mp3", while a null or empty folder
						// leaves "track1.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fn : fn;

						AssetFileDescriptor afd = getAssets().openFd(path);
						loadTask.execute(afd);
						return;
					} catch (IOException e) {
						e.printStackTrace();

						// When the asset cannot be opened the state is cleared and, on the handler
						// thread, the progress dialog is removed and an error toast shown.
						trackInfoTask = null;
						this.pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									Toast.makeText(Audio129916.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				FetchStreamTask fst = new FetchStreamTask(rt);
				trackInfoTask = fst;
				fst.execute(ais.url);
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // check the menu items matching the current shuffle and repeat modes
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                // SEQUENTIAL checks the off item and any other mode the on item; repeat checks the
                // off item for every mode other than ONE_TRACK and ALL_TRACKS.
                Playlist.PlaybackMode playbackMode = getPlaybackMode();
                MenuItem smi = sm.findItem(playbackMode == Playlist.PlaybackMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (smi != null) {
                    smi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sm.findItem(menuId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code tells which sound type was asked for and pendingTrackIndex supplies the
        // track; an empty grantResults, as when the request is interrupted, counts as denied. The
        // pending request is cleared in every case.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATIONSOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARMSOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable list is refreshed: a manager status of EXPANDED triggers a new
        // expansion, SAVED a load with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistManagerStatus status = Audio129916_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// the flag.
		retainingForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// pendingItem is saved only while a fetch is pending, which makes onCreate treat the
		// dialog as still in progress.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
        outState.putString(LAST_BAD7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is captured only while the info dialog is shown; otherwise no value
		// is stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH, needRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Services are bound here and released in onStop, so they stay connected only while the
		// activity is started.
		playerType = PodcastPreferences.getPlayerType(this);

		// bind the audio service if not bound yet
		if (!serviceBound && !bindRequested) {
			// bindRequested keeps a second bind from starting while the first connection is still
			// pending.
			bindRequested = true;
            Intent intent = new Intent("com.melderio.primex1jt.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.melderio.primex1jt.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.melderio.primex1jt.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBindRequested = true;
		}

        // Each receiver is registered once per start; onStop unregisters it and sets the field
        // back to null so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melderio.primex1jt.broadcast.STATE_CHANGED");
			filter.addAction("com.melderio.primex1jt.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melderio.primex1jt.broadcast.POSITION_CHANGED");
			filter.addAction("com.melderio.primex1jt.broadcast.TRACK_CHANGED");
			filter.addAction("com.melderio.primex1jt.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melderio.primex1jt.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melderio.primex1jt.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melderio.primex1jt.Audio129916.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// update play button state
        refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only when the list is expandable and the manager is not already saving or
		// expanding it.
		if (playlistExpandable && !Audio129916_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel any pending updates
        if (cacheSyncTask != null) {
			// cancel(true) may interrupt the running sync, and a cancelled AsyncTask does not run
			// onPostExecute, so no redraw follows.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // audioService keeps its reference after unbinding, so isPlayingThisPlaylist may still see
        // the old service. A bind that is still pending, or whose service disconnected, is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            // cacheService is dropped here, unlike audioService, so syncs do nothing until the
            // cache service reconnects.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// titleView and seekBar are dropped so they are looked up again after the activity comes
		// back.
		titleView = null;
		seekBar = null;
        stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int swatch) {
		// -1 keeps the previous bar color; the swatch goes to applyToolbarColors, where -1 means
		// the toolbar theme color.
		if (color != -1) {
			colorBar = color;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(colorBar);
			}
		}

		applyToolbarColors(swatch);
	}

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

// +++++ UI update methods +++++

	private void setCurrentTimeText(String str) {
		// The current time label is also the label that blinks while paused.
		if (blinkingLabel == null) {
			blinkingLabel = (TextView) findViewById(R.id.time_current);
		}
		if (blinkingLabel != null) {
			blinkingLabel.setText(str);
		}
	}

	private void setTotalTimeText(String str) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	private void setTrackTitle(String str) {
		// statusText keeps the title even without a view, so onSaveInstanceState can store it.
		statusText = str;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
        if (titleView != null) {
            titleView.setText(str);
        }
	}

	private void startRefreshAnimation() {
		// without the menu item yet, remember to start once the menu is created
		if (menuRefreshItem != null) {
			// startProgressWhenReady is cleared once the spinner is shown, so onCreateOptionsMenu
			// does not start it again.
			MenuItemCompat.expandActionView(menuRefreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		// Collapses the spinner when the item exists and cancels any deferred start.
		if (menuRefreshItem != null) {
			MenuItemCompat.collapseActionView(menuRefreshItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop drops the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The controls are live only while the service plays this activity's list; otherwise
			// everything resets to 0:00, the no-track title and a disabled bar.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when there is no title
                    // view, no title, or the no-track string.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
					if (progressUpdater == null) {
						// updates the seek bar every second while playing
						progressUpdater = new Runnable() {
							@Override
							public final void run() {
								if (audioService != null) {
									if (seekBar != null) {
										int position = audioService.getCurrentPosition();
										if (position != -1) {
											seekBar.setProgress(position);
											String timeText = TimeFormat.format(position);
											setCurrentTimeText(timeText);
										} else {
											seekBar.setProgress(position);
											setCurrentTimeText("0:00");
										}
										if (audioService.isPlaying()) {
											seekBar.postDelayed(progressUpdater, 1000);
										}
									}
								}
							}
						};
					}
					// A position of -1 shows 0:00 with the bar at 0; the total time uses the same
					// rule for a duration of -1.
					int position = audioService.getCurrentPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormat.format(position);
					}
					else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int playDuration = audioService.getDuration();
					timeText = playDuration != -1 ?
							TimeFormat.format(playDuration) : "0:00";
					setTotalTimeText(timeText);
					// The updater is scheduled only while playing; each run reschedules itself for
					// as long as the service keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
                    seekBar.setProgress(0);
                }
				// User drags seek the player only when it plays this list, while the time label
				// follows the drag either way; changes made in code arrive with fromUser false and
				// are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String timeText = TimeFormat.format(progress);
							setCurrentTimeText(timeText);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
                updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// disable player UI
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
                updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

				// remove highlights for previously playing track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		// Needs recyclerView from onCreate; without it nothing happens.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll row that saveListPosition stored under listIndex, defaulting to 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// start a pending auto-play if the service is not busy with this playlist
		if (playlist != null && audioService != null) {
			// Autoplay proceeds when the service is stopped, or paused on a different list:
			// isStopped() || (isPaused() && !same); a service paused on this same list keeps its
			// pause. A requested index is consumed even when not played, and the play-first flag
			// is cleared once list and service are both present.
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so that is set before the
        // SAVE request starts.
        Intent intent = new Intent("com.melderio.primex1jt.Audio129916.PlaylistManager.action.SAVE", null, this, Audio129916_PlaylistManager.class);
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio129916_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // reconciles the cache entries with the files and the player, replacing a sync still running
    private void startCacheSync() {
        // cancel(true) stops the previous sync so its results are discarded; the new task needs
        // owner set before execute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    private void startBlinking() {
        // running prevents a second post while the timer is already active.
        if (blinker != null) {
            BlinkTimer timer = blinker;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time label is known; otherwise it removes pending toggles and
        // leaves the label visible.
        if (blinker != null && blinkingLabel != null) {
            BlinkTimer timer = blinker;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            blinkingLabel.setVisibility(View.VISIBLE);
        }
    }

	private void updatePlayPauseButtons (boolean playing) {
        // only hide play when playing this playlist
		boolean gone = playing && isPlayingThisPlaylist();
		// Exactly one of play and pause is visible: pause while playing this list, play otherwise.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (gone) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (gone) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void showToast(String s) {
		// Null or empty messages show nothing.
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int color) {
		// -1 means take the color from the toolbar theme
		if (color == -1) {
			int ti = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (ti != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.obtainThemeAttributes(this, ti));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		// Without a toolbar theme, a -1 request leaves accentColor at its previous value; the
		// inactive tint for shuffle and repeat is derived from the theme and the accent, or equals
		// the accent when there is no theme.
		inactiveColor = accentColor;
		int ti = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (ti != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainThemeAttributes(this, ti), accentColor);
		}

		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	private void updateShuffleIndicator (Playlist.PlaybackMode pm) {
		// SEQUENTIAL uses the plain icon with the inactive tint, SHUFFLE keeps the icon with the
		// accent tint, and any other mode gets the plain icon and the inactive tint.
		ImageButton visualCue = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (visualCue != null) {
			int color;
			switch (pm) {
				case SEQUENTIAL:
					visualCue.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					visualCue.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					visualCue.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			visualCue.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator (Playlist.RepeatMode rm) {
		// OFF shows the repeat icon in the inactive tint; ONE_TRACK shows the repeat-one icon and
		// ALL_TRACKS the repeat icon, both ending in the accent tint.
		ImageView visualCue = (ImageView) findViewById(R.id.indicator_repeat);
		if (visualCue != null) {
			int color;
			switch (rm) {
				case OFF:
					visualCue.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					visualCue.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					visualCue.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					visualCue.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					visualCue.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					visualCue.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			visualCue.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

    // makes the track current and asks the service to play it
    private void playTrackAt(int pos) {
        int position = pos;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter's list, so nothing is sent when the adapter is
        // missing or the index has no item. If the connection is not currently bound, the same
        // play intent is also used to bind, and the UI refresh is left to onServiceConnected.
        AudioItem tItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;

        if (tItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.melderio.primex1jt.extra.TRACK_INDEX", position);
			startService(intent);
            titleView = null; // reset so service updates it properly

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
        }
    }

	private void startSetRingtoneService(int position, int target) {
		// Only fully mounted storage is accepted, not read-only; live streams cannot become
		// sounds, and a ringtone also needs a phone. The service gets the item, the playlist
		// folder and the RingtoneManager type.
		boolean ok = "mounted".equals(Environment.getExternalStorageState());

		if (ok) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null) {
					AudioItem ais = item;
					if (ais.trackType.isLiveStream()) {
						String typeText = getSetTypeLabel(target);
						String message = getString(R.string.unable_to_set_live_stream, typeText);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// a ringtone can only be set on a device with a phone
						boolean phone = hasPhone();

						if (target != RingtoneManager.TYPE_RINGTONE || phone) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melderio.primex1jt.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.melderio.primex1jt.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.melderio.primex1jt.SetRingtoneService.RINGTONE_TYPE", target);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(target));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSetTypeLabel (int type) {
		// Maps the three RingtoneManager types to labels; any other value throws
		// IllegalArgumentException.
		int stringResId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringResId);
	}

	private void expandPlaylist() {
		// The manager starts from a list with path, modes and id but no items; the resource ids
		// tell it where to read files, titles, descriptions and types, and SAVE_AFTER_EXPANDING
		// has it write the result to the playlist file. The spinner runs until PLAYLIST_EXPANDED
		// or ERROR_EXPANDING.
		Intent intent = new Intent("com.melderio.primex1jt.Audio129916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio129916_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio129916/playlist_586228_546194_129916";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.playbackMode = getPlaybackMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audio129916_PlaylistManager.setCurrentPlaylist(builder.build());

        // the playlist manager builds the list from these resources
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.FILES_RES_ID", R.array.Audio129916_track_files);
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio129916_track_titles);
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio129916_track_descriptions);
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio129916_track_types);
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.melderio.primex1jt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

        startRefreshAnimation();
    }

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible, is stored as 0; with a playlist, its
			// player state and current index are stored alongside.
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}

			// store in preferences
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", i);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Sameness is by isSameAs rather than identity, so a loaded copy of the service's list
		// still counts as this playlist.
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

}

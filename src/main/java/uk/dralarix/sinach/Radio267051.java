/*
 * Runs a screen that lists radio stations from a playlist and drives their playback through a
 * bound AudioService, while keeping downloads and per-row cache states in step with a bound
 * AudioCacheService. onCreate builds the controls and either asks Radio267051_PlaylistManager, a
 * started service, to load or expand the saved playlist, or builds the playlist straight from
 * resource arrays. Results come back as local broadcasts to PlaylistManagerReceiver, which hands
 * the new list to the track adapter and, where it is the same station list, to the playback
 * service. onStart binds both services and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters them again. Context menu actions, permission prompts and the two track
 * info dialogs work through shared activity fields, which CacheSyncTask also reads from a
 * background thread.
 */
package uk.dralarix.sinach;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * The activity is its own click listener for the control buttons and its own track click and
 * context listener for the PlaylistAdapter, so every row and button event lands in the methods
 * below.
 */
public class Radio267051 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
	private static boolean enabled = true;
	/**
	 * Static, so one checker instance is shared by every instance of this screen;
	 * checkConfiguration is its only user here.
	 */
	private static AndromoActivity.ConfigChecker configChecker = new AndromoActivity.ConfigChecker();

	/**
	 * These values are passed as the group id of context menu items, with the track position as
	 * the item id, and onContextItemSelected switches on the group id together with the ringtone,
	 * notification, alarm and share groups below, so all of these group values must stay distinct
	 * or the switch will not compile.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_DELETE = 19;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_INFO = 6;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it before
	 * resuming a pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog; they live in a
	 * separate id space from the menu group values, so sharing the number 2 with
	 * NOTIFICATION_MENU_GROUP does not clash.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int FETCHING_INFO_DIALOG = 3;
	/**
	 * The menu groups 1 to 3 also serve as the permission request codes, so
	 * requestStoragePermission and onRequestPermissionsResult can tell from the code alone which
	 * kind of sound to set.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;

	/**
	 * Filled by showTrackInfo, read by onPrepareDialog to fill the info dialog, and written to and
	 * read back from the saved instance state so the dialog text survives a rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/** This must be maintained to ensure we always hide pending views when required. */
    private View trackInfoView;
    /** We need to remember our scroll location for the Track Info Dialog so we must manage the view for ourselves. */
	int trackInfoScrollY;

	/**
	 * The lookup task started by onPrepareDialog; it is cancelled from the progress dialog's
	 * cancel listener and in onDestroy, and showTrackInfo clears it once a result arrives.
	 */
	InfoTask infoTask;
    /**
     * The item whose info is being fetched; it is saved as "GettingTrackInfo", and a restored
     * value makes onCreate load the playlist with a maximum age of zero.
     */
    AudioItem pendingItem;
    /**
     * Set true just before the info dialog is shown and false when it is dismissed with OK or
     * cancelled; onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
	/** Used to avoid repeatedly fetching the same page whenever the user cancels getting track information. */
	volatile String lastFailedUrl;

	/**
	 * Background colour of the playback controls, set by setControlColors when it is given a value
	 * other than -1.
	 */
	private int controlsColor;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Stays -1 in the code shown; it is passed to LabelFormatter.getLabel for the fallback share
     * text when no track description is available.
     */
    int trackIndex = -1;

    /**
     * Hold the menu group and track position between asking for a permission and receiving its
     * result; -1 in both means nothing is pending, and every deny, cancel or completed request
     * puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private StreamType streamType = StreamType.STREAM;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it as "StatusText".
	 */
	private String statusText;
	/**
	 * Created once and then reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Both start at the same fixed value and are overwritten by applyThemeColor from onCreate and
	 * setControlColors.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/** Our audio playback service. */
	private AudioService audioService;
	/** Our audio cache service. */
	private AudioCacheService audioCacheService;
	/** Have we bound the AudioService? */
	private boolean serviceBound = false;
	/**
	 * Set when a bindService call has been made for the audio service, so onStart does not issue a
	 * second bind while one is outstanding; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * True only on a fresh start that did not come from a notification; whichever of
	 * onServiceConnected and setupTrackList first sees both a playlist and a service consumes it.
	 */
	private boolean autoPlayPending;
	/** Should we use the ringtone options for each item? */
	private boolean ringtoneEnabled = false;
	/** Should we use the notification options for each item? */
	private boolean notificationEnabled = false;
	/** Should we use the alarm options for each item? */
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled controls the Share entry in each row's context menu; showShareAction decides
	 * whether the options menu keeps Share as an action bar item or removes it.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/** Should we expand the playlist and keep it updated? */
	private boolean playlistExpandable;
	/**
	 * Set true when the framework asks for a non-configuration instance and false again in
	 * onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved with the instance
	 * state so a recreated screen keeps or drops the item the same way.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh indicator that was requested before the options menu existed, so
	 * onCreateOptionsMenu can show it once refreshMenuItem is set.
	 */
	private boolean progressPending;

	/** Our list of tracks. */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

    /** Our playlist. */
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    private ImageButton stopButton;

	/**
	 * At most one sync task is kept here; startCacheSync cancels the previous one before replacing
	 * it and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Toggled on each blink tick so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private MenuItem refreshMenuItem;
	/**
	 * Created with the activity, so posts run on the thread that constructed it, the main thread;
	 * showTrackInfo and onPrepareDialog use it to do dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track position from the "AutoPlayTrack" launch extra, or -1 when none; it takes priority
	 * over autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	private AudioCacheApi cacheApi;
	private boolean cacheServiceBound;

	/**
	 * When the playback service connects, its current playlist is reconciled with ours: a
	 * non-empty service playlist that is the same station list replaces our own instance, an empty
	 * or missing one is replaced by ours, and a different non-empty one is left alone so another
	 * screen's playback is not disturbed.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service object; audioService is null-checked
			// below before any use.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();

            // If the current track is paused, blink the elapsed time
            if (audioService != null && isPlaybackCurrent() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) blinker.start();
            }

            /*
            * If we still have a playlist, just pass the reference to the service.
            * Do this first so that we have a Playlist reference while everything catches up.
            */
			if (playlist != null && audioService != null) {
                // Get the playlist from the service, if it has one...
				Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                	// Taking the service's instance means the activity and the service share one
                	// object, so the current index and state the service updates are what this
                	// screen shows.
                	if (playlist.isSamePlaylist(servicePlaylist)) {
                		playlist = servicePlaylist;
                		audioService.playerType = 3;
                		audioService.setAutoPlay(false);
                		// Redraw the list to show any changes
                		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                		if (adapter != null) {
                			adapter.setPlaylist(servicePlaylist);
                		}
                	}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

                // If a track has been explicitly selected to auto play
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // A track of this same list that is paused is left for the user to resume;
                // playback of track 0 starts only when the service is stopped or paused on some
                // other station list.
                if (autoPlayPending) {
                    // If we are supposed to be auto-playing a track, unless this playlist is
                    // already playing or paused, as in setupTrackList
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
			}
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy
		// sets it to null.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * The shared cache index file is set first, the activity's own cache file is then merged into
	 * it and deleted, and only after that does a sync run against the merged entries.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio267051_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clearing the flag lets the next onStart start and bind the cache service again.
			cacheServiceBound = false;
			// The cache reference is dropped along with the service.
			cacheApi = null;
		}
	};

	/** Blinks the elapsed time while playback is paused. */
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Updates the seek bar every second or so while play back is in progress. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// With a seek bar, its progress follows the position as well as the time text;
				// without one, only the text is updated and the repost goes through the time view.
				if (seekBar != null) {
					// Get the relative position (in secs)
					int currentTime = audioService.getCurrentPosition();
					String timeText = "0:00";
					seekBar.setProgress(currentTime);
					if (currentTime != -1) {
						timeText = TimeFormatter.format(currentTime);
					}
					setTimeText(timeText);
					if (audioService.isPlaying()) {
						// Schedule another update in one second's time
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Get the relative position (in secs)
					int currentTime = audioService.getCurrentPosition();
					String timeText = "0:00";
					if (currentTime != -1) {
						timeText = TimeFormatter.format(currentTime);
					}
					setTimeText(timeText);
					if (audioService.isPlaying()) {
						// Schedule another update in one second's time
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/** Load the saved playlist. */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("uk.dralarix.sinach.Radio267051.PlaylistManager.action.LOAD", null, this, Radio267051_PlaylistManager.class);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", "Radio267051_playlist.json");
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Save the playlist. */
	private void savePlaylist() {
		Intent intent = new Intent("uk.dralarix.sinach.Radio267051.PlaylistManager.action.SAVE", null, this, Radio267051_PlaylistManager.class);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", "Radio267051_playlist.json");
		Radio267051_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * A color of -1 means the toolbar theme's color. If the theme attribute resolves to no
     * resource, activeColor keeps its previous value. The inactive color starts equal to activeColor
     * and is then read from the same theme, with activeColor passed along.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = this.activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemeAttributes(this, themeId));
            }
        } else this.activeColor = color;
        // The inactive colour starts as a copy of the active one and is then derived from the
        // toolbar theme; it is stored but not applied to any view in this method.
        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveControlColor(ThemeUtils.getThemeAttributes(this, themeId), this.activeColor);
        }

        // Each control is tinted only if the inflated layout contains it, so a layout without a
        // stop button, for example, is not an error.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
        	stopButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * The time view is looked up lazily and cached; when the layout has no such view the text is
	 * dropped.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so the title is remembered for saved state
	 * even when no title view exists.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	/** Notify the adapter that an item was clicked. */
	@Override
	public final void onTrackClick(int position) {
        // Positions below zero, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

		// Play the track
		playTrack(position);

		// Log event
		getEventName();
		getString(R.string.Radio267051_activity_title);
		Analytics.logEvent("Radio", "Play", "Radio267051");
	}

	/** Start playback of the track at the given position. */
	private void playTrack(int position) {
        // Let the playlist know which item is current
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Get the item corresponding to the list position
		AudioItem item = null;
		// The adapter is set by setupTrackList; before that, item stays null and the request is
		// dropped.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Fire an Intent to start/resume the playback Service
			Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			svc.putExtra("uk.dralarix.sinach.extra.TRACK_INDEX", position);
			startService(svc);
			// Forgetting the title view makes the next refreshPlaybackUi look it up again and
			// fetch the service's now-playing text, since that method only sets the title when the
			// view reference is null.
			trackTitleView = null;

			// If we're not yet bound to the service, ask for a bind
			if (!serviceBound) {
				bindRequested = true;
				bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// ...else refresh our user-interface elements
				refreshPlaybackUi();
			}
		}
	}

	/** Show either the Play or Pause button, to controls the currently playing/paused track. */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playback that belongs to another station list counts as not playing here, so this screen
		// shows Play rather than Pause. Exactly one of the two buttons is visible whenever both
		// exist.
		isPlaying = isPlaying && isPlaybackCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
            	playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Refresh the play/pause buttons and start progress indication for the currently-playing track, if we are playing. */
	private void refreshPlaybackUi() {
		// Only playback of this station list updates the controls; the title is refreshed only
		// when the title view reference has been cleared, and the progress updater is started one
		// second later when the service is playing.
		if (audioService != null && isPlaybackCurrent()) {
			if (audioService.isPrepared()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int timeInSeconds = audioService.getCurrentPosition();
				String timeText = "0:00";
				if (timeInSeconds != -1) {
					timeText = TimeFormatter.format(timeInSeconds);
				}
				setTimeText(timeText);

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Set elapsed time to zero
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/** Show progress (if the action is set and ready), otherwise remember to show it later. */
	private void showRefreshing() {
		// Before the menu is inflated, progressPending remembers the request and
		// onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/** Hide progress (if the action is set and ready). */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/** Stop blinking the elapsed time and make sure it is visible. */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Reset the seek bar and the elapsed time. */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Handle broadcasts from the audio playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore intents that refer to a different playlist
			if (!isPlaybackCurrent()) return;

			if ("uk.dralarix.sinach.broadcast.STATE_CHANGED".equals(action)) {
				// The player has changed state
				String playerState = intent.getStringExtra("uk.dralarix.sinach.extra.STATE");

				// The state extra must name an AudioService.State constant; an unknown name makes
				// valueOf throw IllegalArgumentException and a missing extra makes it throw
				// NullPointerException.
				switch (AudioService.State.valueOf(playerState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Show the Pause button
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					// The title is cleared unless it already shows the no-track text, so a stopped
					// player leaves either that message or an empty title.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						// Show the Play button
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;
				}
				// Every state change redraws the rows so their play, pause and stop indicators
				// follow the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.sinach.broadcast.POSITION_CHANGED".equals(action)) {
				// The playback position has changed
				if (seekBar != null) {
					// A missing position extra reads as 0, which shows as the start of the track.
					int newValue = intent.getIntExtra("uk.dralarix.sinach.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newValue);
					setTimeText(TimeFormatter.format(newValue));
				} else {
					int newValue = intent.getIntExtra("uk.dralarix.sinach.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(newValue));
				}
			} else if ("uk.dralarix.sinach.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("uk.dralarix.sinach.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track message. Otherwise, while the
				// service is stopped, incoming text is blanked unless the title already shows the
				// no-track message: with "Song A" on screen and "Song B" arriving, the title
				// becomes empty.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("uk.dralarix.sinach.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("uk.dralarix.sinach.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a broadcast without a message changes nothing.
				String errorMessage = intent.getStringExtra("uk.dralarix.sinach.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    /**
     * Receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the cache.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Receives the results of setting a ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither outcome changes anything on this screen.
            if ("uk.dralarix.sinach.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone has been set
            } else if ("uk.dralarix.sinach.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    /**
     * Handle the results of loading, expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If needed, update the playlist in the service
                boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	// Repeat starts OFF for a newly read list, while shuffle comes from the saved
            	// preference through resolvePlaylistMode.
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode playlistMode = resolvePlaylistMode();

                Playlist readPlaylist = Radio267051_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    // Re-assign the playlist as it might be a completely new instance
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
    				setupTrackList();

    				// Save the playlist again
    				savePlaylist();

                    // Update service if necessary
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

					refreshPlaybackUi();
					// If this list's track is paused, the elapsed time blinks just as it does
					// after a fresh service connection.
					if (audioService != null && isPlaybackCurrent() && audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) blinker.start();
					}
				}
            } else if ("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If needed, update the playlist in the service
                boolean updatePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

            	// The expand path does not save here, because expandPlaylist asked the manager to
            	// save after expanding.
            	Playlist.ShuffleMode playlistMode = resolvePlaylistMode();

                Playlist readPlaylist = Radio267051_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    // Re-assign the playlist as it might be a completely new instance
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);
    				setupTrackList();

                    // Update service if necessary
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

				// The refresh indicator is hidden even when no playlist could be read, so a failed
				// expansion does not leave it spinning.
				hideRefreshing();
            } else if ("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored; a status that is not a PlaylistStatus
                // constant makes valueOf throw. Only a failed expansion needs the indicator
                // hidden.
                String playlistStatus = intent.getStringExtra("uk.dralarix.sinach.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
							hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
			}
        }
    }

	/** Hand a newly read playlist to the service, preserving the current track where possible. */
	private void syncServicePlaylist(Playlist readPlaylist) {
		if (audioService != null && readPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.invalidate();
				if (!servicePlaylist.isSameInstance(playlist)) {
					// A service playing some other station list is left untouched, so the new list
					// is not pushed to it.
					if (!servicePlaylist.isSamePlaylist(readPlaylist)) {
						return;
					}
					// Find a track index to use for the response handling
					int currentIndex = servicePlaylist.getCurrentIndex();
					// If there is no index, or it doesn't reference the current track, scan for a track with the currently playing URI
					if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = readPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = readPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// If the playlist still has that track then preserve it
					if (readPlaylist.isValidIndex(currentIndex)) {
						readPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes the service's playback state whenever the service already had
				// a list and the method did not return early.
				readPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(readPlaylist);
			audioService.playerType = 3;
		}
	}

	/** Expand the playlist from assets. */
	private void expandPlaylist() {
		Intent intent = new Intent("uk.dralarix.sinach.Radio267051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio267051_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio267051" + "/" + "radio_playlist_21";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = resolvePlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = getClass().getName();
		Playlist audioPlaylist = expander.build();

		Radio267051_PlaylistManager.setCurrentPlaylist(audioPlaylist);

		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILES_RES_ID", R.array.Radio267051_track_files);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio267051_track_titles);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio267051_track_descriptions);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio267051_track_types);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", "Radio267051_playlist.json");
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The indicator is requested after the service has been started; if the menu is not
		// inflated yet, the request is remembered until it is.
		showRefreshing();
	}

    /** Attempt to restore our last playlist view position. */
	private void restoreListPosition() {
        // A missing "listIndex" entry scrolls to the first row.
        SharedPreferences uiState = getPreferences(MODE_PRIVATE);
        if (uiState != null) {
            // Index of first visible item
            int index = uiState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /** Setup the track list for the current playlist. */
    private void setupTrackList() {
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
        	// The activity passes itself as the context and as both the click and context
        	// listeners.
        	trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio267051));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore scroll position
        restoreListPosition();

        if (audioCacheService != null) {
            startCacheSync();
        }

        if (playlist != null && audioService != null) {
            // If a track has been explicitly selected to auto play
            if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playback if we're not doing so already
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // If we are supposed to be auto-playing a track...
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playback if we're not doing so already
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, autoPlayPending is already false and the early return
                // skips the line that clears it.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Clears the lookup state at once and then builds the dialog text on the handler's thread. A
     * non-empty station result adds the current song on its own line and a status block; a null
     * result, or the object from ShoutcastResult.empty() compared by reference, gives only the
     * item's title. For a station titled "Jazz" playing "Tune", the title becomes "Jazz", two line
     * separators, then "Tune".
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(FETCHING_INFO_DIALOG);
                    if (result != null && result != ShoutcastResult.empty()) {
                        String NEWLINE = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + NEWLINE + NEWLINE + result.getSongTitle() : item.title);
                        // The status reads online for any server status other than zero, followed
                        // by listener counts, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = getString(result.serverStatus != 0 ?
                        		R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                NEWLINE +
                                getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners) +
                                NEWLINE +
                                getString(R.string.metadata_peak_listeners,
                                result.peakListeners) +
                                NEWLINE +
                                getString(R.string.metadata_max_listeners,
                                result.maxListeners) +
                                NEWLINE +
                                getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // blocks for every track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog starts at the top for a new item; only a recreated dialog
                    // restores a saved scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE as written by setPlaylistMode and setRepeatMode.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("uk.dralarix.sinach.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Get the desired playlist mode, based upon the preferred mode, the current saved state mode or the currently playing mode.
	 *
	 * @return The playlist mode to use.
	 */
	private Playlist.ShuffleMode resolvePlaylistMode() {
		// The preferred mode is the one setPlaylistMode saved.
		SharedPreferences prefs = getPrefs();
		// The default name makes a fresh install use SEQUENTIAL, and a stored name that is not a
		// ShuffleMode constant makes valueOf throw. As valueOf cannot return null, the fallbacks
		// below run only when the preferences object itself is null.
		Playlist.ShuffleMode playlistMode = (prefs != null)
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Display an OK / Cancel dialog box.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by the which argument;
        // back or an outside touch goes to the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, returned for an empty list or when no row fits completely on screen, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences uiState = getPreferences(MODE_PRIVATE);
            if (uiState != null) {
                SharedPreferences.Editor editor = uiState.edit();
                if (editor != null) {
                    // Store the first Visible List Item
                    editor.putInt("listIndex", index);
                    // Besides the scroll position, the playback state name and current track index
                    // are stored when a playlist exists; commit writes them synchronously before
                    // onPause returns.
                    if (playlist != null) {
                        // Store the playback state
                        editor.putString("playerState", playlist.state.name());
                        // Store the current item number
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

    /**
     * True when the service holds a list that isSamePlaylist with ours; most UI updates and
     * broadcasts are gated on this.
     */
    private boolean isPlaybackCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the share text for an item: the title, then any artist, album and year in parentheses
     * separated by commas, then the uri after a space when it is shareable. A title "Jazz" with
     * artist "A" and year "1999" gives "Jazz (A, 1999)". Without a title the uri alone is used,
     * and the result is wrapped in the listening_to string even when the description is empty.
     */
    private String formatNowPlaying(AudioItem nowPlaying) {
        String trackDescription = "";
        if (nowPlaying != null &&
                nowPlaying.title != null && nowPlaying.title.length() > 0) {
            // Artist / album / year
            String artist = nowPlaying.artist;
            String album = nowPlaying.album;
            String year = nowPlaying.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // Parenthesis
            if (haveArtist || haveAlbum || haveYear) {
                trackDescription += nowPlaying.title;
                trackDescription += " (";
                if (haveArtist) {
                    trackDescription += artist;
                    if (haveAlbum) {
                        trackDescription += ", " + album;
                    }
                    if (haveYear) {
                        trackDescription += ", " + year;
                    }
                } else if (haveAlbum) {
                    trackDescription += album;
                    if (haveYear) {
                        trackDescription += ", " + year;
                    }
                } else if (haveYear) {
                    trackDescription += year;
                }
                trackDescription += ")";
            } else {
                trackDescription = nowPlaying.title;
            }
            if (nowPlaying.isUriShareable()) {
                if (trackDescription.length() > 0) trackDescription += " ";
                trackDescription += nowPlaying.uri;
            }
        } else {
            // Show the URL if we don't have a name
            if (nowPlaying != null) {
                String url = nowPlaying.uri;
                if (url != null && url.length() > 0) {
                    trackDescription = nowPlaying.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

	/**
	 * From API level 23 the write-settings grant is checked at run time; earlier versions report
	 * it as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Sets the track at the index as a ringtone, notification or alarm sound through
	 * SetRingtoneService, after checking for mounted external storage, a playlist and a valid
	 * item. Live streams are refused, and so are ringtones on devices without a phone radio; each
	 * refusal is a long toast.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
                // If we got an item
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Don't set a live stream as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Reject if we're trying to set a ringtone on a device that isn't a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Fire-off the intent to set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.sinach.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.sinach.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.sinach.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/** Set the chosen playlist mode and notify the user. */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = playlistMode;
        }

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// Commit the edits!
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Set the chosen repeat mode and notify the user. */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// Commit the edits!
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Make a toast with a re-usable object
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Work out whether this device can use a ringtone (it is a phone, or we can't tell). */
	private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so the ringtone option is hidden only
        // when the device reports no phone type.
        return tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only a fully mounted state counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
	 * Request permissions, if necessary or possible.
	 * Once the permission has been granted, we can use the request code to set the ringtone.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		// Check to see if we have permission first
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not already granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanatory UI
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode still holds requestCode here, because the
									// dialog's listeners are the only code that resets it in
									// between.
									ActivityCompat.requestPermissions(Radio267051.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case RINGTONE_MENU_GROUP:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_MENU_GROUP:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_MENU_GROUP:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Return a string to describe the ringtone type. */
	private String getSoundTypeName(int type) {
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * A background of -1 leaves the controls' colour as it is; the foreground goes to
	 * applyThemeColor, where -1 means the toolbar theme's colour.
	 */
	@Override
	protected final void setControlColors(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityName() {
		return "Radio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Radio267051_activity_title);
	}

	/**
	 * The literal argument is passed to the shared checker unchanged.
	 */
	@Override
	protected final boolean checkConfiguration() {
		return configChecker.check(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		// View each activity uses for its primary content
		setContentView(R.layout.audio_main);
	}

	/**
	 * The base class loads its ads first, then an ad is placed in this layout's content ad area.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getEventName() {
		return ("Radio").toLowerCase()
                + "_event";
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Radio267051_activity_title);

        // Inflate the playback controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get the Play button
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Configure our list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        // Use a linear layout manager
		layoutManager  = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
        boolean infoDialogPreviouslyPending = false;
        // Check if we have previously saved state,
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // Check whether we were getting track info
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted; it makes the playlist load
            // below use a maximum age of zero.
            if (pendingItem != null) {
                infoDialogPreviouslyPending = true;
            }
            // Set Track Info values
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The restored title is pushed to the view at once so it shows before the service
			// reports anything.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
	            setTrackTitle(statusText);
			}
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent and check for a track to auto play
        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // "AutoPlayTrack" defaults to -1, meaning no explicit track, and "fromNotification"
            // defaults to false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Whether to auto-play a track when we start up
        autoPlayPending = savedInstanceState == null && !startedFromNotification;

        // Ensure we have a playlist to display while we update it
        if (!Radio267051_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio267051_track_types,
                    R.array.Radio267051_track_files);
        	if (playlistExpandable) {
                needRefreshAction = true;
				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
				long maxAge = 24L * 60 * 60 * 1000;
				if (showingTrackInfo || infoDialogPreviouslyPending) {
					maxAge = 0;
				}
        		loadPlaylist(maxAge);
        	} else {
                // Create the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio267051" + "/" + "radio_playlist_21";
				expander = expander.fromResources(this,
                		R.array.Radio267051_track_files,
                		R.array.Radio267051_track_titles,
                		R.array.Radio267051_track_descriptions,
                		R.array.Radio267051_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = resolvePlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = getClass().getName();
        		playlist = expander.build();
        		setupTrackList();
        	}
        } else {
            // If this is the first start...
            if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio267051_track_types,
                        R.array.Radio267051_track_files);
                // We need a new refresh progress indicator
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the indicator is requested now and shown once the menu
            // is inflated.
            if (Radio267051_PlaylistManager.isExpanding(this)) {
                // If we're expanding...then show a progress indicator!
                showRefreshing();
            }
        }
        // Allow volume changes to affect our streamed audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads if required.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the color now, before filling adapter(s)
        applyThemeColor(-1);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        // If we're showing the Share action...
        if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	            if (share != null) {
	            	// ...as an action
	            	share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	// Set the icon for the action
	            	share.setIcon(R.drawable.ic_share_black_24dp);
	            }
			}
        } else {
			menu.removeItem(R.id.share);
        }
        // If we're adding a refresh action...
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// The base class finishes the menu through its createOptionsMenu using the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
			handled = true;
			break;

		case R.id.share:
			// Share the name of the current track (if known)
            String shareBody = "";
            // A prepared service supplies the share text, skipping the no-track message, with a
            // shareable uri appended after a space. Otherwise the playlist's current item is
            // formatted, and when both give nothing, a label from trackIndex fills in.
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareBody = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUriShareable()) {
                    if (shareBody.length() > 0) shareBody += " ";
                    shareBody += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareBody = formatNowPlaying(playlist.getCurrentItem());
			}
            if (shareBody.length() == 0) {
                shareBody = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));
            }

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(intent);
			handled = true;
			break;

		// The scroll position is saved before expanding, so setupTrackList can restore it when
		// PLAYLIST_EXPANDED arrives.
		case R.id.refresh:
			// Save the current scroll position
			saveListPosition();
			// Reload the items!
			expandPlaylist();

			// Log an event
			getEventName();
			getString(R.string.Radio267051_activity_title);
			Analytics.logEvent("Radio", "Refresh", "Radio267051");
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_all:
			// Repeat items count as handled only when a playlist exists; without one they fall
			// through to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		default:
			break;
		}
        // Implement the default handling for this item
        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
        	case RINGTONE_MENU_GROUP:
        		// Setting a sound needs the write-settings grant first and then storage access:
        		// with the grant, the storage request runs now; without it, the settings screen is
        		// offered and onActivityResult continues with the storage request.
        		if (ringtoneEnabled) {
        			if (canWriteSettings()) {
        				// We have permission on system level, but might still need file system access
        				requestStoragePermission(RINGTONE_MENU_GROUP, index);
        			} else {
        				// Request permission to write the ringtone to the system settings
        				requestWriteSettingsPermission(RINGTONE_MENU_GROUP, index);
        			}
	        	}
	            break;

        	case NOTIFICATION_MENU_GROUP:
        		if (notificationEnabled) {
        			if (canWriteSettings()) {
        				requestStoragePermission(NOTIFICATION_MENU_GROUP, index);
        			} else {
        				requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, index);
        			}
	        	}
	            break;

        	case ALARM_MENU_GROUP:
        		if (alarmEnabled) {
        			if (canWriteSettings()) {
        				requestStoragePermission(ALARM_MENU_GROUP, index);
        			} else {
        				requestWriteSettingsPermission(ALARM_MENU_GROUP, index);
        			}
	        	}
	            break;

            // Recording the item and showing the fetching dialog is enough, because
            // onPrepareDialog starts the lookup for the pending item.
            case CONTEXT_MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Show the track info for this item
                        pendingItem = audioItem;
                        showDialog(FETCHING_INFO_DIALOG);
                    }
                }
                break;

        	case SHARE_MENU_GROUP:
        		if (shareEnabled) {
	                Intent intent = null;
	                if (playlist != null) {
	                    AudioItem audioItem = playlist.getItem(index);
	                    if (audioItem != null) {
	                        String shareBody = formatNowPlaying(audioItem);
	                        if (shareBody.length() == 0) {
		                        shareBody = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));
	                        }

	                		intent = new Intent(Intent.ACTION_SEND);
	                		intent.setType("text/plain");
	                		intent.putExtra(Intent.EXTRA_TEXT, shareBody);
	                    } else {
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                } else {
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }

	                // If we have a share intent, launch the app offering sharing
	                if (intent != null) {
	            		startActivity(intent);
	        		}
        		}
                break;

            // Downloads a non-stream item and has the cache service fire a PendingIntent when the
            // file is ready, which asks AudioService to play this index with player type 3. The
            // playlist id, the manager's action prefix, the title and a second PendingIntent that
            // reloads the saved playlist travel with it, so the service can rebuild the list if it
            // has been restarted.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Get an intent ID so we can call this operation once the file has been downloaded
                        int requestCode = IdGenerator.next();
                        Playlist audioFilePlaylist = playlist;
                        String title = audioItem.title;
                        // Create an action to call back to our AudioService
                        Intent playIntent = new Intent("uk.dralarix.sinach.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("uk.dralarix.sinach.extra.TRACK_INDEX", index);
                        playIntent.putExtra("uk.dralarix.sinach.extra.PLAYER_TYPE", 3);
                        if (audioFilePlaylist != null) {
                            playIntent.putExtra("uk.dralarix.sinach.extra.PLAYLIST_ID", audioFilePlaylist.id);
                        }
                        playIntent.putExtra("uk.dralarix.sinach.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio267051_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("uk.dralarix.sinach.extra.TITLE", title);
                        }

                        // Lets the service reload the playlist when it is restarted
                        Intent playlistReloadIntent = Radio267051_PlaylistManager.createLoadIntent(this, "Radio267051_playlist.json");
                        playIntent.putExtra("uk.dralarix.sinach.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistReloadIntent, 0));

                        PendingIntent intentToCall = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intentToCall != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with autoplay and the same callback.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, intentToCall);
                            } else {
                                // If the service is not running then start it
                                Intent i = new Intent("uk.dralarix.sinach.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("uk.dralarix.sinach.extra.FROM_URI", audioItem.uri);
                                i.putExtra("uk.dralarix.sinach.extra.AUTOPLAY", true);
                                i.putExtra("uk.dralarix.sinach.extra.AUTOPLAY_INTENT", intentToCall);
                                startService(i);
                            }

                            // Log event
                            getEventName();
                            getString(R.string.Radio267051_activity_title);
                            Analytics.logEvent("Radio", "Play", "Radio267051");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                // Don't do this for a stream item
                if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested through an
                        // intent with autoplay off.
                        if (audioCacheService == null) {
                            Intent i = new Intent("uk.dralarix.sinach.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("uk.dralarix.sinach.extra.FROM_URI", audioItem.uri);
                            i.putExtra("uk.dralarix.sinach.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                        	audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                	AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                playTrack(index);

                // Log event
                getEventName();
                getString(R.string.Radio267051_activity_title);
                Analytics.logEvent("Radio", "Play", "Radio267051");
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the current item of this station list, so a stale
                // menu for another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_RESET_POSITION:
                // For the current item the service seeks to zero; in both cases the cache entry's
                // size is set to zero when the cache service is bound, and the rows are redrawn
                // only if something changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // If this is the current item of the current playlist
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getItemUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getItemUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service a DELETE intent starts it for this uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteDownload(audioItem.uri);
                        } else {
                            // If the service is not running then start it
                            Intent i = new Intent("uk.dralarix.sinach.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("uk.dralarix.sinach.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }

		return super.onContextItemSelected(item);
	}

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Add the correct header for the item
                menu.setHeaderTitle(item.title);

                // Allow the user to view the track info
                menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If the device is the sort with no phone, the ringtone should not be offered
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }

            // Show the menu item for setting this as the notification sound
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // Show the menu item for setting this as the alarm
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
            	menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }

            // Add the playback and download items that apply to the station
            if (item != null) {
                // isPlaybackCurrent has already confirmed audioService is non-null, so the calls
                // on it here are reached only with a service.
                boolean current = isPlaybackCurrent() && playlist.isCurrentIndex(position) && !audioService.isStopped();
                if (!current) {
                    menu.add(CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                } else if (audioService.isPaused()) {
                    menu.add(CONTEXT_MENU_RESUME, position, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (current) {
                    menu.add(CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                }
                // Without a bound cache service, an empty cache item stands in, which is neither
                // pinned nor downloading, so the download entries are still offered.
                CacheItem download = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                boolean downloading = (download.state == CacheItem.State.QUEUED) || (download.state == CacheItem.State.DOWNLOADING);
                if (item.isDownloadable() && !item.type.isLiveStream() && !download.pinned && !downloading) {
                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_save_offline);
                }
                if (downloading && audioCacheService != null) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Reset is offered for the current track or a downloaded file, as both have a
                // position to rewind.
                if (current || (audioCacheService != null && audioCacheService.isDownloaded(item.uri))) {
                    menu.add(CONTEXT_MENU_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
                }
                if (download.pinned) {
                    menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Ringtone access results
            case RINGTONE_MENU_GROUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - continue with setting the ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            // Notification access results
            case NOTIFICATION_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            // Alarm access results
            case ALARM_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Ask the user to allow us to write the system settings.
	 * Once the permission has been granted, we can use the request code to set the ringtone.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:uk.dralarix.sinach"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			// Check if we got permission or not
			if (canWriteSettings()) {
		        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// Permission granted - continue with setting the ringtone
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
		        }
			} else {
		        pendingRequestCode = -1;
		        pendingTrackIndex = -1;
			}
		}
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

        switch (id) {
        case TRACK_INFO_DIALOG:
            // Allow the user to view the track info
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            break;

        case FETCHING_INFO_DIALOG:
            // Show an indeterminate progress dialog while we get the track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (infoTask != null) {
                        // Request cancel of any running task
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(FETCHING_INFO_DIALOG);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
        	break;
        }
        return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Only show if we're supposed to
            if (showingTrackInfo && trackInfoView != null) {
                // Manage the TITLE
                TextView titleTextView = ((TextView) trackInfoView.findViewById(R.id.title_text));
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Manage the ARTIST block
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the entire block for this value
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Manage the ALBUM block
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = ((TextView) trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Manage the YEAR block
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = ((TextView) trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Manage the SHOUTCAST block
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Manage the DESCRIPTION block
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = ((TextView) trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Try to scroll to the previous position
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == FETCHING_INFO_DIALOG) {
        	// The lookup itself starts here, so every showing of FETCHING_INFO_DIALOG with a pending
        	// item begins one.
        	final AudioItem itemToProcess = pendingItem;
        	if (itemToProcess != null) {
                // A live stream is looked up on line unless its uri is the last one that failed; a
                // failure records the uri and shows the item with an empty station result. A
                // repeated failed uri shows the item at once with no lookup.
                if (itemToProcess.type.isLiveStream()) {
                	// Only look on-line if this address hasn't already failed
                    if (isDifferentFromLast(itemToProcess.uri)) {
                        pendingItem = itemToProcess;
                        PlaylistResolver.PlaylistListener infoListener = new PlaylistResolver.PlaylistListener() {
                            @Override
                            public void onPlaylistLoaded(ShoutcastResult result) {
                                showTrackInfo(itemToProcess, result);
                            }

                            @Override
                            public void onLoadFailed(String url, int errorType) {
                                // Don't look this address up again
                                lastFailedUrl = itemToProcess.uri;
                                showTrackInfo(itemToProcess, ShoutcastResult.empty());
                            }
                        };
                        UrlInfoTask urlInfoTask = new UrlInfoTask(infoListener);
                        infoTask = urlInfoTask;
                        urlInfoTask.execute(itemToProcess.uri);
                        return;
                    }
                    // Show the info without looking on-line
                    showTrackInfo(itemToProcess, ShoutcastResult.empty());
                    return;
                }
                pendingItem = itemToProcess;
                // For files the track info is fetched, but the listener passes an empty station
                // result to showTrackInfo, so the dialog shows the item's own title and
                // description.
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(itemToProcess, ShoutcastResult.empty());
                    }
                };
                // Asset items are opened from the playlist folder when it is set, giving
                // "folder/name"; an IOException clears the lookup and shows the item without extra
                // info.
                if (itemToProcess.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    infoTask = assetInfoTask;
					try {
						String filename = itemToProcess.uri;
						String directoryName = (playlist != null) ? playlist.folder : null;
						if (directoryName != null && !"".equals(directoryName)) {
							filename = directoryName + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						assetInfoTask.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();

						infoTask = null;
						pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                	showTrackInfo(itemToProcess, ShoutcastResult.empty());
                                }
                            });
                        }
					}
					return;
                }
                AudioInfoTask audioInfoTask = new AudioInfoTask(infoListener);
                infoTask = audioInfoTask;
                audioInfoTask.execute(itemToProcess.uri);
        	} else {
                // Nothing to get the info for...then close the progress dialog
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(FETCHING_INFO_DIALOG);
                        }
                    });
                }
        	}
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
        super.onPause();
        // Save the current scroll position
        saveListPosition();
        retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onStart() {
        super.onStart();

        // Get the current stream type
        streamType = PodcastPreferences.getStreamType(this);

        // Do we need to rebind to the service?
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Bind to the audio playback Service
            Intent svc = new Intent("uk.dralarix.sinach.audio.action.START", null, this, AudioService.class);
            // Specify the player that we need to create
            svc.putExtra("uk.dralarix.sinach.extra.PLAYER_TYPE", 3);
            bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Started as well as bound, so that a download outlives the screen
            startService(new Intent("uk.dralarix.sinach.AudioCache.action.START", null, this, AudioCacheService.class));
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Bring the rows in line with the cache when its index is loaded or a file changes
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.sinach.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.sinach.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.sinach.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        // Register all Service Receivers
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.sinach.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.sinach.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.sinach.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.sinach.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.sinach.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.sinach.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.sinach.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.sinach.Radio267051.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Set the play button icon according to the state (if we're the current playlist)
		refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Only save if there isn't a background thread busy saving or expanding it
            if (!Radio267051_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the Service
        if (serviceBound) {
            // audioService itself keeps its reference after unbinding; only the flags are reset,
            // which lets onStart bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forget these values
        trackTitleView = null;
        seekBar = null;

        // Dismiss the refresh progress indicator
        hideRefreshing();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			// Save that this is still pending
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember the current scroll position if the track info is showing
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
			AdManager.onRestart();

            PlaylistStatus currentState = Radio267051_PlaylistManager.readStatus(this);
            if (currentState == PlaylistStatus.EXPANDED) {
                // Refresh the playlist
                expandPlaylist();
            } else if (currentState == PlaylistStatus.SAVED) {
                // Load the playlist
				long maxAge = 24L * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
        if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// User requests a play operation, ensure everything has been initialised
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Fire an Intent to start playback
					Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					svc.putExtra("uk.dralarix.sinach.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					svc.putExtra("uk.dralarix.sinach.extra.PLAYER_TYPE", 3);
					startService(svc);

					// Log event
					getEventName();
					getString(R.string.Radio267051_activity_title);
					Analytics.logEvent("Radio", "Play", "Radio267051");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Fire an Intent to pause playback
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Fire an Intent to stop playback
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaybackCurrent()) {
					// Fire an Intent to play the previous track
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					// Move the playlist to the previous item
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaybackCurrent()) {
					// Fire an Intent to play the next track
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Move the playlist to the next item
					playlist.next(Playlist.SkipReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Set the Shuffle Mode
				if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Set the Repeat Mode: the next one after the mode in force
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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

    /** Returns true if this is different from any address that has failed to return info. */
    private boolean isDifferentFromLast(String url) {
        // A null url counts as not different, so no lookup is attempted for it.
        return (url != null && !url.equals(lastFailedUrl));
    }

    /** Brings the cache states of the playlist items up to date with the files and the playback state. */
    final class CacheSyncTask extends AsyncTask {

        Radio267051 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatesMade = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkUtils.isStorageAvailable();
                boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current list an empty item stands in, so isSameTrack is false
                    // for every row and no row is treated as playing.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // If the item has been pinned...
                                if (cacheItem.pinned) {
                                    // Check to see whether the file is still there
                                    boolean onDevice = storageAvailable && activity.audioCacheService != null;
                                    if (onDevice) {
                                        String localFile = cacheItem.localFile;
                                        if (localFile != null && localFile.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(localFile));
                                            onDevice = file.exists();
                                        } else {
                                            onDevice = false;
                                        }
                                    }

                                    // Remove the pinned flag if necessary
                                    if (!onDevice) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updatesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Check to see whether the file is still there
                                    boolean onDevice = storageAvailable && activity.audioCacheService != null;
                                    if (onDevice) {
                                        String localFile = cacheItem.localFile;
                                        if (localFile != null && localFile.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(localFile));
                                            onDevice = file.exists();
                                        } else {
                                            onDevice = false;
                                        }
                                    }

                                    if (onDevice) {
                                        // Add the pinned flag
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }

                                    updatesMade = true;
                                }
                                // If the item is queued
                                CacheItem.State state = cacheItem.state;
                                // Queued entries start downloading only while auto download is on,
                                // and never for streams.
                                if (autoDownloadAllowed && state == CacheItem.State.QUEUED) {
                                    // Download it if it can be downloaded
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {
                                    // If the item is no longer playing, mark it as stopped
                                    if (!currentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
                                        updatesMade = true;
                                    }
                                }
                            }

                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and left as it is when stopped.
                            if (currentPlaylist && isCurrentItem) {
                                // Update the state to match the current buffering/playback state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.State.PLAYING);
                                    }
                                    updatesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.State.PAUSED);
                                    updatesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is not running...
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // If the item has been pinned...
                                if (cacheItem.pinned) {
                                    // Check to see whether the file is still there
                                    boolean onDevice = storageAvailable && activity.audioCacheService != null;
                                    if (onDevice) {
                                        String localFile = cacheItem.localFile;
                                        if (localFile != null && localFile.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(localFile));
                                            onDevice = file.exists();
                                        } else {
                                            onDevice = false;
                                        }
                                    }

                                    // Remove the pinned flag if necessary
                                    if (!onDevice) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updatesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    // Check to see whether the file is still there
                                    boolean onDevice = storageAvailable && activity.audioCacheService != null;
                                    if (onDevice) {
                                        String localFile = cacheItem.localFile;
                                        if (localFile != null && localFile.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(localFile));
                                            onDevice = file.exists();
                                        } else {
                                            onDevice = false;
                                        }
                                    }

                                    if (onDevice) {
                                        // Add the pinned flag
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }

                                    updatesMade = true;
                                }
                            }
                        }
                    }
                }
            }
            return updatesMade;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so the cast holds; a cancelled task or one
            // with no updates leaves the rows alone.
            Boolean updatesMade = (Boolean) result;
            if (!isCancelled() && updatesMade.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}

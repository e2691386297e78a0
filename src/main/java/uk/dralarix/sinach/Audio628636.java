/*
 * Lists the tracks of one playlist and drives their playback through a bound AudioService, while a
 * bound AudioCacheService keeps per-track download state. onCreate either builds the playlist at
 * once from resource arrays or asks Audio628636_PlaylistManager to load or expand it. That manager
 * answers with local broadcasts, which PlaylistManagerReceiver turns into a new list, a synced
 * service playlist and a refreshed RecyclerView. onStart binds both services and registers four
 * local receivers, and onStop undoes each of these and may save the playlist. Player broadcasts
 * drive the seek bar, time labels and play/pause buttons, CacheSyncTask reconciles row cache
 * states off the UI thread, and shuffle and repeat modes are kept in shared preferences and copied
 * into both the local and the service playlist.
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
 * An activity to display a list of audio tracks and allow the user to listen to
 * them.
 * <p/>
 * Playback is handled by a background service that this activity binds to.
 * The playlist is loaded, expanded and saved by a playlist manager service.
 */
public class Audio628636 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
	private static boolean defaultFlag = true;
	/**
	 * Static, so one checker serves every instance of this activity; checkConfiguration hands it
	 * the activity together with the argument "none".
	 */
	private static AndromoActivity.ConfigChecker configChecker = new AndromoActivity.ConfigChecker();

	/**
	 * Found again by findViewById on every updateControls call and set to null in onStop, so a
	 * view from an earlier layout is not kept. The receiver paths that read it without a lookup
	 * must allow null.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// UI
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors first
	 * copies activeColor here, then replaces it with the theme's inactive control colour when the
	 * toolbar theme attribute resolves.
	 */
	private int inactiveColor = -536870913;
	/**
	 * Set by setControlColors only when it is given a value other than -1, which leaves the
	 * control bar background unchanged.
	 */
	private int controlsBackgroundColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Filled lazily by setTrackTitleText. playTrack and onStop set it to null, and updateControls
	 * treats a null here as a reason to take the title text from the service again.
	 */
	private TextView trackTitleView;
	/**
	 * Vertical scroll of the info dialog's description. onSaveInstanceState reads it from the live
	 * ScrollView, onCreate restores it and onPrepareDialog scrolls back to it; showTrackInfo
	 * resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * A stream URL kept in the saved-state bundle under its own key. When a live stream's URI
	 * equals it, onPrepareDialog skips the URL lookup and shows the track info without Shoutcast
	 * data; a null here never matches a non-null URI.
	 */
	volatile String lastFailedUrl;
	/**
	 * The last text passed to setTrackTitleText, kept even when the title view is missing so it
	 * can be saved and restored. Several paths compare it with R.string.no_track before
	 * overwriting the title.
	 */
	private String statusText;
	/**
	 * The item whose info is being fetched. It is set before FETCHING_INFO_DIALOG is shown, saved
	 * as a parcelable so a fetch restarts after recreation, and cleared when the fetch ends, fails
	 * or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Set from the binder on connection and cleared only in onDestroy, so it can still hold the
	 * service after onStop has unbound; every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * The info task now running for pendingItem. Cancelling the progress dialog and onDestroy both
	 * cancel it with interruption and drop it.
	 */
	InfoTask pendingTask;
	/**
	 * These six strings feed the track info dialog: onPrepareDialog shows a titled section only
	 * for a non-empty value, and the title falls back to R.string.track_has_no_title. All six go
	 * into the saved-state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Inflated on each creation of TRACK_INFO_DIALOG in onCreateDialog and reused by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Passed to LabelFormatter.getLabel to build the share text when describing an item gives an
	 * empty string.
	 */
	int selectedIndex = -1;
	/**
	 * True while the track info dialog is up; its OK button and cancel clear it. When it comes
	 * back true from the bundle, it can make onCreate ask for the saved playlist with a maximum
	 * age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * serviceBound is set in onServiceConnected. bindPending is set before each bindService call,
	 * so onStart does not bind a second time while a connection is still on its way. onStop resets
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Flipped by blinkTask on each tick; stopBlinking forces the view visible but leaves this flag
	 * as it is.
	 */
	private boolean timeVisible = false;
	/**
	 * The refresh action item, or null before the options menu exists and whenever refreshNeeded
	 * has removed it from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-indicator request made while there was no menu item. onCreateOptionsMenu
	 * replays it, and it is carried through the saved-state bundle.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it when the playlist is
	 * expandable, that is, when the list is loaded or expanded through the playlist manager.
	 */
	private boolean refreshNeeded;

	// Dialogs
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 * removeDialog with one of them drops the built dialog, so the next showDialog creates it
	 * anew.
	 */
	static final int FETCHING_INFO_DIALOG = 3;

	// Callbacks
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The binder carries a reference to the service whose get() result may be null, which
			// is why each following step checks audioService.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			updateControls();
			// A paused service on this list starts the current-time blink at once, the same step
			// the Paused broadcast takes in AudioServiceReceiver.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinkTask != null) {
						blinkTask.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases. A service with no tracks takes this list. A service holding the
				// same playlist gives its own instance to this screen, so both share one current
				// index and state. A service on some other playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is
				// played once and set back to -1, so a later reconnection does not start it again;
				// autoPlayPending instead starts track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService and bindPending keep their values.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;

			// The cache file is named before the per-activity file is merged into it, and only
			// then does the row sync run against the service's entries.
			audioCacheService.setFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio628636_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheApi = null;
		}
	};
	/**
	 * All four receivers are registered on localBroadcastManager in onStart, so only broadcasts
	 * sent inside this app's process reach them.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Blinks the current time while playback is paused
	private BlinkTask blinkTask = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips visibility, so the current time blinks; stopBlinking stops the
				// task and leaves the time visible.
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Polls the player once a second while it plays. Each run moves the seek bar and time label,
	 * then posts itself again only if the service still reports playing, so a pause or stop ends
	 * the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service could not give one, and the label then
					// shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Called to request start of progress indicator
	 */
	private void startRefreshIndicator() {
		boolean progress = true;
		// With the refresh item present, the call on it is made now and no request is kept.
		// Without it, progressPending stays true so onCreateOptionsMenu can repeat this once the
		// item is found.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progress = false;
		}
		progressPending = progress;
	}

	/**
	 * Called to hide progress indicator
	 */
	private void stopRefreshIndicator() {
		// The pending flag is cleared even when there is no menu item, so a later
		// onCreateOptionsMenu does not start an indicator that was already stopped.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Brings the control bar in line with the service. When the service plays this list, the seek
	 * bar is enabled with the track duration as its maximum, and the times and title come from the
	 * service. Otherwise the bar, times and buttons are reset and the title reads
	 * R.string.no_track.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current one only when no title view is cached
					// yet, no status has been shown, or the status is the no-track text. An error
					// message set by a broadcast therefore stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					// Example: a position of 65000 sets the bar to 65000 out of the duration
					// maximum, and the label shows what TimeFormatter.format gives for 65000; -1
					// resets both to zero.
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second polling in progressRunnable only while the service
					// is playing; a paused player leaves the bar at the position just set.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on each call. Progress changes made by code carry
				// fromUser false and are ignored, so only a drag by the user seeks.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (!fromUser) {
							return;
						}
						if ((audioService != null)) {
							// Checked again when the user drags, because the service may have
							// moved to another playlist since the listener was set; the label
							// still follows the thumb either way.
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				// The rows are redrawn so they no longer reflect a track of this list being
				// played.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs only when the current-time view has been found, then leaves the time visible whatever
	 * the blink phase was.
	 */
	private void stopBlinking() {
		if (blinkTask != null) {
			if (currentTimeView != null) {
				blinkTask.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Utility method that generates a description of an item
	 * @param item the audio item
	 * @return the description
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (album, artist, year)" from whichever of the three are non-empty, appends
		// the URI when the item allows it to be shared, and uses the URI alone when there is no
		// title. Example: title "Intro", no album, artist "Band" and year "1999" give "Intro
		// (Band, 1999)". The result goes through R.string.listening_to in every case, null item
		// included.
		String text = "";    // Assume failure
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// Create "track (album, artist, year)" string
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean gotAlbum = (album != null) && album.length() > 0;
				boolean gotArtist = (artist != null) && (artist.length() > 0);
				boolean gotYear = (year != null) && (year.length() > 0);
				if (gotAlbum || gotArtist || gotYear) {
					text = title + " (";
					if (gotAlbum) {
						text = text + album;
						if (gotArtist) {
							text = text + ", " + artist;
						}
						if (gotYear) {
							text = text + ", " + year;
						}
					} else if (gotArtist) {
						text = text + artist;
						if (gotYear) {
							text = text + ", " + year;
						}
					} else if (gotYear) {
						text = text + year;
					}
					text = text + ")";
				} else {
					text = title;
				}
				// The URI is added after a space only if the item reports it as shareable.
				if (item.isUriShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String source = item.uri;
				if (source != null && source.length() > 0) {
					text = item.uri;
				}
			}
		}
		// Get the "listening to" string
		return getString(R.string.listening_to, text);
	}

	/**
	 * Loads the playlist object from disk.
	 * <p/>
	 * The result will be returned in a PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		// Asks Audio628636_PlaylistManager to read the saved JSON playlist, passing maxAgeInMillis
		// as the age limit. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast, and the second starts expandPlaylist.
		Intent msgIntent = new Intent("uk.dralarix.sinach.Audio628636.PlaylistManager.action.LOAD", null, this,
				Audio628636_PlaylistManager.class);
		msgIntent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", "Audio628636_playlist.json");
		msgIntent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(msgIntent);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers the back key and touches outside the dialog.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Show the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, and -1
	 * means no pending request. The pair survives the trip through the settings screen or the
	 * permission dialog and is cleared on each path that ends the request.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * Three paths. With the storage permission already granted, setAsSound runs at once. When
	 * Android asks for a rationale, the confirm dialog comes first. Otherwise the system
	 * permission request starts directly and is answered in onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(
						this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write to storage
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request permission. Callback is onRequestPermissionsResult.
										ActivityCompat.requestPermissions(
												Audio628636.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										// Any button other than OK drops the pending request, so a
										// later permission result cannot act on it.
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				// Request permission. Callback is onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already granted, so invoke the pending request with a direct call
			switch (requestCode) {
				// Example: request code 2, from the context menu's notification entry, sets the
				// selected track as the notification sound.
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one already shown instead of
	 * queuing another.
	 */
	private Toast toast = null;

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Explains the need first, then opens the system screen that lets the user allow this package
	 * to change system settings. onActivityResult with WRITE_SETTINGS continues with the storage
	 * permission when the user granted it.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// Explain why the permission is needed
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:uk.dralarix.sinach"));
								startActivityForResult(intent, WRITE_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the track list comes from the playlist manager rather than being built at once from
	 * resources; decided in onCreate and saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks the service connection or setupList to start track 0 when no track index was requested;
	 * onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	// Constants
	private static final int WRITE_SETTINGS = 50;

	// List and data
	private Playlist playlist;

	// Sound assets
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags decide which context menu and action bar entries are offered, and each handler
	 * checks its flag again before acting.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	// An instance of the cache api
	private AudioCacheApi cacheApi;

	/**
	 * Set when the system retains a configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;    // See onRetainCustomNonConfigurationInstance()

	/**
	 * The view is found on first use and cached; when the layout has no such view, the call does
	 * nothing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * A colour of -1 means no override: the theme's control colour is used when the toolbar theme
	 * attribute resolves, and otherwise activeColor keeps its current value. The play, pause and
	 * skip buttons and the time and title texts get activeColor. The shuffle and repeat indicators
	 * start with inactiveColor until their update methods tint them.
	 */
	private void applyThemeColors(int color) {
		int resId;
		if (color != -1) {
			activeColor = color;
		} else {
			resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.getThemeAttributes(this, resId));
				activeColor = color;
			}
		}
		inactiveColor = activeColor;
		resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getInactiveControlColor(ThemeUtils.getThemeAttributes(this, resId), activeColor);
		}
		ImageView icon;
		icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toast messages; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(id);
	}

	/**
	 * Creates and populates a playlist from Res files.
	 * <p/>
	 * The result will be returned in a PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		// Create an intent to expand the playlist
		Intent intent = new Intent("uk.dralarix.sinach.Audio628636.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio628636_PlaylistManager.class);

		// Create the playlist definition
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id as the list built directly in onCreate, so both ways of creating the
		// playlist give lists with one id.
		expander.id = "Audio628636/playlist_2";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		// The definition travels through the manager's static setCurrentPlaylist, because the
		// intent itself carries only the resource ids of the track arrays; it must be set before
		// startService.
		Playlist source = expander.build();

		// Store it in the playlist manager
		Audio628636_PlaylistManager.setCurrentPlaylist(source);

		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628636_track_files);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628636_track_titles);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628636_track_descriptions);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628636_track_types);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", "Audio628636_playlist.json");
		// The expanded list is saved to the same JSON file that loadPlaylist reads. The manager
		// answers with PLAYLIST_EXPANDED, or with an ERROR whose status ERROR_EXPANDING stops the
		// refresh indicator.
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start progress icon
		startRefreshIndicator();
	}

	/**
	 * Sets up the list to show the current playlist.
	 */
	private void setupList() {
		// Without the view from onCreate there is nothing to show, and any requested auto play
		// waits.
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later playlists only replace its data, so the RecyclerView
		// keeps the same adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628636);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Get the list index we used last time
		restoreListPosition();

		// When the cache service is not yet bound, the sync starts from cacheConnection instead.
		if (audioCacheService != null) {
			startCacheSync();
		}

		// Start any requested auto play
		if (playlist != null && audioService != null) {
			// Auto play starts only when the service is stopped, or paused on a different
			// playlist. Example: a service paused on this same list stays paused, and the request
			// is still cleared.
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * @return the preferences for this activity
	 */
	private SharedPreferences getPrefs() {
		// Shared by every audio activity through one file name, unlike restoreListPosition and
		// saveListPosition, which use getPreferences and so keep one file per activity class.
		return getSharedPreferences("uk.dralarix.sinach.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the repeat mode
	 *
	 * @return the repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode yields OFF when nothing is stored, so the playlist and service fallbacks
		// apply only when getPrefs returns null.
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Returns the shuffle mode
	 *
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies and saves the repeat mode setting
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// commit writes synchronously, so the new mode is stored before the toast appears.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(text);
		}
		return mode;
	}

	/**
	 * Applies and saves the shuffle mode setting
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// The local list is reshuffled first. The service's list then copies that order when it
		// has no items, or as many items as the order has, so both play in one sequence. Example:
		// a local order of [2, 0, 1] is copied to a three-track service list, while a five-track
		// one shuffles on its own. The mode is stored under the key PLAYLIST_MODE.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean restored = false;
				if (playlist != null) {
					Playlist localPlaylist = playlist;
					if (localPlaylist != null && localPlaylist.shuffleOrder != null) {
						if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0) || (localPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
							servicePlaylist.shuffleOrder = new ArrayList<Integer>(localPlaylist.shuffleOrder);
							restored = true;
						}
					}
				}
				if (!restored) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(text);
		}
		return mode;
	}

	/**
	 * Sets the list position based on a saved value.
	 */
	private void restoreListPosition() {
		// Scrolls back to the first fully visible row stored by saveListPosition, or to row 0 when
		// none was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the list position and the playlist state.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION, given when no row is fully visible, is stored as 0. The player state
			// name and the current track index are written to the same file.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and a local playlist exist and isSamePlaylist reports the
	 * service's list as this one. Most controls and every AudioServiceReceiver update depend on
	 * it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False for a null or empty name and while the cache service is unbound. Otherwise the path
	 * comes from the service and the file is checked on disk. CacheSyncTask calls this from its
	 * background thread.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SEQUENTIAL and unknown modes reset the icon and use inactiveColor; SHUFFLE keeps the
			// current icon and uses activeColor.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				// ONE_TRACK swaps in the repeat-one icon. Both repeating modes end up tinted with
				// activeColor, and OFF with inactiveColor.
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts the player service with an intent telling it to play a track.
	 */
	private void playTrack(int track) {
		// The local current index moves first, so the list shows the choice even when nothing
		// plays. Playback starts only when the adapter has an item at that index and the service
		// is known. The service then receives this list and a play intent carrying the index, and
		// it is bound if it is not yet.
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("uk.dralarix.sinach.extra.TRACK_INDEX", track);
				startService(intent);

				// Force setTrackTitleText to update the title when the service connects
				trackTitleView = null;
				// Binding here as well covers a service that was not connected yet, and
				// bindPending stops onStart from binding a second time.
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text can still be saved and
	 * compared later.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected final void setControlColors(int backgroundColor, int foregroundColor) {
		// -1 means keep the current background. The foreground colour goes through
		// applyThemeColors in every case, where -1 means use the theme.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	public final String[] getActivityClassNames() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns the name of the activity type
	 *
	 * @return the name
	 */
	@Override
	protected final String getActivityName() {
		return "Audio";
	}

	/**
	 * Returns the title of the activity shown on the action bar
	 *
	 * @return the title
	 */
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio628636_activity_title);
	}

	/**
	 * Called by the base class to check the configuration of the activity
	 */
	@Override
	protected final boolean checkConfiguration() {
		return configChecker.check(this, "none");
	}

	/**
	 * Called by the base class to set the layout for the activity
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Created with the activity on the main thread, and used to post dialog work from the info
	 * fetch callbacks back to it.
	 */
	private final Handler handler = new Handler();

	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public final void onTrackClick(int index) {
		if (index < 0) return;    // Double safeguard
		playTrack(index);
		getEventName();
		getString(R.string.Audio628636_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio628636");
	}

	/**
	 * The group id of each entry encodes the action, from Menu.FIRST + 0 up to Menu.FIRST + 18.
	 * The item id carries the track index, which onContextItemSelected reads back. Info, playback
	 * and download entries appear only when the index holds an item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Safety check
		if (playlist == null || !playlist.isValidIndex(index)) return;

		// Get the track at the selected position
		AudioItem item = playlist.getItem(index);

		if (item != null) {
			// Set the header title
			menu.setHeaderTitle(item.title);

			// Add the Show Info item
			menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add the Set As Ringtone item if the device has telephony
		if (ringtoneMenuEnabled && hasTelephony()) {
			// A ringtone is offered only on devices with a phone radio, as hasTelephony reports.
			menu.add(Menu.FIRST + 0, index, 0, R.string.audio_context_menu_ringtone);
		}

		// Add the Set As Notification Sound menu item
		if (notificationMenuEnabled) {
			menu.add(Menu.FIRST + 1, index, 0, R.string.audio_context_menu_notification_sound);
		}

		// Add the Set As Alarm Sound menu item
		if (alarmMenuEnabled) {
			menu.add(Menu.FIRST + 2, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		// Add the Share Track item if enabled
		if (shareMenuEnabled) {
			menu.add(Menu.FIRST + 3, index, 0, R.string.audio_context_menu_share);
		}

		// Add the playback and download items that apply to the track
		if (item != null) {
			// The track counts as current when the service plays this list, the index is the
			// list's current one, and the service is not stopped. This picks Play, Resume or
			// Pause, and adds Stop.
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(index) && !audioService.isStopped();
			if (!current) {
				menu.add(Menu.FIRST + 13, index, 0, R.string.audio_context_menu_play);
			} else if (audioService.isPaused()) {
				menu.add(Menu.FIRST + 14, index, 0, R.string.audio_context_menu_resume);
			} else {
				menu.add(Menu.FIRST + 15, index, 0, R.string.audio_context_menu_pause);
			}
			if (current) {
				menu.add(Menu.FIRST + 16, index, 0, R.string.audio_context_menu_stop);
			}
			// An empty CacheItem is used while the cache service is unbound, so the download
			// checks below still have a state and a pinned flag to read.
			CacheItem download = (audioCacheService != null) ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
			boolean downloading = (download.state == CacheItem.State.QUEUED) || (download.state == CacheItem.State.DOWNLOADING);
			// Downloads are offered only for a downloadable, non-live track that is neither saved
			// nor already queued or downloading.
			if (item.isDownloadable() && !item.type.isLiveStream() && !download.pinned && !downloading) {
				menu.add(Menu.FIRST + 10, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(Menu.FIRST + 11, index, 0, R.string.audio_context_menu_save_offline);
			}
			if (downloading && audioCacheService != null) {
				menu.add(Menu.FIRST + 12, index, 0, R.string.audio_context_menu_cancel_download);
			}
			// Reset position is offered for the current track or for a downloaded one.
			if (current || (audioCacheService != null && audioCacheService.isDownloaded(item.uri))) {
				menu.add(Menu.FIRST + 17, index, 0, R.string.audio_context_menu_reset_position);
			}
			if (download.pinned) {
				menu.add(Menu.FIRST + 18, index, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateTrackContextMenu; -1 marks entries that
		// this screen did not add.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem = null;
		Intent serviceIntent = null;
		switch (item.getGroupId()) {
			case Menu.FIRST + 0:       // Ringtone
				if (ringtoneMenuEnabled) {
					// The sound entries first need the system settings permission, asked for on
					// Android 6.0 and later, then storage access. The code 1, 2 or 3 follows the
					// request through both steps.
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case Menu.FIRST + 1:        // Notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case Menu.FIRST + 2:        // Alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case Menu.FIRST + 3:        // Share
				if (shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audio = playlist.getItem(position);
						if (audio != null) {
							String text;
							text = describeItem(audio);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case Menu.FIRST + 5:    // Show Track Info
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Only the item is stored here; onPrepareDialog for FETCHING_INFO_DIALOG
						// starts the matching info task.
						pendingItem = audioItem;
						showDialog(FETCHING_INFO_DIALOG);
					}
				}
				break;

			case Menu.FIRST + 10:    // Download and play
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						// Get a new ID for the pending intent
						int notificationId = IdGenerator.next();
						// The play intent carries what the service needs to start this track on
						// its own once the download finishes: the index, player type 0, the
						// playlist id, the manager's action prefix, the title when present, and a
						// pending LOAD intent so the saved playlist can be read again.
						int trackIndex = position;

						// Create an intent for the play service.
						// This will be sent when the download completes.
						Playlist pl = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("uk.dralarix.sinach.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("uk.dralarix.sinach.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("uk.dralarix.sinach.extra.PLAYER_TYPE", 0);
						if (pl != null) {
							playIntent.putExtra("uk.dralarix.sinach.extra.PLAYLIST_ID", pl.id);
						}
						playIntent.putExtra("uk.dralarix.sinach.extra.PLAYLIST_MANAGER_PREFIX", Audio628636_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("uk.dralarix.sinach.extra.TITLE", title);
						}

						// Create a playlist load intent
						Intent loadIntent = Audio628636_PlaylistManager.createLoadIntent(this, "Audio628636_playlist.json");
						// Each PendingIntent gets a new request code from IdGenerator, because
						// Android treats PendingIntents with equal intents and the same request
						// code as one.
						playIntent.putExtra("uk.dralarix.sinach.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Create the autoplay pending intent
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, notificationId, playIntent, 0);

						// Start the download, playing the item when it completes
						if (pendingPlayIntent != null) {
							// A bound cache service is called directly. Otherwise the same
							// download is requested by starting the service with a DOWNLOAD intent
							// carrying the URI and the autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingPlayIntent);
							} else {
								// Create a download intent
								Intent downloadIntent = new Intent("uk.dralarix.sinach.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("uk.dralarix.sinach.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("uk.dralarix.sinach.extra.AUTOPLAY", true);
								downloadIntent.putExtra("uk.dralarix.sinach.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getString(R.string.Audio628636_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio628636");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case Menu.FIRST + 11:    // Save offline
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							// Create a download intent
							Intent intent = new Intent("uk.dralarix.sinach.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.sinach.extra.FROM_URI", audioItem.uri);
							intent.putExtra("uk.dralarix.sinach.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case Menu.FIRST + 12:    // Cancel download
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Play and Resume both go through playTrack with this index.
			case Menu.FIRST + 13:    // Play
			case Menu.FIRST + 14:
				playTrack(position);
				getEventName();
				getString(R.string.Audio628636_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio628636");
				break;

			case Menu.FIRST + 15:    // Pause it
				// Pause and Stop act only on the current track of the list the service is playing.
				// They fill serviceIntent, which is started after the switch.
				if ((audioService != null) && (playlist != null)) {
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
					if (same && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
				}
				break;

			case Menu.FIRST + 16:    // Stop it
				if ((audioService != null) && (playlist != null)) {
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
					if (same && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
				}
				break;

			case Menu.FIRST + 17:    // Reset resume position
				// For the current track the player also seeks to 0. When the cache service is
				// bound, the cache entry size for the track's URI is set to 0 and the rows are
				// redrawn.
				if ((audioService != null) && (playlist != null)) {
					boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
					if (same && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String url = playlist.getItemUri(position);
							audioCacheService.setEntrySize(url, 0);
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else if (audioCacheService != null) {
						String url = playlist.getItemUri(position);
						audioCacheService.setEntrySize(url, 0);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case Menu.FIRST + 18:    // Delete download
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteDownload(audioItem.uri);
						} else {
							// Create a delete intent
							Intent intent = new Intent("uk.dralarix.sinach.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("uk.dralarix.sinach.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Only the Pause and Stop cases set serviceIntent.
		if (serviceIntent != null) {
			startService(serviceIntent);
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
			case TRACK_INFO_DIALOG:
				// Runs only while the dialog is meant to be shown and its view exists. Each of the
				// five optional sections is shown when its text is non-empty and hidden with GONE
				// otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title));
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					// Shoutcast metadata
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case FETCHING_INFO_DIALOG:
				// Three ways to fetch info. A live stream goes to UrlInfoTask unless its URI is
				// lastFailedUrl. An asset is opened and read by AssetInfoTask. Any other track is
				// read by AudioInfoTask from its URI. With no pending item, a
				// ClearTrackInfoRunnable is posted instead.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream()) {
						if (isDifferentFromLast(item.uri)) {
							this.pendingItem = item;
							TrackUrlListener infoListener = new TrackUrlListener(this, item);
							UrlInfoTask task = new UrlInfoTask(infoListener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							// Show the track info now
							showTrackInfo(item, ShoutcastResult.empty());
						}
					} else {
						pendingItem = item;

						// Get info depending on whether item is an asset or file
						TrackInfoCallback callback = new TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try {
								String uri = item.uri;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "audio" and uri "intro.mp3" open
								// "audio/intro.mp3". A fetch restored before the playlist has loaded
								// has no folder, and a track that needs one then shows its own info.
								String assetLocation = (playlist != null) ? playlist.folder : null;
								if ((assetLocation != null) && !"".equals(assetLocation)) {
									uri = assetLocation + "/" + uri;
								}
								// openFd throws IOException when the asset cannot be opened; the
								// handler below ends the fetch and posts the failure.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								this.pendingItem = null;
								if (handler != null) {
									// Posted to the handler, so the failure is handled after
									// onPrepareDialog has returned.
									handler.post(new TrackInfoFailedRunnable(this, item));
								}
							}
						} else {
							AudioInfoTask loadTask = new AudioInfoTask(callback);
							pendingTask = loadTask;
							loadTask.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new ClearTrackInfoRunnable(this));
				}
				break;
		}
	}

	/**
	 * False for a null URL, which makes a live stream without a URI show its info straight away.
	 * Example: with lastFailedUrl null, any non-null URL returns true.
	 */
	private boolean isDifferentFromLast(String url) {
		return (url != null) && !url.equals(lastFailedUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Track info dialog
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// Fetching Info dialog
			case FETCHING_INFO_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog stops the task with interruption, forgets the
				// item and removes the dialog. With no task running, the cancel changes nothing
				// here.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio628636.this.removeDialog(FETCHING_INFO_DIALOG);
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

	/**
	 * Returns "audio_event", the lower-cased activity name with "_event" appended.
	 */
	private static String getEventName() {
		String activityName = "Audio";
		return activityName.toLowerCase() + "_event";
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The play button resumes at the list's current index, or at track 0 without a
				// list, and passes player type 0.
				intent.putExtra("uk.dralarix.sinach.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("uk.dralarix.sinach.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getString(R.string.Audio628636_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio628636");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Skipping while the service is on another list only moves this list's current index
			// and redraws the rows; nothing starts playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.SkipReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button below
			// cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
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
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing counts only when the service plays this list. When both views are found, exactly
		// one of the two buttons is visible afterwards.
		playing = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Create the menu from XML
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the Share menu item if not disabled
		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show the Refresh menu item if allowed
		if (refreshNeeded) {
			// If a progress request arrived before the menu existed, it is replayed now that the
			// refresh item is found.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Run the base class method
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				// Checks the submenu entry that matches the stored mode, so the radio group shows
				// the current choice each time the menu opens.
				int itemId = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				shuffleItem = submenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				repeatItem = submenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consume = true;
				break;

			case R.id.refresh:
				// The list position is saved before the expand replaces the playlist, so setupList
				// can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString(R.string.Audio628636_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio628636");
				consume = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consume = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consume = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consume = true;
				}
				break;

			case R.id.share: {
				String text = "";
				// With a prepared player, the share text comes from the service's now-playing text
				// and shareable URI. Otherwise it describes the list's current item. An empty
				// result falls back to LabelFormatter.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUriShareable()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = describeItem(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				consume = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// consume stays false for both shuffle entries, so super.onOptionsItemSelected
				// still receives them.
				consume = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consume = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consume = true;
				break;

			default:
				break;
		}
		return consume ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Set in onCreate from the default display's rotation; -1 until then.
	 */
	private int rotation = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get a local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title of the activity
		setActivityTitle(R.string.Audio628636_activity_title);

		// Create the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated with the music controls layout before the buttons are looked up
		// below. NO_ID leaves the inflated root with the id from its own layout, and the stub is
		// hidden if nothing is inflated.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Listen for clicks on the play/pause buttons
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

		// Listen for clicks on the skip back/forward buttons
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		// Listen for clicks on the shuffle/repeat icons
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Get the recycler view and set up the manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler; a missing view would throw here.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));

		// Get the state bundle if we have one
		boolean restoredTrackInfo = false;
		if (savedInstanceState != null) {
			// Track info state comes back from the bundle. A saved pendingItem also counts as
			// restored track info, so any playlist load below is asked with a maximum age of 0.
			restoredTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoredTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Look for any action intent parameters
		Intent intent = getIntent();
		if (intent != null) {
			// A track index of -1, the default, means no auto play was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Check for active playlist service
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is sent and this screen
		// waits for its broadcast. The defaults are worked out only when there is no bundle that
		// already holds them.
		if (Audio628636_PlaylistManager.isLoadingOrExpanding(this)) {

			// Set up defaults if not restoring
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio628636_track_types, R.array.Audio628636_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Show the refresh indicator if necessary
			if (Audio628636_PlaylistManager.isExpanding(this)) {
				startRefreshIndicator();
			}
		} else {
			// Attempt to load the saved playlist file
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio628636_track_types, R.array.Audio628636_track_files);
			// An expandable list is read from the saved JSON file through the manager. The maximum
			// age is 86400000 ms, which is 24 hours, unless track info was showing or being
			// fetched; in that case 0 is passed.
			if (playlistExpandable) {
				refreshNeeded = true;
				long acceptOldFileMillis = (!showingTrackInfo && !restoredTrackInfo) ? 86400000L : 0L;
				loadPlaylist(acceptOldFileMillis);
			} else {
				// Create the playlist to avoid unnecessary async task
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A list that needs no expanding is built here from the resource arrays, with the
				// stored shuffle and repeat modes, and shown at once.
				expander.id = "Audio628636/playlist_2";
				expander = expander.fromResources(this, R.array.Audio628636_track_files,
						R.array.Audio628636_track_titles, R.array.Audio628636_track_descriptions, R.array.Audio628636_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = this.getClass().getName();
				playlist = expander.build();

				// Set up the list of tracks
				setupList();
			}
		}

		// Set the desired volume control to music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the banner ad if there is any
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Save the current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display can be null, in which case rotation stays -1.
		if (display != null) {
			rotation = display.getRotation();
		}

		// Set the theme colors
		applyThemeColors(-1);
	}

	/**
	 * Ends the track info fetch: no task or item is pending any more.
	 */
	void clearPendingFetch() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * The track info is shown from its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog, so the next showDialog builds a new one from the fields just
	 * set.
	 */
	void removeTrackInfoDialog() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	/**
	 * Clears the pending fetch at once. Then, on the handler, it removes the progress dialog,
	 * fills the info fields and shows TRACK_INFO_DIALOG. Example: title "Radio" with song title
	 * "Tune" gives "Radio", two line separators, then "Tune". The stream details are listed one
	 * per line, with offline status when serverStatus is 0.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastResult result) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				removeDialog(FETCHING_INFO_DIALOG);

				// Set the info based on track details
				String shoutcast;
				if ((result != null) && (result != ShoutcastResult.empty())) {
					String lineEnd = System.getProperty("line.separator");
					String status;
					if (result.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineEnd + lineEnd + result.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					status = getString(result.serverStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
					shoutcast = status + lineEnd
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineEnd
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd
							+ getString(R.string.metadata_bitrate, result.bitrate);
				} else {
					trackInfoTitle = item.title;
					shoutcast = "";
				}
				trackInfoShoutcast = shoutcast;
				// Artist, album and year are emptied, so onPrepareDialog hides those sections;
				// only the title, stream details and description remain.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);
				isDifferentFromLast(item.uri);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system settings screen, a granted permission continues the stored request
		// with the storage step, and a refusal drops it.
		switch (requestCode) {
			case WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
						requestStoragePermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, given when the request is interrupted, counts as a
				// refusal. The pending request is cleared on every path afterwards.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Before Android 6.0 there is no separate settings permission, so the answer is true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// PHONE_TYPE_NONE means no telephony; a missing TelephonyManager is treated as
			// telephony present.
			return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			return true;    // Assume if no telephony manager that there is telephony
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for a ringtone, the device has telephony. Each failure
	 * shows its own toast. The work itself goes to SetRingtoneService with the item, the playlist
	 * folder and the sound type.
	 */
	private void setAsSound(int position, final int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("uk.dralarix.sinach.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("uk.dralarix.sinach.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("uk.dralarix.sinach.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Created and registered in onStart, then unregistered and set to null in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Listens for status updates and resets the display
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this list, so updates about
			// another playlist do not touch these controls.
			String action = intent.getAction();

			// Safety check
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// Implement the appropriate behavior
			if ("uk.dralarix.sinach.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("uk.dralarix.sinach.extra.STATE");
				intent.getIntExtra("uk.dralarix.sinach.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title, resets the position to zero and shows the
					// pause button before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused starts the blink. Playing stops it and rebuilds the controls, which
					// also restarts the progress polling.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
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
						// The title is blanked on stop unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
				}
				// The rows are redrawn after every state change so their play states match.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("uk.dralarix.sinach.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("uk.dralarix.sinach.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("uk.dralarix.sinach.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("uk.dralarix.sinach.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows R.string.no_track. With the player stopped, a
				// title that is not the no-track text is blanked instead of replaced.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitleText(text);
			} else if ("uk.dralarix.sinach.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("uk.dralarix.sinach.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitleText(text);
				}
			}
		}
	}

	/**
	 * Gets information on files changed by the download service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The cache index loaded, a download finished, or a file was deleted; each of these
			// restarts the row sync.
			startCacheSync();
		}
	}

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Starts a CacheSyncTask, which brings the rows' cache states in line with the cache.
	 */
	private void startCacheSync() {
		// A running sync is cancelled first, so only the newest task can update the rows.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Receives messages about results from the playlist manager
	 */
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Handles the manager's answers. LOADED and EXPANDED both take the manager's current playlist,
	 * apply the stored modes, sync it into the service and rebuild the list. LOADED also saves the
	 * list and refreshes the controls, while EXPANDED stops the refresh indicator. NOT_LOADED
	 * falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the service is playing this playlist
				boolean matchExists = true;
				// matchExists is worked out before the local playlist is replaced. It is false
				// with no service, or when the service holds a playlist that is not the current
				// local one. It is true when the service has no playlist or the same one.
				if (audioService == null) {
					matchExists = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && !servicePlaylist.isSamePlaylist(playlist)) {
						matchExists = false;
					}
				}

				// Use the new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the result through its static current playlist rather than in
				// the broadcast intent.
				Playlist pl = Audio628636_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Auto save the playlist in case of changes
					savePlaylist();

					// Set the playlist used by the service
					if (matchExists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Now that the now playing track is updated, set the title and status
					updateControls();
					// As on connection, a paused service on this list restarts the blink.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			} else if ("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist was not loaded, so it is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if the service is playing this playlist
				boolean matchExists = true;
				if (audioService == null) {
					matchExists = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && !servicePlaylist.isSamePlaylist(playlist)) {
						matchExists = false;
					}
				}

				// Use the new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio628636_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Set the playlist used by the service
					if (matchExists) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Stopped whether or not the manager returned a playlist.
				stopRefreshIndicator();
			} else if ("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("uk.dralarix.sinach.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING has an effect; valueOf throws for a status name that is
					// not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Stop the refresh icon
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
					}
				}
			}
		}

		/**
		 * Hands the playlist to the audio service, keeping the
		 * now playing track and state from the service's old list.
		 *
		 * @param newList the playlist object to sync
		 */
		private void syncServicePlaylist(Playlist newList) {
			// Does nothing without a service or a list. When the service holds an old list, the
			// current track and player state are carried into the new one. The new list is then
			// handed to the service, unless the old list is another instance of a different
			// playlist.
			if ((audioService == null) || (newList == null)) return;    // Safety check

			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.invalidate();

				// Both callers pass the new local playlist, so this is true only when the service
				// already holds that same object and the index needs no recovery.
				if (!oldList.isSameInstance(playlist)) {
					// Nothing to sync if the lists don't match
					if (!oldList.isSamePlaylist(newList)) {
						return;
					}

					// The old index is kept when it still points at the track the service is
					// playing. Otherwise the playing item is looked for in the new list, first as
					// the same track and then by URI. Example: a track at index 4 in the old list
					// and at 2 in the new one gives 2.
					int newIndex = oldList.getCurrentIndex();
					if ((newIndex == -1) || !AudioItem.areSameTrack(oldList.getItem(newIndex),
							audioService.getCurrentItem())) {
						// Current track has changed, so get new index
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							newIndex = newList.indexOf(current);

							// Use file path match only if no track matched
							if (newIndex == -1) {
								newIndex = newList.indexOfUri(current.uri);
							}
						} else {
							newIndex = -1;
						}
					}

					// Set the new index to the one we found
					if (newList.isValidIndex(newIndex)) {
						newList.setCurrentIndex(newIndex);
					}
				}

				// Keep the player state
				newList.state = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("uk.dralarix.sinach.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("uk.dralarix.sinach.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; a changed key loses that value on
	 * the next restore.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Called to save the state of the activity
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the item whose info is being fetched
		if (pendingItem != null) {
			// Saving the item lets onCreate treat the fetch as restored track info.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);

		// Save the track info
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll is read from the live view only while the dialog is showing. Otherwise no
		// scroll is saved, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save the progress and refresh settings
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		// The refresh state and expandability are saved so that onCreate, finding the manager
		// busy, need not work them out again.
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status text
		outState.putString("StatusText", statusText);
	}

	/**
	 * Called by the system to retain state between rotations
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists react. An EXPANDED status runs the expand again, and a SAVED
		// status reloads the file with the 24-hour limit.
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Audio628636_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Update values that might have changed
		streamType = PodcastPreferences.getStreamType(this);

		// Bind to Service
		if (!serviceBound && !bindPending) {
			// bindPending is set first, so neither the bind in playTrack nor a second onStart
			// binds again.
			bindPending = true;
			Intent intent = new Intent("uk.dralarix.sinach.audio.action.START", null, this, AudioService.class);
			intent.putExtra("uk.dralarix.sinach.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Started as well as bound, so that a download outlives the screen
			startService(new Intent("uk.dralarix.sinach.AudioCache.action.START", null, this, AudioCacheService.class));
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Bring the rows in line with the cache when its index is loaded or a file changes
		if (cacheReceiver == null) {
			// Each receiver is registered once, guarded by a null check, and undone in onStop.
			IntentFilter filter = new IntentFilter("uk.dralarix.sinach.AudioCache.broadcast.LOADED");
			filter.addAction("uk.dralarix.sinach.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("uk.dralarix.sinach.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Receive state updates from the audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.sinach.broadcast.STATE_CHANGED");
			filter.addAction("uk.dralarix.sinach.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("uk.dralarix.sinach.broadcast.POSITION_CHANGED");
			filter.addAction("uk.dralarix.sinach.broadcast.TRACK_CHANGED");
			filter.addAction("uk.dralarix.sinach.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Receive results from the ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.sinach.SetRingtoneService.RINGTONE_SET");
			filter.addAction("uk.dralarix.sinach.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Receive results from any playlist manager service
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the views
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if necessary
		if (playlistExpandable && !Audio628636_PlaylistManager.isSavingOrExpanding(this)) {
			// Saved only for an expandable list, and only when the manager is not already saving
			// or expanding one.
			savePlaylist();
		}

		// Cancel any pending cache update task
		if (cacheSyncTask != null) {
			// Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a
			// cancelled sync never redraws the rows.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the media player service
		if (serviceBound) {
			// audioService is kept after unbinding; only onDestroy clears it.
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Unregister the receivers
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
		// Clear views that might get stale
		trackTitleView = null;
		// The cached views are dropped so that updateControls and setTrackTitleText find them
		// again after onStart.
		seekBar = null;

		// Remove any refresh indicator
		stopRefreshIndicator();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is stored on every pause, so returning to the screen scrolls back to
		// it.
		saveListPosition();

		// Clear the retaining indicator
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {

		// Cancel any local task
		if (pendingTask != null) {
			// A fetch still running is cancelled with interruption and dropped before the activity
			// goes away.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// Clear the bound service to avoid memory leaks
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the playlist.
	 * <p>
	 * Called from the onStop method and after a playlist is loaded.
	 */
	private void savePlaylist() {
		// The playlist goes into the manager's static current playlist before the SAVE intent
		// starts, because the intent carries only the file name.
		Intent intent = new Intent("uk.dralarix.sinach.Audio628636.PlaylistManager.action.SAVE", null, this,
				Audio628636_PlaylistManager.class);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", "Audio628636_playlist.json");
		Audio628636_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The one sync task in use at a time; startCacheSync replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Brings the cache states of the playlist items in line with the files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it from the background thread.
		 */
		Audio628636 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean change = false;
			if ((list != null) && (activity.audioCacheService != null)) {
				// Both flags are read once per run, not once per item.
				boolean storageAvailable = NetworkUtils.isStorageAvailable();
				boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playing = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isPlaying = item.isSameTrack(playing);
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem download = activity.audioCacheService.getCacheItem(url);
								// A pinned track whose file is gone is unpinned. A DOWNLOADED,
								// unpinned track is pinned when its file exists and reset to NONE
								// when it does not. Example: unavailable storage makes fileExists
								// false, so every pinned, downloaded track is unpinned.
								if (download.pinned) {
									boolean fileExists = storageAvailable && activity.cachedFileExists(download.localFile);
									if (!fileExists) {
										activity.audioCacheService.setPinned(url, false);
										change = true;
									}
								} else if (download.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = storageAvailable && activity.cachedFileExists(download.localFile);
									if (fileExists) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.State.NONE);
									}
									change = true;
								}
								CacheItem.State state = download.state;
								// A queued track is downloaded only when automatic downloads are
								// allowed. A track marked PLAYING or STREAMING that is not the one
								// the service plays becomes STOPPED.
								if (autoDownloadAllowed && (state == CacheItem.State.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.State.PLAYING) || (state == CacheItem.State.STREAMING)) {
									if (!isPlayingPlaylist || !isPlaying) {
										activity.audioCacheService.setState(url, CacheItem.State.STOPPED);
										change = true;
									}
								}
							}
							// The track the service plays gets STREAMING or PLAYING while playing
							// and PAUSED while paused, and each such write counts as a change.
							if (isPlayingPlaylist && isPlaying) {
								if (activity.audioService.isPlaying()) {
									CacheItem.State newState = (activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING);
									activity.audioCacheService.setState(url, newState);
									change = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(url, CacheItem.State.PAUSED);
									change = true;
								}
							}
						}
					}
				} else {
					// Without the player service, only the saved-file reconciliation runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem download = activity.audioCacheService.getCacheItem(url);
								if (download.pinned) {
									boolean fileExists = storageAvailable && activity.cachedFileExists(download.localFile);
									if (!fileExists) {
										activity.audioCacheService.setPinned(url, false);
										change = true;
									}
								} else if (download.state == CacheItem.State.DOWNLOADED) {
									boolean fileExists = storageAvailable && activity.cachedFileExists(download.localFile);
									if (fileExists) {
										activity.audioCacheService.setPinned(url, true);
									} else {
										activity.audioCacheService.setState(url, CacheItem.State.NONE);
									}
									change = true;
								}
							}
						}
					}
				}
			}
			// True when any item's cache entry was written, which tells onPostExecute to redraw.
			return change;
		}

		/**
		 * Called if the task is cancelled.
		 */
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Called when the task is completed
		 *
		 * @param result the result to be sent to the UI thread
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean) result;
			// The rows are redrawn only for a run that finished without being cancelled and
			// changed something.
			if (!this.isCancelled() && itemsChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}

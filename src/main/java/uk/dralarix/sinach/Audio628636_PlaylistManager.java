/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome by local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding
 * can read it from other components. The latest loaded or expanded playlist is kept in a static
 * field. EXPAND and SAVE act on that field, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is handled in onStartCommand on the main thread, and it reaches running work through the
 * volatile loader, expander and cancelled fields.
 */
package uk.dralarix.sinach;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628636_PlaylistManager extends IntentService {
    
    /**
     * Static, so it is shared with other code through the accessors and persists across service
     * instances in the same process.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * Mirrors the persisted status. The error and not-loaded broadcasts read it, so it must be set
	 * before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by CANCEL and never cleared in this instance. Any LOAD or EXPAND this instance handles
	 * afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
    public Audio628636_PlaylistManager() {
        super("Audio628636_PlaylistManager");
	}
    
    public static String getActionPrefix () {
    	return "uk.dralarix.sinach.Audio628636.PlaylistManager.";
    }
    
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a load started with this intent
     * accepts a playlist of any age.
     */
    static Intent createLoadIntent (final Context context, final String filename) {
    	final Intent intent =
    		new Intent("uk.dralarix.sinach.Audio628636.PlaylistManager.action.LOAD", null, context,
    				Audio628636_PlaylistManager.class);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }

    private Playlist loadPlaylist (final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus = null;
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A stored timestamp in the future (negative age) or one older than the limit
					// marks the playlist STALE and returns null. With the 24-hour default of
					// 86,400,000 ms, a timestamp 25 hours back gives an age of 90,000,000 ms,
					// which is STALE.
					if (maxAgeMillis > 0L && (age < 0L | age > maxAgeMillis)) {
						newStatus = PlaylistStatus.STALE;
					} else {
						// On success, status becomes FRESH and AudioService is told before
						// onHandleIntent broadcasts the result.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// newStatus stays null when the loader was cancelled or failed without an exception;
			// the status then keeps its earlier value, LOADING.
			if (newStatus != null) {
		    	setStatus(newStatus);
			}
		}
		return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus (final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences preferences =
    			context.getSharedPreferences("uk.dralarix.sinach.Audio628636.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		status =
    			PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    private void broadcastPlaylistSaved (final String filename) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError (final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so a readStatus that follows sees the new value at once.
     */
    private void saveStatus (final String statusLabel, final PlaylistStatus status) {
    	final SharedPreferences preferences =
    			getSharedPreferences("uk.dralarix.sinach.Audio628636.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(statusLabel, status.name());
    			editor.commit();
    		}
    	}
    }
    
    static void setCurrentPlaylist (final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist () {
    	return currentPlaylist;
    }
    
	private void savePlaylist (Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (saved) {
			    	setStatus(PlaylistStatus.SAVED);
			    	broadcastPlaylistSaved(filename);
		    	}
			}
		}
		// Reached when the arguments were rejected or save threw IOException.
		if (!saved) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
	}
	
    static boolean isExpanding (final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding (final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding (final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    private void setStatus (final PlaylistStatus status) {
    	this.status = status;
		saveStatus("STATUS", status);
    }
    
    @Override
    public void onCreate () {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
    public void onDestroy () {
		// A save in progress is left to finish; a pending or running load is marked cancelled. A
		// pending or running expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isInProgress() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
	    }
		if (expander != null && (expander.isInProgress() || expander.isPending())) {
			expander.cancel();
		}
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
    	// worker is still busy. The intent is still passed on, and onHandleIntent then does
    	// nothing with it.
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ("uk.dralarix.sinach.Audio628636.PlaylistManager.action.CANCEL".equals (action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent (Intent intent) {
       		
		if (intent != null) {
            final String action = intent.getAction();
            if ("uk.dralarix.sinach.Audio628636.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME");
            	// The 24-hour default applies only when the extra is absent; createLoadIntent
            	// always sets it to 0.
            	final long maxAgeMillis =
            		intent.getLongExtra("uk.dralarix.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            	if (filename == null || "".equals(filename)) {
	    	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    	    	broadcastError(filename, null);
	    	    	return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            	// Checked after loading, so a cancel that arrives during the load is reported as
            	// CANCELLED_LOADING even when a playlist was read.
            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	    	    	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    	    	broadcastError(filename, null);
	    	    	return;
            	}
            	if (playlist != null) {
            		if (playlist != null) {
		    			Intent bintent = new Intent();
		    			bintent.setAction("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			bintent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// currentPlaylist is replaced before receivers are told, so
		    			// getCurrentPlaylist already returns the new playlist when they react.
		    			currentPlaylist = playlist;
		    			bintent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", filename);
		    			bintent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    			broadcaster.sendBroadcast(bintent);
            		}
            	} else {
	    			Intent bintent = new Intent();
	    			bintent.setAction("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    			bintent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Carries why loading gave no playlist, such as STALE, NOT_FOUND or
	    			// ERROR_LOADING.
	    			bintent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.STATUS", status.name());
	    			bintent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME", filename);
	    			broadcaster.sendBroadcast(bintent);
            	}
            } else if ("uk.dralarix.sinach.Audio628636.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on the playlist current when the intent is handled; the id is kept for
            	// error broadcasts after expansion.
            	final Playlist playlist = currentPlaylist;
            	if (playlist == null) {
	        	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	    broadcastError(null, null);
	        	    return;
            	}
            	final String playlistID = playlist.id;
            	final int filesResourceId =
            		intent.getIntExtra("uk.dralarix.sinach.PlaylistManager.extra.FILES_RES_ID", 0);
            	final int titlesResourceId =
            		intent.getIntExtra("uk.dralarix.sinach.PlaylistManager.extra.TITLES_RES_ID", 0);
            	final int descriptionsResourceId =
            		intent.getIntExtra("uk.dralarix.sinach.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	final int trackTypesResourceId =
            		intent.getIntExtra("uk.dralarix.sinach.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	final String filename = intent.getStringExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME"); 
            	// A null filename passes this test; savePlaylist later rejects it with
            	// ERROR_SAVING.
            	final boolean saveAfterExpanding =
	              	(!"".equals(filename) && intent.getBooleanExtra
        	       		("uk.dralarix.sinach.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            	Playlist expanded = null;
            	// A cancel that came earlier stops the expansion before any resources are read.
            	if (cancelled) {
	    	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    	broadcastError(null, playlist.id);
	    	    	return;
            	} else {
	            	if (playlist != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
			            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			            	if (expander != null) {
			            		// The four arrays come from the resource ids in the intent extras
			            		// and are added together as tracks.
			            		final String[] fileNames = resources.getStringArray(filesResourceId);
			            		final String[] titles = resources.getStringArray(titlesResourceId);
			            		final String[] descriptions = resources.getStringArray(descriptionsResourceId);                     			
			            		final String[] tracktypes = resources.getStringArray(trackTypesResourceId);
			            		// Copied so the expanded playlist keeps the original author,
			            		// artwork, description, category and screen.
			            		expander.author = playlist.author;
			            		expander.artwork = playlist.artwork;
			            		expander.description = playlist.description;
			            		expander.category = playlist.category;
			            		expander.activityClassName = playlist.activityClassName;
				    			expanded =
				    				expander
				    			       .addTracks(fileNames, titles, descriptions, tracktypes)
				    			       .build();
			            	}
	            		}
	            	}
            	}
            	// Catches a cancel that happened while the tracks were being built.
            	if ((expander != null && expander.isCancelled())) {
	    	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    	broadcastError(null, playlistID);
            	} else {
	            	if (expanded != null) {
        				// The order is: status, then AudioService, then the current playlist is
        				// replaced, then the broadcast, then an optional save, which moves the
        				// status on to SAVING and then SAVED or ERROR_SAVING.
        				setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
		    			Intent bintent = new Intent();
		    			bintent.setAction("uk.dralarix.sinach.Audio628636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    			bintent.addCategory(Intent.CATEGORY_DEFAULT);
		    			currentPlaylist = expanded;
		    			bintent.putExtra("uk.dralarix.sinach.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
		    			broadcaster.sendBroadcast(bintent);
		    			if (saveAfterExpanding) {
		    				savePlaylist(expanded, filename);
		    			}
	            	} else {
	        	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	    	broadcastError(null, playlistID);
	            	}
            	}
            } else if ("uk.dralarix.sinach.Audio628636.PlaylistManager.action.SAVE".equals(action)) {
            	// A null current playlist or filename makes savePlaylist report ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra("uk.dralarix.sinach.PlaylistManager.extra.FILENAME"));
            } else if ("uk.dralarix.sinach.Audio628636.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
	}
}

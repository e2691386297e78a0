/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action. Each job records its progress through setStatus, in the volatile
 * status field and in SharedPreferences, so static helpers such as readStatus can query it from
 * any context. Each job then reports its outcome as a local broadcast. A loaded or expanded
 * playlist is kept in the static currentPlaylist, and later EXPAND and SAVE intents work from it,
 * so a LOAD must succeed before either can do anything. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander.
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

public class Radio267051_PlaylistManager extends IntentService {
	
	/**
	 * Written by the worker thread through setStatus and read by onDestroy on the main thread,
	 * hence volatile. broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;	
	
	/**
	 * Set by onStartCommand when a cancel intent arrives. The worker checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The loader and expander of the current job. They are created on the worker thread and
	 * reached from the main thread by onStartCommand and onDestroy to cancel them.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives the service instance. It is replaced after each successful load or
	 * expansion and read by later EXPAND and SAVE jobs.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or throws.
     * The status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, and is left as it was in the
     * cancelled and failed cases.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
    	Playlist playlist = null;
        
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
	        try {
	        	// Age is measured from the moment the load began, so time spent loading is not
	        	// counted.
	        	long loadStart = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled()) {
					if (!storage.hasFailed()) {
			        	long age = loadStart - storage.timestamp;
						// A max age of zero or less accepts any age. With the default of
						// 86,400,000 ms, a file stamped two days before the load has age
						// 172,800,000 and is STALE. A timestamp later than loadStart gives a
						// negative age, which is also STALE.
						if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
				        	playlist = storage.getPlaylist(this);
					        setStatus(PlaylistStatus.FRESH);

			        		// AudioService is told before onHandleIntent sends the loaded
			        		// broadcast.
			        		AudioService.onPlaylistLoaded(playlist);		        	
							
						} else {
					        setStatus(PlaylistStatus.STALE);
						}				
					} 
					
				}
				 
			} catch (FileNotFoundException fnfe) {
		        setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
			}
	        
		}
		
		return playlist;
    }	    
    
    /**
     * Reads the status persisted by saveStatus, so callers need no running service instance.
     * Without a stored value it returns UNKNOWN. The string is parsed with valueOf, so it must be
     * an enum constant name, which is what saveStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}  
    	return status;
    }
    
    /**
     * These checks read the persisted status, not the field, so they reflect the last setStatus
     * call made by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that registered for
     * the prefixed action get it.
     */
    private void broadcastSaved(String filename) {
		Intent broadcast = new Intent().setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which stage failed or
     * was cancelled. The filename and playlist ID are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent().setAction(getActionPrefix() + BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
    }
    
	/**
	 * commit writes synchronously, so the status is on disk before the broadcast that usually
	 * follows it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}  

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast. The early return
	 * on success keeps that error path from running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
		        try {
					storage.save(this, filename);		
			        setStatus(PlaylistStatus.SAVED);
		            broadcastSaved(filename);
		            return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				
			}			
		} 		
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}	    
    
    /**
     * Every status change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		saveStatus("STATUS", status);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Prepended to every action and broadcast name, so senders and receivers must both use the
     * prefix followed by the name, such as action.LOAD.
     */
    public static String getActionPrefix() {
    	return "uk.dralarix.sinach.Radio267051.PlaylistManager.";
    }
    
    private static final String PREFS_NAME = "uk.dralarix.sinach.Radio267051.PlaylistManager";
    
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String EXTRA_STATUS = "uk.dralarix.sinach.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "uk.dralarix.sinach.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "uk.dralarix.sinach.PlaylistManager.extra.PLAYLIST_ID";
	
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = "uk.dralarix.sinach.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "uk.dralarix.sinach.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "uk.dralarix.sinach.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "uk.dralarix.sinach.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "uk.dralarix.sinach.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "uk.dralarix.sinach.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    
	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		//
        // Intent to load playlist
        //
        
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio267051_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
	}
	
    // Local broadcasts from PlaylistManager

    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";


    
    @Override
    public void onCreate() {
		super.onCreate();
		// Set here, before any intent is handled, because every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Runs on the main thread when the service stops. The loader is left alone while SAVING so a
     * write in progress can finish. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
    	//
    	// Interrupt any loads or expansions that are in progress, unless a save is under way.
    	
    	if (status != PlaylistStatus.SAVING && storage != null) {
	    	if (storage.isInProgress() || storage.isPending()) {
	    		storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	} 
    	}
    	if (expander != null) {
			if (expander.isInProgress() || expander.isPending()) {
				expander.cancel();
			}
    	}

    	super.onDestroy();
    }
        
    /**
     * IntentService calls this on its single worker thread, one intent at a time, so jobs never
     * overlap. Actions that match none of the prefixed names are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                //
                // Load the playlist
                //
            	
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Defaults to 1000*60*60*24 = 86,400,000 ms, one day, when the intent carries no
        		// max age.
        		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
            
    			Playlist playlist;
	    		if (filename == null || "".equals(filename)) {
			        setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
    			} else {
    				playlist = loadPlaylist(filename, maxAgeMillisecs);		
    				// Cancellation is checked before the null result, so a cancelled load reports
    				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
    				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
				        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
    				} else if (playlist == null) {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
						// still LOADING if the loader failed without throwing.
						Intent broadcast = new Intent().setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcast.putExtra(EXTRA_STATUS, status.name());
		            	broadcast.putExtra(Radio267051_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
    				} else if (playlist != null) {
			            // Broadcast loaded playlist
			        	
				        Intent broadcast = new Intent().setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // Stored before the broadcast so receivers that call getCurrentPlaylist
				        // see the new playlist.
				        currentPlaylist = playlist;
	            		broadcast.putExtra(Radio267051_PlaylistManager.EXTRA_FILENAME, filename);
	                    broadcast.putExtra(Radio267051_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(broadcast);
    				}
		        }
          
            	}  else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
            		//
                    // Expand the playlist
                    //
                    
                	setStatus(PlaylistStatus.EXPANDING);
				
    				Playlist playlist = null;
					
					// Expansion builds on the playlist kept from an earlier load or expansion, and
					// fails at once without one.
					final Playlist currentPlaylist = getCurrentPlaylist();
					if (currentPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					String playlistId = currentPlaylist.id;
			    	
    				// Each resource ID extra defaults to 0 when absent.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// An empty filename turns saving off. A null filename passes this test, and
                	// savePlaylist then reports ERROR_SAVING.
                	final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Radio267051_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any work, since a cancel may have arrived while this intent
                    // waited in the queue.
                    if (cancelled) {
            	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, currentPlaylist.id);
            			return;
                    } else if (currentPlaylist != null) {
                    	final Resources resources = getResources();
                    	if (resources != null) {
	                    	// The new expander takes the current playlist's ID and name, then its
	                    	// author, artwork, description, category and activity class, before
	                    	// the tracks from the four resource arrays are added.
	                    	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
	            			if (expander != null) {
	            				
	            				final String[] files = resources.getStringArray(filesResId);
	            				final String[] titles = resources.getStringArray(titlesResId);
	            				final String[] descriptions = resources.getStringArray(descriptionsResId);
	            				final String[] trackTypes = resources.getStringArray(trackTypesResId);
	            				
	            				expander.author = currentPlaylist.author;
	            				expander.artwork = currentPlaylist.artwork;
	            				expander.description = currentPlaylist.description;
	            				expander.category = currentPlaylist.category;
	            				expander.activityClassName = currentPlaylist.activityClassName;
		            			
		            			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            			}
                    	}
                    }
            			
    				// A cancel that arrives during addTracks or build is seen here, ahead of the
    				// result check.
    				if (expander != null && expander.isCancelled()) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistId);
    				} else if (playlist != null) {
            	        // Order: status EXPANDED, then AudioService, then currentPlaylist is
            	        // replaced and the broadcast sent, then the optional save. The save moves
            	        // the status on to SAVING and then SAVED or ERROR_SAVING.
            	        setStatus(PlaylistStatus.EXPANDED);	
            	        
            			AudioService.onPlaylistExpanded(playlist);
		            	
		                // Broadcast expanded playlist
            			
				        if (playlist != null) {
					        Intent broadcast = new Intent().setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	                    Radio267051_PlaylistManager.currentPlaylist = playlist;
					        broadcast.putExtra(Radio267051_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(broadcast);
				        }
				        if (saveAfterExpanding) {
		    				savePlaylist(playlist, filename);					        
						}
					} else {
        	            setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
					}	    
            	} else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
            		//
                    // Save the playlist
                    //
                    
                    setStatus(PlaylistStatus.SAVING);
             
                    // Saves whatever the last load or expansion left in currentPlaylist. A null
                    // playlist gives ERROR_SAVING.
                    final Playlist currentPlaylist = getCurrentPlaylist();
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				savePlaylist(currentPlaylist, filename);	        		

            	} else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
            		//
                    // Cancelling is handled in onStartCommand
                    //
             
				}
        }
    }    
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * the job the worker is running now. The cancel intent is still passed to super and queued,
     * and onHandleIntent does nothing with it.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	//
    	// Intercept ACTION_CANCEL to interrupt the worker thread
    	//
    	
		if (intent != null) {
			if ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction())) {
				cancelled = true;
				if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	   
    /**
     * The name is given to IntentService's worker thread.
     */
    public Radio267051_PlaylistManager() {
        super("Radio267051_PlaylistManager");
    }

}

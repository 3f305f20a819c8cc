package com.dev.app.najwa.karam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages the loading and expanding of playlists on a
 * background thread so operations don't slow down the app's UI thread.
 * Expanding, loading, and saving requests are wrapped into Intents, sent
 * to this service, and executed one at a time on a background thread.
 */
public class Audio373536_PlaylistManager extends IntentService {
	// Preference name used to save the status of playlist loading/expanding/saving
	private static final String PREF_NAME = "com.dev.app.najwa.karam.Audio373536.PlaylistManager";
	
	// Key associated with saving the status in preferences
	private static final String KEY_STATUS = "STATUS";
	
	// Local broadcast manager used to broadcast status of playlist loading, expanding, saving
	private LocalBroadcastManager broadcastManager;
	
	// The prefix of all actions
	private static final String ACTION_BASE = "com.dev.app.najwa.karam.Audio373536.PlaylistManager";
	
	// Action to load a playlist from a file
	// Extras:
	// 	FILENAME (the filename of the playlist)
	//  MAX_AGE_MILLISECS (the playlist is only used if it's younger than this)
	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	
	// Action to expand the currently loaded playlist
	// Extras:
	//  FILES_RES_ID (R.array.* for the array of file lists, one per track)
	//  TITLES_RES_ID (R.array.* for the array of title lists, one per track)
	//  DESCRIPTIONS_RES_ID (R.array.* for array of desc. lists, one per track)
	//  TRACK_TYPES_RES_ID (R.array.* for the array of track type lists, one per track)
	//  SAVE_AFTER_EXPANDING (optional)
	//  FILENAME (optional)
	// 		If SAVE_AFTER_EXPANDING is true and FILENAME is not empty,
	//		the playlist will be saved to disk after being expanded
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	
	// Action to attempt to cancel loading or expanding the playlist
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	
	// Action to save the currently loaded and expanded playlist to a file
	// Extras:
	//  FILENAME (the filename where the playlist will be saved)
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	
	/*
	 * These broadcasts are sent to listeners registed with LocalBroadcastManager
	 * when operations complete.
	 */
	// Broadcast sent upon successful loading of a new playlist
	// Extras: FILENAME (filename of the loaded playlist)
	// 		   PLAYLIST_ID (the id of the new playlist)
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
	
	// Broadcast sent when playlist could not be loaded, an extra and filename are attached
	// Extras: FILENAME (filename of playlist that was unable to be loaded)
	//		   STATUS (name of the PlaylistStatus describing the reason for failure)
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	
	// Broadcast sent upon successful expanding of the current playlist
	// Extras: PLAYLIST_ID (the id of the expanded playlist)
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";

	// Broadcast sent upon successful saving of the current playlist
	// Extras: FILENAME (the filename of saved playlist)
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
	
	// Broadcast sent when some error occurs during loading/expanding/saving
	// Extras: STATUS (name of the PlaylistStatus describing the error)
	// 		   FILENAME (filename of playlist [can be used for loading or saving])
	//		   PLAYLIST_ID (playlist_id of playlist [can be used for expanding])
	public static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
	
	// When playlist is loading or saving, this is the loader
	private volatile Playlist.PlaylistLoader loader;
	
	// When playlist is expanding, this is the expander
	private volatile Playlist.PlaylistExpander expander;
	
	// Status of the playlist
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set to true when CANCEL action is received, only cancels load/playlist
	private volatile boolean cancelled;
	
	// The current playlist, shared by all instances of the service
	private static Playlist currentPlaylist;

    /**
     * Creates the service and names its worker thread.
     */
    public Audio373536_PlaylistManager() {
        // The name labels the worker thread. IntentService runs onHandleIntent there for one
        // queued intent at a time, so load, expand and save never overlap.
        super("Audio373536_PlaylistManager");
    }
    
    /**
     * Creates an Intent to load a playlist
     * @param context The context to use
     * @param filename The filename of the playlist
     * @return The intent setup to load the playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// Intents built here always carry a max age of 0, which makes loadPlaylist skip the age
    	// check. The one-day default in onHandleIntent applies only when the extra is absent.
    	Intent result = new Intent(ACTION_LOAD, null,
    			context, Audio373536_PlaylistManager.class);
    	// Filename extra
    	result.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", filename);
    	// Max age in milliseconds extra
    	result.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return result;
    }
    
    /**
     * Loads a playlist according to the filename and max age in milliseconds parameters
     * @param filename The filename to attempt to load
     * @param maxAgeMillisecs The max age in milliseconds of a playlist
     * 		  that is eligble to be loaded. If 0 or less is passed, the age is not checked.
     * @return The loaded playlist or null upon failure
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Returns null on cancel, failed load, stale age or I/O error. Cancelled or failed loads
    	// return without changing the stored status; the other cases set STALE, NOT_FOUND or
    	// ERROR_LOADING.
    	Playlist result = null;
    	Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    	// Published to the volatile field before load starts, so onStartCommand and onDestroy,
    	// which run on the main thread, can mark this loader CANCELLED while it works.
    	this.loader = loader;
    	// Bail out if PlaylistLoader could not instantiate
		if (loader == null) {
			return null;
		}
    	// Possible failure cases
    	try {
    		// Get the current time
    		long millisecsTimeNow = System.currentTimeMillis();
    		// Attempt to load the playlist from the file
    		loader.load(this, filename);
    		if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
    		// Return if cancelled or not loaded
    		if (loader.isCancelled() || loader.hasError()) {
    			return result;
    		}
    		// Get the creation time of the playlist
        	long millisecsLoaded = loader.timestamp;
        	// The playlist age is not valid if time now is less than creation time
			long millisecsAge = millisecsTimeNow - millisecsLoaded;
    		// If max age parameter is greater than zero, it will be used to check the playlist age
    		if (maxAgeMillisecs > 0) {
    			// Ensure the age is valid and less than max age or bail
    			if ((millisecsAge < 0) || (millisecsAge > maxAgeMillisecs)) {
    				// Playlist is too old
    				setStatus(PlaylistStatus.STALE);
    				// Example: with the one-day limit of 86,400,000 ms, a loadTimeMillis
    				// 90,000,000 ms before now fails here. So does one later than now, whose age
    				// is negative.
    				return result;
    			}
    		}
    		// Parse and get the playlist
    		result = loader.getPlaylist(this);
    		// Playlist is fresh since we just loaded it
    		setStatus(PlaylistStatus.FRESH);
    		// Store the playlist in AudioService
    		AudioService.onPlaylistLoaded(result);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first or
			// the later clause would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			// An exception from load or getPlaylist leaves result null and skips
			// AudioService.onPlaylistLoaded.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Store the playlist returned
		return result;
    }
    
    /**
     * Retrieves the status stored in preferences
     * @param context The ContextWrapper to use
     * @return The status stored in shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// Default status value is UNKNOWN
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// Get the shared preferences
    	SharedPreferences prefs =
    			context.getSharedPreferences(
    					PREF_NAME,
    					Context.MODE_PRIVATE);
    	// If the shared preferences and the key requested are not null, get the key
    	if ((prefs != null) && prefs.contains(KEY_STATUS)) {
    		// Get the string saved
    		String status = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
    		// Store the status in the result
    		result = PlaylistStatus.valueOf(status);
    	}
    	// Read from preferences rather than the status field, so callers without this service
    	// instance see the last value setStatus wrote, or UNKNOWN if none was written. valueOf
    	// throws IllegalArgumentException for a stored string that names no PlaylistStatus
    	// constant.
    	return result;
    }
    
    /**
     * Retrieves prefix used for actions
     * @return Action prefix
     */
    public static String getActionPrefix() {
    	// Equals ACTION_BASE plus a trailing dot, so it prefixes every action and broadcast name
    	// in this class. Keep the two literals in step.
    	return "com.dev.app.najwa.karam.Audio373536.PlaylistManager.";
    }
    
    /**
     * Sets the playlist to reference to given parameter
     * @param playlist The playlist that should be set as the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Static, so the playlist outlives any one service instance and is seen by every caller in
    	// the process.
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to the disk
     * @param playlist The playlist to save
     * @param filename The filename to save the playlist at
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Bail out and set status on bad args
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
    		// Don't do anything and bail
    		setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast the error with the filename
			broadcastError(filename, null);
    		// filename may be null here. broadcastError then leaves FILENAME out of the intent.
    		return;
    	}
    	// Set status to save so observers can be notified
    	setStatus(PlaylistStatus.SAVING);
    	// Get a playlist loader
    	loader = new Playlist.PlaylistLoader(playlist);
    	// Bail out if loader could not instantiate
    	if (loader == null) {
    		return;
    	}
    	// status is SAVING for the whole save, so onDestroy leaves this loader running. Only
    	// ACTION_CANCEL in onStartCommand marks it CANCELLED.
    	try {
    		// Save the playlist to disk
			loader.save(this, filename);
			// Playlist was saved
	    	setStatus(PlaylistStatus.SAVED);
			// Broadcast that the playlist was saved
	    	Intent i = new Intent();
	    	// Set the action
	    	i.setAction(BROADCAST_PLAYLIST_SAVED);
	    	// Set default category
	    	i.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Add the filename as an extra
	    	i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME",
	    			filename);
	    	// Broadcast that playlist was saved and filename was used
	    	broadcastManager.sendBroadcast(i);
	    	// Returning here keeps the error status and broadcast below for the IOException path
	    	// only.
	    	return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// Playlist could not be saved
    	setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast the error with the filename but no playlist id
		broadcastError(filename, null);
    }
    
    /**
     * Sets the playlist status
     * @param newStatus The status of the playlist (e.g. LOADING, STALE)
     */
    private void setStatus(PlaylistStatus newStatus) {
    	// Store the status
    	status = newStatus;
    	// Get the shared preferences
    	SharedPreferences prefs =
    			getSharedPreferences(
    					PREF_NAME,
    					Context.MODE_PRIVATE);
    	// Get an editor if the shared preferences themselves are not null
    	if (prefs != null) {
    		// commit() writes synchronously. All callers run on the worker thread, so the wait
    		// doesn't block the UI, and the stored value is in place before any broadcast that
    		// follows. The field is set first because broadcastError reads it.
    		SharedPreferences.Editor editor = prefs.edit();
    		// Apply the changes if an editor is available
    		if (editor != null) {
    			// Set the status to the status requested
    			editor.putString(KEY_STATUS, newStatus.name());
    			// Persist changes
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Broadcasts an error during loading, expanding, or saving
     * @param filename The filename of the playlist to load or to save to
     * 		  Can be null if only broadcasting playlist_id (expanding)
     * @param playlistId The playlist id of the playlist that could not be expanded
     * 		  Can be null if only broadcasting filename (loading, saving)
     */
    private void broadcastError(String filename, String playlistId) {
    	// STATUS comes from the status field, so callers must call setStatus before this to report
    	// the right error.
    	Intent i = new Intent();
    	// Set the action
    	i.setAction(BROADCAST_ERROR);
    	// Set default category
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	// Set the status as an extra
    	i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS", status.name());
    	// Only attempt to add filename if not null
    	if (filename != null) {
    		// Add the filename as an extra
    		i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", filename);
    	}
    	// Only attempt to add playlist_id if not null
    	if (playlistId != null) {
    		// Add the playlist_id as an extra
    		i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	// Broadcast the error
    	broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Returns the current playlist
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
    	// null until a load succeeds. After a successful expand it holds the expanded playlist.
    	return currentPlaylist;
    }
    
    /**
     * Returns true if EXPAND service action is currently running
     * @param context The context to use to get status
     * @return True if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
    	// Only an expanding playlist means we're expanding
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is loading or expanding
     * @param context The context to use to get status
     * @return True if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	// Get the status of the playlist
    	PlaylistStatus status = getStatus(context);
    	// Check for loading or expanding
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if the playlist is saving or expanding
     * @param context The context to use to get status
     * @return True if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	// Get the status of the playlist
    	PlaylistStatus status = getStatus(context);
    	// Check for saving or expanding
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
    	// broadcastManager is set here, before onStartCommand can queue the first intent, so the
    	// worker thread never reads it unset.
    	super.onCreate();
    	// Get the local broadcast manager to broadcast status
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
    	// Attempt to stop a loader if it's running and not saving
    	if (status != PlaylistStatus.SAVING &&
    			(loader != null) &&
    			(loader.isRunning() || loader.isPending())) {
    		// Checks this instance's status field, not preferences. A loader whose status is
    		// SAVING is left to finish; any other running loader is marked CANCELLED.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// Attempt to stop an expander if it's running
    	if ((expander != null) && (expander.isRunning() || expander.isPending())) {
    		// Will stop a expanding playlist if it's running
    		expander.cancel();
    	}
    	// Stop service
    	super.onDestroy();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			String action = intent.getAction();
			// Status becomes LOADING before validation, so isLoadingOrExpanding reports true for
			// the whole request. Without the extra, max age is 86,400,000 ms (24 × 60 × 60 ×
			// 1000).
			if (ACTION_LOAD.equals(action)) {
				// Loading a new playlist
				// Set status so PlaylistManager can see its container is loading
		    	setStatus(PlaylistStatus.LOADING);
				// Get filename from the intent
				String filename = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME");
				// Get max age from intent, one day by default
				long maxAgeMillisecs = intent.getLongExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// Stop if filename is invalid
				if ((filename == null) || "".equals(filename)) {
					// Set status to error since intent had invalid filename
			    	setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error, didn't have a filename
					broadcastError(filename, null);
					// filename is null or empty here. The error broadcast carries FILENAME only if
					// it is non-null.
					return;
				}
	    		// Load the playlist, checking its age against the max age
	    		Playlist result = loadPlaylist(filename, maxAgeMillisecs);
	    		// Was loading or expanding cancelled
	    		if (cancelled || (loader != null && loader.isCancelled()) ||
	    				(expander != null) && (expander.isCancelled())) {
	    			// Set status to cancelled
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			// Broadcast load cancelled and return
    				broadcastError(filename, null);
	    			// Cancellation wins over the load result: a playlist loaded before the cancel
	    			// was noticed is not made current or broadcast as loaded.
	    			return;
	    		}
	    		// Result could be null which means loading failed
				if (result != null) {
					// Broadcast that playlist was loaded
				    Intent i = new Intent();
				    // Set the action
				    i.setAction(BROADCAST_PLAYLIST_LOADED);
				    // Set default category
				    i.addCategory(Intent.CATEGORY_DEFAULT);
				    // Store the playlist in case of load after recreating activity
				    setCurrentPlaylist(result);
				    // Add the filename as an extra
				    i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", filename);
				    // Add playlist_id as extra
				    i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.PLAYLIST_ID", result.id);
				    // Broadcast that playlist was loaded and filename was used
				    broadcastManager.sendBroadcast(i);
				} else {
	    			// Broadcast that playlist was not loaded
	    		    Intent i = new Intent();
	    		    // Set the action
	    		    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		    // Set default category
	    		    i.addCategory(Intent.CATEGORY_DEFAULT);
	    		    // Set the status as an extra
	    		    i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.STATUS", status.name());
	    		    // Set the filename as an extra
	    		    i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME", filename);
	    		    // Broadcast that playlist was not loaded and filename was used
	    		    broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the currently loaded playlist
				// Store that we are expanding the playlist
		    	setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist currently being managed
				Playlist originalPlaylist = currentPlaylist;
				// Playlist id used to notify listeners
				String playlistId = null;
				// Bail out and set status and broadcast error if null
				if (originalPlaylist != null) {
					// Reads the static field once into a local, so the whole expansion works on
					// one playlist even if setCurrentPlaylist runs meanwhile. Past this check
					// originalPlaylist is non-null.
					playlistId = originalPlaylist.id;
				} else {
					// Not expanding a playlist
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error with no filename
					broadcastError(null, null);
					// Nothing has been loaded, so the error carries neither filename nor playlist
					// id.
					return;
				}
				// Store the filenames of the files to be expanded
				int originalFilesResId = 0;
				// Store the titles of the files to be expanded
				int originalTitlesResId = 0;
				// Store the descriptions of the files to be expanded
				int originalDescriptionsResId = 0;
				// Store the track types of the files to be expanded
				int originalTrackTypesResId = 0;
				// Get files extra from intent
				originalFilesResId = intent.getIntExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID", originalFilesResId);
				// Get titles extra from intent
				originalTitlesResId = intent.getIntExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID", originalTitlesResId);
				// Get descriptions extra from intent
				originalDescriptionsResId = intent.getIntExtra("com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", originalDescriptionsResId);
				// Get track types extra from intent
				originalTrackTypesResId = intent.getIntExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID", originalTrackTypesResId);
				// The filename to save after expansion
				String filename = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME");
				// Should the playlist be saved? Default is no
				boolean shouldSave = false;
				// If filename was supplied, save the playlist after expanding
				if (!"".equals(filename)) {
					// Whether to save or not depends on extra in intent
					shouldSave = intent.getBooleanExtra("com.dev.app.najwa.karam.PlaylistManager" +
							".extra.SAVE_AFTER_EXPANDING", shouldSave);
				}
				// All four resource ids must be supplied. A missing one stays 0, and
				// getStringArray(0) throws Resources.NotFoundException. A null FILENAME passes the
				// emptiness test above, so SAVE_AFTER_EXPANDING alone decides, and savePlaylist
				// then reports ERROR_SAVING.
				Playlist playlist = null;
				// Was the expansion cancelled?
	    		if (cancelled) {
	    			// Set status to cancelled
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			// Broadcast expansion cancelled
    				broadcastError(null, originalPlaylist.id);
    				return;
	    		} else if (originalPlaylist != null) {
					// Resources provide the string arrays to expand with
					Resources resources = getResources();
					if (resources != null) {
						// Get an expander builder
						expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
						// Skip if bad expander
						if (expander != null) {
							// Read files extra from package
							String[] files = resources.getStringArray(originalFilesResId);
							// Read titles extra from package
							String[] titles = resources.getStringArray(originalTitlesResId);
							// Read descriptions extra from package
							String[] descriptions = resources.getStringArray(originalDescriptionsResId);
							// Read track types extra from package
							String[] trackTypes = resources.getStringArray(originalTrackTypesResId);
							// Setup the playlist builder, doesn't yet copy over the tracks though
							expander.annotation = originalPlaylist.annotation;
							expander.info = originalPlaylist.info;
							expander.creator = originalPlaylist.creator;
							expander.image = originalPlaylist.image;
							// Add the tracks from the string arrays and get the final, expanded playlist
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
	    		// Was the expansion cancelled?
				if ((expander != null) && expander.isCancelled()) {
					// Set status to cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast expansion cancelled and return
					broadcastError(null, playlistId);
					// A cancelled expansion leaves currentPlaylist unchanged and never saves.
					return;
				} else if (playlist != null){
					// Playlist was expanded
	 				setStatus(PlaylistStatus.EXPANDED);
					// Pass the expanded playlist to AudioService
					AudioService.onPlaylistExpanded(playlist);
					// Notify listeners by broadcasting that playlist was expanded
					if (playlist != null) {
						// Broadcast that playlist was expanded
					    Intent i = new Intent();
					    // Set the action
					    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    // Set default category
					    i.addCategory(Intent.CATEGORY_DEFAULT);
					    // Set the new playlist object to the expanded version
					    currentPlaylist = playlist;
					    // Add playlist id as an extra
					    i.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    // Broadcast that playlist was expanded
					    broadcastManager.sendBroadcast(i);
					}
					// Should the playlist be saved after being expanded?
					if (shouldSave) {
						// Save the new, expanded playlist
						savePlaylist(playlist, filename);
						// Don't continue since saving happens last
						return;
					}
					// Reached only without a save, so status stays EXPANDED. currentPlaylist was
					// switched to the expanded playlist before the broadcast, so receivers calling
					// getCurrentPlaylist get it.
					return;
				} else {
					// Playlist could not be expanded due to an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error with no filename
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set status to saving so we can broadcast status update
				setStatus(PlaylistStatus.SAVING);
				// Filename to save to
				String filename = intent.getStringExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME");
				// Save the current playlist
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the running job; the volatile fields carry the flags to the
		// worker. stopSelf() with no id stops the service even with intents still queued. The
		// CANCEL intent is still passed to super, and onHandleIntent ignores it.
		if (intent != null) {
			// Get the action from the intent
			String action = intent.getAction();
			// Check if the action code is cancel
			if (ACTION_CANCEL.equals(action)) {
				// Service was cancelled
				cancelled = true;
				// Stop loading playlist
				if (loader != null) {
					// Cancel playlist loading
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Stop expanding
				if (expander != null) {
					// Cancel expanding
					expander.cancel();
				}
				// Stop the intent service immediately
				stopSelf();
			}
		}
		// Run intent service normally
		return super.onStartCommand(intent, flags, startId);
	};

}

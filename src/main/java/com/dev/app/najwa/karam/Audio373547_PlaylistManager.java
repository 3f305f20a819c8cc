/*
 * Runs playlist work (load from file, expand with tracks from resource arrays, save to file) one
 * intent at a time on the IntentService worker thread, chosen by the intent's action, and reports
 * each outcome as a local broadcast. Progress is kept in a volatile status field and mirrored into
 * SharedPreferences by setStatus, so the static isLoading, isExpanding and isSaving queries can
 * read it from other components without the service instance. The current playlist lives in a
 * static field that load and expand replace and that expand and save read, so an expand or save
 * needs an earlier successful load. Cancel intents are handled on the main thread in
 * onStartCommand, which flags the running tasks while onHandleIntent is busy.
 */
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

public class Audio373547_PlaylistManager extends IntentService {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it is used only when a load intent carries no
     * age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL takes effect in
     * onStartCommand before the intent is queued.
     */
    static final String ACTION_LOAD = "com.dev.app.najwa.karam.Audio373547.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dev.app.najwa.karam.Audio373547.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dev.app.najwa.karam.Audio373547.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dev.app.najwa.karam.Audio373547.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.dev.app.najwa.karam.Audio373547.PlaylistManager.broadcast.ERROR";

    /**
     * Extras read from incoming intents and written into outgoing broadcasts.
     */
    static final String EXTRA_PARAM_FILENAME = "com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PARAM_MAX_PLAYLIST_AGE = "com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PARAM_STATUS = "com.dev.app.najwa.karam.PlaylistManager.extra.STATUS";
    static final String EXTRA_PARAM_PLAYLIST_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_PARAM_FILES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_PARAM_TITLES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the persisted status under KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.dev.app.najwa.karam.Audio373547.PlaylistManager";

    /**
     * Static so the playlist outlives a service instance, which stops once its queue is empty;
     * load and expand replace it before broadcasting.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcaster = null;
    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * The loader is kept in a field so onStartCommand and onDestroy can mark it cancelled from the
     * main thread; savePlaylist reuses this field for its saver.
     */
    private volatile Playlist.PlaylistLoader loadTask = null;
    private volatile Playlist.PlaylistExpander expandTask = null;

    public Audio373547_PlaylistManager() {
        super("Audio373547_PlaylistManager");
    }

    // Intent creation for loading a saved playlist, with no age limit
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio373547_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        // A zero age turns off the staleness check, since loadPlaylist compares ages only when the
        // limit is above zero.
        intent.putExtra(EXTRA_PARAM_MAX_PLAYLIST_AGE, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the status set to ERROR_LOADING, STALE, NOT_FOUND,
     * or left at LOADING after a cancel. Only a FRESH result reaches AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Current time, to compare against the playlist's timestamp
                long reqTimePoint = System.currentTimeMillis();

                // A missing file ends up as NOT_FOUND; any other read failure is ERROR_LOADING.
                loadTask.load(this, fileName);
                if (loadTask.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled or failed read returns null; only a failed one changes the status.
                // The caller then checks for cancellation.
                if (!loadTask.isCancelled() && !loadTask.hasError()) {
                    // If the playlist was written too long ago, it is stale.
                    if ( maxAgeMillisecs > 0 ) {
                        // Example: limit 86,400,000 and a file written 90,000,000 ms before the
                        // request gives diff above the limit, so STALE. A timestamp later than the
                        // request makes diff negative and is stale as well.
                        long diff = reqTimePoint - loadTask.timestamp;
                        if (diff < 0 || diff > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // The playlist is built only after the age check passes, so a stale file is
                    // never handed on.
                    playlist = loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the new playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Access the persistent state
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // setStatus stores name(), so the stored string turns back into the same constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public static String getPrefix() {
        return "com.dev.app.najwa.karam.Audio373547.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name fails straight away as ERROR_SAVING with an
     * error broadcast. On success the status becomes SAVED and a saved broadcast carries the file
     * name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;

        // Save to the supplied filename
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast an intent to notify the UI
                    Intent extIntent = new Intent();
                    extIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    extIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    extIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                    // broadcaster is set in onCreate, which runs before any intent is handled.
                    broadcaster.sendBroadcast(extIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,null);
        }
    }

    /**
     * The memory copy serves this instance; the persisted copy serves the static queries. commit()
     * writes synchronously, so the new value can be read as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Keep the status in memory
        status = newStatus;

        // Update the persistent state
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status, so receivers can tell which step failed.
     * File name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Notify the UI of the error and the current status
        Intent extIntent = new Intent();
        extIntent.setAction(BROADCAST_ERROR);
        extIntent.addCategory(Intent.CATEGORY_DEFAULT);
        extIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (null != fileName) {
            extIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        }
        if (null != playlistId) {
            extIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(extIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Each query reads the persisted status, not the instance field, so it works when the service
     * is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel reaches tasks that onHandleIntent is running on the
     * worker thread. The intent is still passed to super and queued; onHandleIntent does nothing
     * for CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels tasks that are pending or running, but leaves the loader alone while the status is
     * SAVING so a save in progress can finish writing.
     */
    @Override
    public void onDestroy() {
        // Do not interrupt storing existing playlist data
        if (status != PlaylistStatus.SAVING &&
                loadTask != null &&
                (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null &&
                (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // Load: the status is LOADING throughout, then one broadcast reports loaded, not loaded,
        // or error.
        if (ACTION_LOAD.equals(action)) {
            // Set the status for this task
            setStatus(PlaylistStatus.LOADING);

            // Validate input
            String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // passes 0.
            long maxPlaylistAge = intent.getLongExtra(EXTRA_PARAM_MAX_PLAYLIST_AGE,
                    DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            if (fileName != null && !"".equals(fileName)) {
                playlist = loadPlaylist(fileName, maxPlaylistAge);

                // Checked before the result, so a cancelled load reports CANCELLED_LOADING, not
                // "not loaded".
                if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
                        (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast an intent to notify the UI
                            Intent extIntent = new Intent();
                            extIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            extIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            extIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                            extIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(extIntent);
                        }
                    } else {
                        // Report playlist not loaded along with the status
                        Intent extIntent = new Intent();
                        extIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        extIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // if the read was cancelled.
                        extIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                        extIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                        broadcaster.sendBroadcast(extIntent);
                    }
                }
            } else {
                // A null or empty file name is reported as ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist = null;

            // Set the status for this task
            setStatus(PlaylistStatus.EXPANDING);

            // Read once, so the whole expand works on a single playlist even if the static field
            // changes.
            Playlist currentPlaylist = loadedPlaylist;
            if (currentPlaylist != null) {
                // Extract task parameters
                String playlistId = currentPlaylist.id;
                // A missing resource id extra defaults to 0.
                int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Only an empty name turns saving off. A null name with the flag set still calls
                // savePlaylist, which then reports ERROR_SAVING.
                boolean doSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before building skips the expansion and reports
                // CANCELLED_EXPANDING with the playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,currentPlaylist.id);
                    return;

                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title, then
                        // copies its other properties, so the expanded playlist keeps them.
                        expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expandTask != null) {
                            String[] fileURLs = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Carry the playlist's properties over to the expander
                            expandTask.creator = currentPlaylist.creator;
                            expandTask.annotation = currentPlaylist.annotation;
                            expandTask.info = currentPlaylist.info;
                            expandTask.image = currentPlaylist.image;

                            // The four resource arrays are passed together as the new tracks'
                            // files, titles, descriptions and types.
                            playlist = expandTask.addTracks(fileURLs, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Update status message after expansion
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);

                } else if ( playlist != null ) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before the UI broadcast is sent.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Broadcast an intent to notify the UI
                        Intent extIntent = new Intent();
                        extIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        extIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save writes
                        // the expanded version.
                        loadedPlaylist = playlist;
                        extIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(extIntent);
                    }
                    // Saving comes after the expanded broadcast, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (doSave) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // With nothing loaded there is nothing to expand; the error broadcast carries
                // neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
            }
        } else
            if (ACTION_SAVE.equals(action)) {
                // Set the status for this task
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is in the static field; if nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                Playlist playlist = loadedPlaylist;
                savePlaylist(playlist, fileName);
            } else
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
    }
}

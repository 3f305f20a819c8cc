/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time.
 * Each outcome goes out as a local broadcast, and the current PlaylistStatus is written to
 * SharedPreferences so the static helpers can report progress from other components. LOAD reads a
 * file through Playlist.PlaylistLoader, drops it if it is older than the requested age and, on
 * success, stores it in the static current playlist. EXPAND builds a new playlist from that
 * current playlist plus string-array resources and can save the result. SAVE writes the current
 * playlist, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, flagging the active loader or expander that the queued work checks afterwards.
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

public class Audio373541_PlaylistManager extends IntentService {
    /*
     * Broadcasts are sent to notify the UI of state changes.
     */
    static final String BROADCAST_PACKAGE_PREFIX = "com.dev.app.najwa.karam.Audio373541.PlaylistManager.broadcast.";
    static final String BROADCAST_MANAGER_ERROR = BROADCAST_PACKAGE_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_PREFIX + "PLAYLIST_SAVED";
    static final String EXTRA_PACKAGE_PREFIX = "com.dev.app.najwa.karam.PlaylistManager.extra.";
    static final String EXTRA_MANAGER_STATUS = EXTRA_PACKAGE_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PACKAGE_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PREF_STATUS = "STATUS";
    /**
     * Default maximum playlist age in milliseconds (86,400,000 ms = 24 hours), used only when a
     * LOAD intent carries no max-age extra.
     */
    static final int PLAYLIST_DURATION_AGE_CONST = 86400000;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
     * nothing resets it to false in this instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; only a successful LOAD or EXPAND replaces it from
     * inside the service.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio373541_PlaylistManager() {
        super("Audio373541_PlaylistManager");
        this.cancelled = false;
        this.loader = null;
        this.expander = null;
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passes a max age of 0, and loadPlaylist skips the age check when maxAge is not positive, so
     * playlists loaded through this intent are never reported STALE.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.dev.app.najwa.karam.Audio373541.PlaylistManager.action.LOAD", null,
                context, Audio373541_PlaylistManager.class);
        intent.putExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_FILENAME, playlistFilename);
        intent.putExtra("com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on a loader error, cancellation, stale data, a missing file or an IOException,
     * leaving the reason in status; onHandleIntent reads that status for its broadcasts.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) return playlist;
        try {
            // Time is taken before the load, so the time spent loading does not add to the
            // measured age.
            final long currentTime = System.currentTimeMillis();
            this.loader.load(this, playlistFilename);
            // A loader error is stored as ERROR_LOADING. onHandleIntent then decides whether this
            // counts as a cancellation.
            if (this.loader.hasError()) updateStatus(PlaylistStatus.ERROR_LOADING);
            if (this.loader.isCancelled() || this.loader.hasError())
                return playlist;
            final long ageInMS = currentTime - this.loader.timestamp;
            // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before currentTime give an
            // age above maxAge, so the result is STALE. A timestamp later than currentTime gives a
            // negative age and is also treated as stale.
            if ((maxAge > 0) && ((ageInMS < 0) || (ageInMS > maxAge))) {
                updateStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.loader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent sets currentPlaylist
            // and sends the LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException fnf) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException error) {
            error.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper
                .getSharedPreferences("com.dev.app.najwa.karam.Audio373541.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final boolean hasStatus = sharedPrefs.contains(Audio373541_PlaylistManager.EXTRA_PREF_STATUS);
            if (hasStatus) {
                final String enumValueStr = sharedPrefs.getString(Audio373541_PlaylistManager.EXTRA_PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(enumValueStr);
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.dev.app.najwa.karam.Audio373541.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio373541_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast,
     * and nothing is written.
     */
    private void savePlaylist(final Playlist playlist, final String outputFilename) {
        if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving. onDestroy leaves it alone while status is SAVING,
        // but a CANCEL in onStartCommand still marks it cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) return;
        try {
            this.loader.save(this, outputFilename);
            // SAVED is stored before the broadcast goes out, so a receiver that calls readStatus
            // sees the final state.
            updateStatus(PlaylistStatus.SAVED);
            final Intent responseIntent = new Intent();
            responseIntent.setAction(Audio373541_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_FILENAME, outputFilename);
            broadcastManager.sendBroadcast(responseIntent);
        } catch (final IOException error) {
            error.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
        }
    }

    /**
     * The status is kept both in the field, which supplies broadcast extras, and in preferences,
     * which the static helpers read. commit writes synchronously, so another thread reading
     * afterwards sees the new value.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences sharedPrefs = this.getSharedPreferences(
                "com.dev.app.najwa.karam.Audio373541.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            final boolean hasEditor = editor != null;
            if (hasEditor) {
                editor.putString(Audio373541_PlaylistManager.EXTRA_PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever updateStatus last stored, so every caller sets an error status
     * before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent responseIntent = new Intent();
        responseIntent.setAction(Audio373541_PlaylistManager.BROADCAST_MANAGER_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(Audio373541_PlaylistManager.EXTRA_MANAGER_STATUS, this.status.name());
        if (filename != null)
            responseIntent.putExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_FILENAME, filename);
        if (playlistId != null)
            responseIntent.putExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(responseIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio373541_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here as well, so during an expand both isLoading and isSavingOrExpanding
     * return true.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; the IntentService lifecycle runs onCreate before any
        // onHandleIntent call.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                // The loader is cancelled by setting its state directly, which is what isCancelled
                // later reports back in onHandleIntent.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.action.LOAD".equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String playlistFilename = intent.getStringExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
            // When the extra is absent, max age falls back to the 24-hour default.
            // createLoadIntent always supplies 0, which turns the check off.
            final long maxPlaylistAge = intent.getLongExtra(
                    "com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    Audio373541_PlaylistManager.PLAYLIST_DURATION_AGE_CONST);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAge);
            // Cancellation overrides the result: a playlist that was loaded is still dropped, and
            // the status becomes CANCELLED_LOADING. The expander is checked too because the field
            // may still hold one from an earlier EXPAND in this instance.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            if (playlist != null) { // Valid
                if (playlist != null) { // Non null

                    final Intent responseIntent = new Intent();
                    responseIntent.setAction(Audio373541_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared current playlist changes only on success; a failed load leaves
                    // the previous one in place.
                    Audio373541_PlaylistManager.currentPlaylist = playlist;
                    responseIntent.putExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_FILENAME, playlistFilename);
                    responseIntent.putExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(responseIntent);

                }

            } else {
                final Intent responseIntent = new Intent();
                responseIntent.setAction(Audio373541_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers can tell why nothing loaded from this status, for example NOT_FOUND,
                // STALE or ERROR_LOADING.
                responseIntent.putExtra(Audio373541_PlaylistManager.EXTRA_MANAGER_STATUS, this.status.name());
                responseIntent.putExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_FILENAME, playlistFilename);
                this.broadcastManager.sendBroadcast(responseIntent);
            }

        } else if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            final Playlist template = Audio373541_PlaylistManager.currentPlaylist;
            final boolean hasTemplate = template != null;
            if (!hasTemplate) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;
            final String templateId = template.id;
            // Resource ids default to 0 when the caller leaves them out.
            final int filesArrayId = intent.getIntExtra("com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesArrayId = intent.getIntExtra("com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsArrayId = intent.getIntExtra(
                    "com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesArrayId = intent.getIntExtra(
                    "com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String outputFilename = intent.getStringExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
            // Example: filename "out.xspf" with the flag true saves; "" with the flag true does
            // not. A null filename passes this test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(outputFilename) && intent.getBooleanExtra(
                            "com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            // A CANCEL that arrived before this point stops the work before any resources are
            // read.
            if (this.cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            } else if (template != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    this.expander =
                            new Playlist.PlaylistExpander(template.id, template.title);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesArrayId);
                        final String[] titles = resources.getStringArray(titlesArrayId);
                        final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                        final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                        // Creator, info, annotation and image come from the template, so the
                        // expanded playlist keeps its metadata and only the tracks change.
                        this.expander.creator = template.creator;
                        this.expander.info = template.info;
                        this.expander.annotation = template.annotation;
                        this.expander.image = template.image;
                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build, so a cancel during track building discards the result even when
            // a playlist was produced.
            if (this.expander != null && this.expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templateId);
                return;
            }
            if (playlist != null) { // Valid
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then currentPlaylist is replaced and EXPANDED is
                // broadcast. Receivers calling getCurrentPlaylist therefore get the new playlist.
                AudioService.onPlaylistExpanded(playlist);
                final boolean hasNewPlaylist = playlist != null;
                if (hasNewPlaylist) {
                    final Intent responseIntent = new Intent();
                    responseIntent.setAction(Audio373541_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio373541_PlaylistManager.currentPlaylist = playlist;
                    responseIntent.putExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(responseIntent);
                }
                if (saveAfterExpanding) {
                    // Saving runs after the EXPANDED broadcast, so that broadcast always comes
                    // before SAVED or the save error, and the stored status ends as SAVED or
                    // ERROR_SAVING.
                    savePlaylist(playlist, outputFilename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, templateId);
                return;
            }

        } else if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever the shared current playlist is at this moment. With none set,
            // savePlaylist reports ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            final Playlist playlist = Audio373541_PlaylistManager.currentPlaylist;
            final String outputFilename = intent.getStringExtra(Audio373541_PlaylistManager.EXTRA_PLAYLIST_FILENAME);
            savePlaylist(playlist, outputFilename);
        } else if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still running on the worker thread. The CANCEL intent itself still reaches
     * onHandleIntent later, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null)) {
            final String action = intent.getAction();
            if ("com.dev.app.najwa.karam.Audio373541.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                    this.expander.cancel();
                // Stopping leads to onDestroy, which cancels a pending or running expander and,
                // unless a save is in progress, the loader.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}

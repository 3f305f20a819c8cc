/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, one at a time, and reports each outcome as a local broadcast. Every step writes a
 * PlaylistStatus both to a field and to SharedPreferences, so the static isXxx and getStatus
 * helpers can read progress from any context without a service instance. The playlist that was
 * last loaded or expanded is kept in a static field shared by all callers. An expand reads that
 * playlist, so a load or setCurrentPlaylist must come first. A cancel intent is handled in
 * onStartCommand on the main thread, so it can stop work that is already running on the worker.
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

public class Audio373514_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.action.LOAD";

    private static final String ACTION_CANCEL = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ACTION_ERROR = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.dev.app.najwa.karam.PlaylistManager.extra.STATUS";

    private static final String KEY_PREFIX = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.";

    private static final String PREFS_NAME = "com.dev.app.najwa.karam.Audio373514.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * 24 hours (24 × 60 × 60 × 1000 ms), used when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    private static final String ACTION_EXPAND = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.action.SAVE";

    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dev.app.najwa.karam.Audio373514.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;

    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Static, so the playlist outlives each service instance and is shared with the static getters
     * and setters.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set only from onStartCommand on a cancel intent; onHandleIntent checks it between steps.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so the status must be set before they send.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio373514_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    public Audio373514_PlaylistManager() {
        super("Audio373514_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, unreadable or stale, and also when the loader is
     * cancelled or fails. A cancel leaves the status unchanged; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        // Stored in the field, not a local, so a cancel arriving on the main thread can reach this
        // loader while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Time is taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
                    // A saved playlist older than maxAgeMS (or dated in the future) is stale.
                    long age = now - playlistLoader.timestamp;
                    // Example: now 10,000, timestamp 4,000, maxAgeMS 5,000 gives age 6,000, so
                    // STALE and null is returned; a timestamp of 12,000 gives age -2,000, also
                    // STALE.
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hands the playlist to AudioService before onHandleIntent broadcasts the
                        // load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    /**
     * Reads the persisted value, not the field, so it works from any component; it returns UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus val = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(KEY_STATUS)) {
            val = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return val;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio373514_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null or empty filename, or a null playlist, gives ERROR_SAVING and an error broadcast
     * without touching storage; otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            error = false;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy sees SAVING and does not cancel this loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is set before the preference, and commit writes synchronously, so a status read
     * straight after this call matches.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failing status first; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio373514_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they show what the service last recorded even
     * when it is no longer running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && //
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && //
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Recorded first so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMS = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Cancellation is tested before the null result, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist set another status.
                    if (cancelled || //
                            (playlistLoader != null && playlistLoader
                                    .isCancelled()) || //
                            (playlistExpander != null && playlistExpander
                                    .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra carries what loadPlaylist left, such as NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        Intent _intent = new Intent();
                        _intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        _intent.addCategory(Intent.CATEGORY_DEFAULT);
                        _intent.putExtra(EXTRA_STATUS, status.name());
                        _intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(_intent);
                    } else {
                        if (playlist != null) {
                            Intent _intent = new Intent();
                            _intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            _intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            Audio373514_PlaylistManager.currentPlaylist = playlist;
                            _intent.putExtra(EXTRA_FILENAME, filename);
                            _intent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(_intent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the shared playlist, so it needs an earlier successful load
                // or setCurrentPlaylist.
                final Playlist playlist = Audio373514_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && //
                            intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    // A cancel received before expansion starts ends the intent here, with no
                    // expanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while tracks are added.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                            if (playlistExpander != null) {

                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);

                                // Playlist-level fields are copied from the source, so the
                                // expanded playlist keeps them along with the added tracks.
                                playlistExpander.creator = playlist.creator;
                                playlistExpander.info = playlist.info;

                                playlistExpander.annotation = playlist.annotation;
                                playlistExpander.image = playlist.image;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander is reported as a cancel even when build returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent _intent = new Intent();
                            _intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            _intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist becomes the expanded one before the broadcast
                            // and before any save.
                            Audio373514_PlaylistManager.currentPlaylist = expandedPlaylist;
                            _intent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(_intent);
                        }

                        // Saving runs on this same worker call, so the SAVING status follows
                        // EXPANDED without a gap for another intent.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when its inputs are bad.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio373514_PlaylistManager.currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    // The loader's state is written directly, while the expander is cancelled
                    // through its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; onDestroy then runs its own checks on the loader and
                // expander.
                this.stopSelf();
                // The cancel intent is still passed on to IntentService, which queues it;
                // onHandleIntent takes no action for it.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}

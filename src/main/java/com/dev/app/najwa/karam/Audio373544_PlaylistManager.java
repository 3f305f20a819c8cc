/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through in-process broadcasts. Callers start the service with an ACTION_ intent plus extras, and
 * onHandleIntent sends it to loadPlaylist, the resource-driven expansion branch or savePlaylist.
 * Each path records its progress through setStatus, which updates the volatile field and a
 * SharedPreferences copy that the static helpers read. The static currentPlaylist holds the last
 * loaded or expanded playlist and is the input for EXPAND and SAVE, so it must be set by a load or
 * by setCurrentPlaylist before those actions have anything to work on. CANCEL is caught in
 * onStartCommand so it can flag work that is already running instead of waiting in the queue.
 */
package com.dev.app.najwa.karam;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio373544_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; CANCEL is also matched earlier, in
     * onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.dev.app.najwa.karam.Audio373544.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.dev.app.najwa.karam.Audio373544.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.dev.app.najwa.karam.Audio373544.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.dev.app.najwa.karam.Audio373544.PlaylistManager.action.SAVE";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process see them; ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS holding a PlaylistStatus
     * name.
     */
    public static final String BROADCAST_ERROR = "com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.najwa.karam.Audio373544.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix does
     * not match them. The *_RES_ID extras are string-array resource ids, read only by EXPAND.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dev.app.najwa.karam.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file and key that hold the last status name written by setStatus;
     * getStoredStatus reads it back.
     */
    private static final String SHARED_PREFERENCES = "com.dev.app.najwa.karam.Audio373544.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives any one service instance and can be read by the static accessors; it
     * is replaced after a successful load or expansion and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the latest setStatus call; broadcasts report it through EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio373544_PlaylistManager() {
        super("Audio373544_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio373544_PlaylistManager.ACTION_LOAD, null, context, Audio373544_PlaylistManager.class);
        intent.putExtra(Audio373544_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so this intent accepts a
        // saved file of any age; an intent without this extra falls back to one day in
        // onHandleIntent.
        intent.putExtra(Audio373544_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when cancelled, failed, stale or missing. Status is set here for stale, not
     * found, I/O failure and loader error, but left unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        boolean stale;
        Playlist result = null;
        PlaylistStatus newStatus = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load runs, so age is measured from when the request
                // started rather than after reading finished.
                long time = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Cancellation is checked before the error flag; a cancelled load returns null
                // with status unchanged, so onHandleIntent can report CANCELLED_LOADING.
                if (playlistLoader.isCancelled()) {
                    return null;
                } else if (playlistLoader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                } else {
                    // Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before
                    // time, age is 90000000 and the playlist is stale; a negative age, from a
                    // timestamp later than time, also counts as stale.
                    long age = time - playlistLoader.timestamp;
                    if (maxAgeMilliSecs > 0) {
                        if (age < 0) {
                            stale = true;
                        } else {
                            stale = age > maxAgeMilliSecs;
                        }
                        if (stale) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // The playlist is built only after the freshness test passes, and AudioService
                    // is told of it; storing it in currentPlaylist and broadcasting are left to
                    // the caller.
                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                    return result;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return result;
    }

    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(Audio373544_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (settings == null) {
            return result;
        }
        // setStatus always stores status.name(), so valueOf maps the stored string back to the
        // same constant; a missing key yields UNKNOWN.
        return settings.contains(Audio373544_PlaylistManager.STATUS_KEY) ? PlaylistStatus.valueOf(settings.getString(Audio373544_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : result;
    }

    public static String getActionPrefix() {
        // Cuts ACTION_LOAD just before "action.LOAD", which gives
        // "com.dev.app.najwa.karam.Audio373544.PlaylistManager.", the prefix shared by every
        // ACTION_ and BROADCAST_ constant.
        return Audio373544_PlaylistManager.ACTION_LOAD.substring(0, Audio373544_PlaylistManager.ACTION_LOAD.indexOf("action.LOAD"));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that later EXPAND and SAVE requests work on.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected input still ends in an ERROR broadcast, so a SAVE request is answered with an
        // error rather than with nothing.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing starts; onDestroy checks for it and leaves a running save
        // alone.
        setStatus(PlaylistStatus.SAVING);
        // The loader built around the playlist acts as the writer and replaces any earlier loader,
        // so onDestroy and onStartCommand act on this save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStoredStatus
                // already sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio373544_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(Audio373544_PlaylistManager.EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the static status checks made by other
     * components see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(Audio373544_PlaylistManager.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(Audio373544_PlaylistManager.STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio373544_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Reads the status field, so callers call setStatus first for the broadcast to carry the
        // right status; filename and playlistId are added only when non-null.
        broadcastIntent.putExtra(Audio373544_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio373544_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio373544_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not an instance field, so they work without a
     * reference to a running service; the value stays at an in-progress state if no later status
     * is written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every result and error path broadcasts through it, and
        // onHandleIntent runs only after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when it is pending or running and no save is in
        // progress, so destroying the service does not cut off a save.
        if (!(status == PlaylistStatus.SAVING || playlistLoader == null || (!playlistLoader.isPending() && !playlistLoader.isRunning()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is cancelled in the same way, and onHandleIntent
        // then reports CANCELLED_EXPANDING.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands queued intents one at a time to a single worker thread, so load,
        // expand and save never overlap within this service.
        if (intent != null) {
            String action = intent.getAction();
            if (Audio373544_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Audio373544_PlaylistManager.EXTRA_FILENAME);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra(Audio373544_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY));
                // Cancellation is tested before the result because a cancelled load also returns
                // null; the flag, the loader state or the expander state can each have been set by
                // onStartCommand.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio373544_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // EXTRA_STATUS gives the reason set in loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(Audio373544_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio373544_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio373544_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before sending, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Audio373544_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Audio373544_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audio373544_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed even if setCurrentPlaylist runs during
                // expansion; with no current playlist the request ends in ERROR_EXPANDING.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // The resource ids default to 0 when absent, and Resources.getStringArray
                    // throws NotFoundException for an id that does not exist, so callers pass all
                    // four.
                    int filesResId = intent.getIntExtra(Audio373544_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio373544_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio373544_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio373544_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio373544_PlaylistManager.EXTRA_FILENAME);
                    boolean save = false;
                    // Saving is planned only when EXTRA_SAVE_AFTER_EXPANDING is true and filename
                    // is not empty; a null filename passes here but savePlaylist then reports
                    // ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra(Audio373544_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        save = true;
                    }
                    Playlist playlist = null;
                    // The flag is checked before the resources are read, so a cancel that arrived
                    // earlier skips building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source id and title, copies creator,
                            // image, info and annotation, then appends tracks from the four
                            // arrays, passed in matching order.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                playlistExpander.creator = sourcePlaylist.creator;
                                playlistExpander.image = sourcePlaylist.image;
                                playlistExpander.info = sourcePlaylist.info;
                                playlistExpander.annotation = sourcePlaylist.annotation;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during building wins over any playlist that was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist
                        // changes and the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio373544_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio373544_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so status moves on to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists, so the error carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio373544_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; a null current playlist or a missing filename
                // ends in ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(Audio373544_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio373544_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before IntentService
        // queues it, so CANCEL acts at once on whatever onHandleIntent is running. The intent is
        // still queued and reaches the empty branch, and stopSelf asks the service to stop, which
        // leads to onDestroy.
        if (intent != null && Audio373544_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

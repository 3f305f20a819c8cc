/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * action intent at a time. Each step records its progress through updateStatus, both in the
 * volatile field and in SharedPreferences, so other components can poll it with readStatus and the
 * is* helpers. Results go out as local broadcasts that carry the status name and a filename or
 * playlist id. A successful load or expand stores the playlist in a static field, which EXPAND and
 * SAVE then read, so a load or setLoadedPlaylist call must come first. CANCEL is handled on the
 * main thread in onStartCommand, which sets flags that the worker checks after loading or
 * building.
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

public class Audio373545_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.";

    /**
     * Shared by every instance of the service and kept after the service stops. It is null until
     * broadcastPlaylistLoaded, the expand branch or setLoadedPlaylist assigns it.
     */
    private static Playlist loadedPlaylist;

    static final String EXTRA_FILENAME = "com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.dev.app.najwa.karam.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.dev.app.najwa.karam.PlaylistManager.extra.PLAYLIST_ID";
    static final String LBC_PLAYLIST_LOADED = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String LBC_PLAYLIST_NOT_LOADED = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String LBC_PLAYLIST_EXPANDED = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String LBC_PLAYLIST_SAVED = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String LBC_ERROR = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.broadcast.ERROR";
    static final String ACTION_LOAD = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dev.app.najwa.karam.Audio373545.PlaylistManager.action.CANCEL";
    /**
     * Equals 86,400,000 ms. It is used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS;
     * createLoadIntent always supplies 0.
     */
    static private final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000; //1 DAY
    static private final String SHARED_PREF_NAME = "com.dev.app.najwa.karam.Audio373545.PlaylistManager";
    static private final String SHARED_PREF_PROP_STATUS = "STATUS";

    /** Indicates the latest status of the service*/
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** true if service has been cancelled, false if not
     */
    private volatile boolean cancelled;
    /**Handles the loading and saving of the playlist*/
    private volatile Playlist.PlaylistLoader loader;
    /**Handles the expansion of the playlist*/
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate. Every broadcast helper depends on it, so they must not run before the
     * service is created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist skip its
     * staleness check, so a playlist file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio373545_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return Audio373545_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio373545_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written. Otherwise it parses the stored enum name,
     * which updateStatus always writes with name(), so valueOf finds a matching constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(Audio373545_PlaylistManager.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(Audio373545_PlaylistManager.SHARED_PREF_PROP_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(Audio373545_PlaylistManager.SHARED_PREF_PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is recorded, for example so that a caller can avoid queueing
     * a second load.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Same idea as isLoadingOrExpanding, but matching SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                ||status == PlaylistStatus.EXPANDING);
    }

    public Audio373545_PlaylistManager() {
        super("Audio373545_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is still pending or running is marked cancelled unless a save is in progress,
     * so teardown does not flag a save. An unfinished expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && (loader != null && (loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread as soon as the intent arrives, while onHandleIntent may still
     * be busy with an earlier intent. That is why cancelling here can reach work that is already
     * running. The intent is still passed to super, so it is also queued, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; an explicit 0
                // disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A null or empty filename never reaches the loader: the status becomes
                // ERROR_LOADING and an error broadcast is sent at once.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is only noticed once loadPlaylist returns. Either the service
                    // flag or the loader's own state reports the load as CANCELLED_LOADING,
                    // whatever playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (expander != null
                            && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                    else {
                        // Sent when loadPlaylist returned null without being cancelled.
                        // EXTRA_STATUS then carries the reason loadPlaylist recorded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(LBC_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist the static field holds. When it is null,
                // the else branch reports ERROR_EXPANDING with neither a filename nor an id.
                final Playlist basePlaylist = Audio373545_PlaylistManager.loadedPlaylist;
                if (basePlaylist != null) {
                    String baseFilename = basePlaylist.id;

                    // Each id defaults to 0 when its extra is missing. The four ids name
                    // string-array resources that getStringArray reads below.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist tempPlaylist = null;

                    // create a new expander
                    if (cancelled) {
                        // A cancel that arrived before the expander was built stops here, without
                        // reading any resources.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    else if (basePlaylist != null) {
                        // load the resources
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the base playlist's id and title, and the
                            // next lines copy its other metadata across.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                this.expander.creator = basePlaylist.creator;
                                this.expander.annotation = basePlaylist.annotation;
                                this.expander.info = basePlaylist.info;
                                this.expander.image = basePlaylist.image;

                                // The four arrays are passed in parallel, presumably one entry per
                                // track, and build produces the expanded playlist.
                                tempPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked again after build, because a CANCEL can set the
                    // expander's state while addTracks is running.
                    if (expander != null
                            && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseFilename);
                    }
                    else if (tempPlaylist != null) {
                        // Before the broadcast, the status is set and AudioService is notified.
                        // The static field is replaced only afterwards, just ahead of the
                        // broadcast, so receivers see the expanded playlist.
                        updateStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(tempPlaylist);
                        final Playlist expandedPlaylist = tempPlaylist;
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(LBC_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // After this, a later SAVE writes the expanded playlist rather than
                            // the base one.
                            Audio373545_PlaylistManager.loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist moves the status to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED does not stay as the final recorded status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else { // tempPlaylist == null
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseFilename);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field currently holds. If no playlist was loaded,
                // savePlaylist reports ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio373545_PlaylistManager.loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, loader error, staleness, a missing file or an I/O failure. Each case
     * except cancel records its own status, and only the success path notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist tempPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before load runs, so time spent loading does not count towards
                // the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel the status is left as LOADING, on loader error it is ERROR_LOADING; the
                // caller decides what to report.
                if (loader.isCancelled())
                    return null;
                if (loader.hasError()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Example: with a max age of 86,400,000 and a timestamp two days old, elapsed is
                // 172,800,000, which exceeds the limit, so the result is STALE. A timestamp in the
                // future gives a negative elapsed time, which is also treated as stale.
                long timeElapsed = currentTimeMillis - loader.timestamp;
                if (maxAgeMillisecs > 0
                        && (timeElapsed < 0 || timeElapsed > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                tempPlaylist = loader.getPlaylist(this);
                // The static field is not set here; broadcastPlaylistLoaded stores the playlist
                // when the caller reports success.
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(tempPlaylist);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return tempPlaylist;
    }

    /**
     * Writes the playlist to filename. A null playlist or a missing filename ends early with
     * ERROR_SAVING and an error broadcast, and no loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // IOException is caught in function
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one built for saving. Together with the SAVING status,
        // this means onDestroy leaves it alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(LBC_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call elsewhere sees the new value as soon as
     * this returns, and the value survives after the service stops.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_PROP_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The playlist is stored in the static field before the broadcast is sent, so a receiver can
     * fetch it with getLoadedPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Audio373545_PlaylistManager.LBC_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio373545_PlaylistManager.loadedPlaylist = playlist;
            broadcastIntent.putExtra(Audio373545_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(Audio373545_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Carries the current status name as the error reason. The filename and playlist id are added
     * only when they are non-null, so receivers must cope with either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio373545_PlaylistManager.LBC_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio373545_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(Audio373545_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

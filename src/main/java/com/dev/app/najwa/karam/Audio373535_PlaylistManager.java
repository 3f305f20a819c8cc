/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static readers
 * can query progress from any ContextWrapper without a service instance. The static
 * currentPlaylist carries data between requests: a successful LOAD or EXPAND stores its result
 * there, EXPAND builds from it, and SAVE writes it, so EXPAND and SAVE need an earlier LOAD,
 * EXPAND or setCurrentPlaylist call. CANCEL is intercepted in onStartCommand on the main thread
 * and flags the running loader or expander through volatile fields that the worker then checks.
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

public class Audio373535_PlaylistManager extends IntentService {
    /**
     * Also serves as the SharedPreferences file name; the status itself is stored under the key
     * "STATUS" by setStatus and read back by readStatus.
     */
    static final String ACTION_ROOT_PLAYLIST_MANAGER = "com.dev.app.najwa.karam.Audio373535.PlaylistManager";
    static final String EXTRA_ROOT_PLAYLIST_MANAGER = "com.dev.app.najwa.karam.PlaylistManager";
    static final String SHARED_PREFERENCES_NAME = ACTION_ROOT_PLAYLIST_MANAGER;

    /**
     * Yields the action root followed by a single dot, the same text that the broadcast and action
     * names below build on.
     */
    public static String getActionPrefix() {
        return ACTION_ROOT_PLAYLIST_MANAGER + ".";
    }

    static final String BROADCAST_PREFIX = ACTION_ROOT_PLAYLIST_MANAGER + ".broadcast.";

    static final String ACTION_LOAD = ACTION_ROOT_PLAYLIST_MANAGER + ".action.LOAD";
    static final String ACTION_EXPAND = ACTION_ROOT_PLAYLIST_MANAGER + ".action.EXPAND";
    static final String ACTION_SAVE = ACTION_ROOT_PLAYLIST_MANAGER + ".action.SAVE";
    static final String ACTION_CANCEL = ACTION_ROOT_PLAYLIST_MANAGER + ".action.CANCEL";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Extra keys use EXTRA_ROOT_PLAYLIST_MANAGER, which differs from the action root, so receivers
     * must read extras through these constants rather than building keys from the action prefix.
     */
    static final String EXTRA_STATUS = EXTRA_ROOT_PLAYLIST_MANAGER + ".extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_ROOT_PLAYLIST_MANAGER + ".extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT_PLAYLIST_MANAGER + ".extra.PLAYLIST_ID";
    /**
     * Milliseconds. A value of 0 or less turns off the staleness check in loadPlaylist, while
     * onHandleIntent falls back to 86400000 (24 hours) when the extra is absent.
     */
    static final String EXTRA_MAX_AGE = EXTRA_ROOT_PLAYLIST_MANAGER + ".extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_ROOT_PLAYLIST_MANAGER + ".extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT_PLAYLIST_MANAGER + ".extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT_PLAYLIST_MANAGER + ".extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT_PLAYLIST_MANAGER + ".extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT_PLAYLIST_MANAGER + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Added to every broadcast sent here, so receiver filters that list this category still match.
     */
    static final String CATEGORY_BROADCAST = "android.intent.category.DEFAULT";

    /**
     * Written by the worker thread in loadPlaylist and savePlaylist but read and flagged as
     * cancelled from the main thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and checked by onHandleIntent before and after loading or
     * expanding.
     */
    private volatile boolean cancelRequested;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate; every broadcast depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return Audio373535_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it reflects the last committed
     * step of whichever instance ran most recently.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences file has no "STATUS" key; otherwise the stored string
     * goes through valueOf, which needs an exact PlaylistStatus name like those written by
     * setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus result = defaultStatus;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                                  defaultStatus.name()));

        return result;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE intent will operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio373535_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Builds an explicit intent for this service. Because EXTRA_MAX_AGE is set to 0, the maxAge >
     * 0 test in loadPlaylist fails and a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD,
                                   null,
                                   context,
                                   Audio373535_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE, 0L);

        return result;
    }

    public Audio373535_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio373535_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Updates the field first because broadcastError and onDestroy read it, then persists it;
     * commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * isCancelled or hasError. In that last case no status is written here, so the status stays
     * LOADING. Example: with maxAge 86400000, a file loaded 25 hours ago has age 90000000 and is
     * marked STALE.
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {
        playlistFile = new Playlist.PlaylistLoader();
        // UNKNOWN here means no failure to record; only a changed value is written at the end.
        PlaylistStatus failStatus = PlaylistStatus.UNKNOWN;
        Playlist result = null;

        if (playlistFile != null) {
            try {
                // Taken before load so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (playlistFile.hasError()) failStatus = PlaylistStatus.ERROR_LOADING;

                if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
                    long age = now - playlistFile.timestamp;
                    // A negative age means timestamp is later than now, and it is treated as
                    // stale too.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        failStatus = PlaylistStatus.STALE;
                    } else {
                        result = playlistFile.getPlaylist(this);
                        // FRESH is recorded and AudioService is notified before onHandleIntent
                        // sends the loaded broadcast.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                failStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                failStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
        }

        // On success failStatus stays UNKNOWN, so the FRESH status set above is not overwritten.
        if (failStatus != PlaylistStatus.UNKNOWN)
            setStatus(failStatus);

        return result;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. So does an
     * IOException, which falls through to the same path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well as by the SAVE action so that saving after EXPAND also passes
            // through SAVING, which onDestroy checks.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);

                    // SAVED is committed before the broadcast, so a receiver calling readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(CATEGORY_BROADCAST);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);

                    // Returning here is the only way to skip the ERROR_SAVING path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY_BROADCAST);
        // Reports the status field as it stands, so each caller runs setStatus before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone so an in-progress write is not marked cancelled;
        // the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches a loader or
        // expander that the worker is still running.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag, so later LOAD and EXPAND intents handled
                // by the same instance also take their cancelled branches.
                cancelRequested = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24 hours count as STALE.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A null or empty filename gives ERROR_LOADING without trying to read anything.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // A cancel can arrive through the flag or by directly flagging the loader or
                    // expander, so all three are checked.
                    if (!cancelRequested && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();

                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(CATEGORY_BROADCAST);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(CATEGORY_BROADCAST);
                            // Carries whatever loadPlaylist last recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy of the static field so the rest of this branch works on one
                // playlist even if it is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // All four resource ids default to 0, which Resources.getStringArray does not
                    // resolve, so callers must supply each one.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read unless filename is the empty string. A missing
                    // filename (null) still lets it be true, and savePlaylist then rejects the
                    // null name with ERROR_SAVING.
                    boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel that arrives before the expander exists stops here, before any
                    // resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expanded playlist keeps the source playlist's id and title.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;

                                // Passes the source playlist's creator, info, annotation and image to
                                // the expander before expanding.
                                expander.creator = sourcePlaylist.creator;
                                expander.info = sourcePlaylist.info;
                                expander.annotation = sourcePlaylist.annotation;
                                expander.image = sourcePlaylist.image;

                                playlist = expander
                                        .addTracks(files,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked after build, so a cancel during expansion discards
                    // the result even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is recorded before AudioService is notified and before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(CATEGORY_BROADCAST);
                            // Replacing currentPlaylist means a later SAVE writes the expanded
                            // playlist instead of the loaded one.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Runs on the same worker thread, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING before the next queued intent is
                        // handled.
                        if (save)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded or set, so there is nothing to expand and no playlist
                    // id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE takes its data from currentPlaylist; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}

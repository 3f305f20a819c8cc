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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. It
 * reports results through local broadcasts and keeps the current status in private shared
 * preferences, so the static helpers can read it from any ContextWrapper.
 */
public class Audio373516_PlaylistManager extends IntentService {

  private static final String PACKAGE_PREFIX
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.";

  // Actions.
  private static final String ACTION_LOAD
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.action.CANCEL";

  // Broadcasts.
  private static final String BROADCAST_PLAYLIST_LOADED
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager.broadcast.ERROR";

  // Extras.
  private static final String EXTRA_FILENAME
      = "com.dev.app.najwa.karam.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS
      = "com.dev.app.najwa.karam.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID
      = "com.dev.app.najwa.karam.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS
      = "com.dev.app.najwa.karam.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID
      = "com.dev.app.najwa.karam.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID
      = "com.dev.app.najwa.karam.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID
      = "com.dev.app.najwa.karam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID
      = "com.dev.app.najwa.karam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING
      = "com.dev.app.najwa.karam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Shared preferences. This table is for private values of the PlaylistManager.
  private static final String PREFS_NAME
      = "com.dev.app.najwa.karam.Audio373516.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance. It is set by setLastPlaylist, by a successful
   * load, or by an expansion, and EXPAND and SAVE both work on it.
   */
  private static Playlist lastPlaylist;

  // Current Status of Playlist Loading
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * These fields and cancelled are written on the worker thread and read or changed from
   * onStartCommand and onDestroy on the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;

  /**
   * read out the status of the playlist loading.
   * @param context context to use for getting SharedPreferences
   * @return the status of the loader
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // UNKNOWN is returned until setStatus has stored a value. Stored values only come from name(),
    // so valueOf always gets a known constant.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_STATUS)) {
      result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * see whether the service is in the process of loading a file.
   * @param context context to use for getting SharedPreferences
   * @return true if status is either Loading or Expanding, else false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus checkStatus = readStatus(context);
    return ((checkStatus == PlaylistStatus.LOADING)
        || (checkStatus == PlaylistStatus.EXPANDING));
  }

  /**
   * see whether the service is in the process of expanding a playlist.
   * @param context context to use for getting SharedPreferences
   * @return true if status is Expanding, else false.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus checkStatus = readStatus(context);
    return (checkStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * see whether the service is in the process of saving or expanding the last loaded playlist.
   * @param context context to use for getting SharedPreferences
   * @return true if status is either Saving or Expanding, else false.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus checkStatus = readStatus(context);
    return ((checkStatus == PlaylistStatus.SAVING)
        || (checkStatus == PlaylistStatus.EXPANDING));
  }

  /**
   * creates an Intent for loading a playlist from a file.
   *
   * @param packageContext Context to create the Intent with.
   * @param filename name of the file to load.
   * @return an Intent for loading a playlist.
   */
  static Intent createLoadIntent(Context packageContext, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, packageContext,
        Audio373516_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 turns off the age check in loadPlaylist, so this intent never yields STALE. The 24-hour
    // default in onHandleIntent applies only when the extra is absent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * reads the playlist from a file. This should be run on a background thread.
   *
   * @param filename name of the file to load.
   * @param maxAgeMillis maximum allowable age in millisecs before the playlist counts as stale;
   *     0 or less means no limit.
   * @return the loaded playlist or null if there was an error.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The age is measured from the start of the load. Example: maxAgeMillis 86,400,000 and a
        // timestamp 90,000,000 ms earlier give diff 90,000,000, which is stale. A negative diff (a
        // timestamp in the future) is stale too.
        long checkTime = System.currentTimeMillis();
        loader.load(this,
            filename);
        // A cancelled or aborted load returns null; an aborted one sets ERROR_LOADING.
        // onHandleIntent then decides what to broadcast.
        if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
        if ((loader.isCancelled()) || (loader.hasError())) {
          // Do nothing, loading was stopped.
        } else {
          long diff = checkTime - loader.timestamp;
          if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException fnfe) {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass and the reverse order does not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * getter for the package prefix.
   */
  public static String getPackagePrefix() {
    return PACKAGE_PREFIX;
  }

  /**
   * Stores the last loaded Playlist.
   *
   * @param pl a Playlist to save in the PlaylistManager for later processing.
   */
  static void setLastPlaylist(Playlist pl) {
    lastPlaylist = pl;
  }

  /**
   * Saves a playlist to a file. This should be run in a background thread.
   *
   * @param pl a playlist to write to file.
   * @param filename a filename for the playlist to be written to.
   */
  private void savePlaylist(Playlist pl, String filename) {
    // A null playlist or a null or empty filename skips the write and falls through to
    // ERROR_SAVING and an error broadcast.
    if ((pl != null)
        && (filename != null)
        && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(pl);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Send an intent back to the Activity with details for any response from this playlist.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        // Returning here skips the error path below, which is shared by invalid arguments and a
        // failed write.
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * write out the status of the playlist loading or expanding.
   * @param newStatus new status to set
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The field is set first because broadcastError reads it. commit() writes synchronously, so a
    // readStatus call right after sees the new value.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * send an error broadcast
   * @param filename name of file to include in the broadcast
   * @param playlistId identifier of playlist to include in broadcast
   */
  private void broadcastError(String filename, String playlistId) {
    // Send an intent back to the Activity with details for any response from this playlist.
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // This carries whatever setStatus last wrote, so callers set the error status before calling.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId!= null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * getter for the last playlist loaded or expanded.
   * @return last Playlist loaded or expanded
   */
  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }

  /**
   * constructor just sends the name to the superclass.
   */
  public Audio373516_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio373516_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // onDestroy runs on the main thread while onHandleIntent may still be running. The loader and
    // expander are only flagged here, not waited for.
    if (status != PlaylistStatus.SAVING) {
      // Cancel the loader unless a save is in progress.
      if ((loader != null) && ((loader.isRunning())
          || (loader.isPending()))) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // Make sure PlaylistExpander cancels properly.
    if ((expander != null) && ((expander.isRunning())
        || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Each request is handled here in arrival order. CANCEL also arrives here, but its work was
    // already done in onStartCommand.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is written before the filename is checked, so isLoadingOrExpanding is true for
        // the whole request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is missing.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            24 * 60 * 60 * 1000L);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist pl = loadPlaylist(filename, maxAgeMillis);
          // The cancel check comes before the null check, so a cancelled load ends with
          // CANCELLED_LOADING and an error broadcast, not PLAYLIST_NOT_LOADED.
          if ((cancelled)
              || ((loader != null)
                  && (loader.isCancelled()))
              || ((expander != null)
                  && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (pl != null) {
            if (pl != null) {
              // Send an intent back to the Activity, with details for any response from this playlist.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // lastPlaylist changes only on a load that succeeded and was not cancelled.
              lastPlaylist = pl;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // Send an intent back to the Activity with details for any response from this playlist.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
            // aborted. Receivers tell the cause from it.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Without an earlier load or setLastPlaylist, lastPlaylist is null and the request ends
        // with ERROR_EXPANDING.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist pl = lastPlaylist;
        String playlistId = null;
        Playlist expandedPlaylist = null;
        if (pl != null) {
          playlistId = pl.id;
          // All four ids must name string-array resources.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving after expansion needs EXTRA_SAVE_AFTER_EXPANDING set, and an empty filename
          // turns it off.
          boolean save = ((!"".equals(filename))
              && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
          // A cancel seen here skips the expansion. One that arrives during the expansion is
          // caught by expander.isCancelled() below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            return;
          } else if (pl != null) {
            // Grab resources so expander can use them.
            final Resources resources = getResources();
            if (resources != null) {
              // A new expander is made per request, so onStartCommand and onDestroy reach the one
              // currently running.
              expander = new Playlist.PlaylistExpander(pl.id, pl.title);
              if (expander != null) {
                final String[] items = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descrResId);
                final String[] trackTypes = resources.getStringArray(trackTypesId);
                // These are set before addTracks runs.
                expander.creator = pl.creator;
                expander.info = pl.info;
                expander.annotation = pl.annotation;
                expander.image = pl.image;
                expandedPlaylist = expander.addTracks(items, titles, descriptions, trackTypes).build();
              }
            }
          }
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              // Send an intent back to the Activity, with details for any response from this playlist.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces lastPlaylist, so a later SAVE writes it.
              lastPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save comes after the EXPANDED broadcast. The status then moves from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again only when its arguments are valid.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel reaches a load or
    // expansion still running in onHandleIntent.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf() without a start id ends the service even with requests still queued. onDestroy
      // then flags the loader and expander again.
      stopSelf();
    }
    // super queues the intent for onHandleIntent, where CANCEL does nothing more.
    return super.onStartCommand(intent, flags, startId);
  }
}

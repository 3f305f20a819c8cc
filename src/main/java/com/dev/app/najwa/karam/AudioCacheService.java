/*
 * Keeps an in-memory map of downloaded audio files for one named cache file at a time. It hands
 * work to four other services: FileDownloader fetches files, AudioCacheLoader loads a map,
 * AudioCacheSaver saves one, and AudioCacheUpdater records a download into a cache that is not
 * current. Their replies come back as local broadcasts to four inner receivers that onCreate
 * registers. Those receivers update currentCache and re-broadcast results as AudioCache.broadcast
 * actions. Shared state includes the static caches map keyed by file name and the
 * saveFileName/loadFileName markers, which allow one save and one load per name at a time. The
 * activeDownloads count decides when the foreground notification is dropped, and lastChangeTime
 * against lastSaveTime decides whether the map needs saving.
 */
package com.dev.app.najwa.karam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
extends Service
implements AudioCacheManager
{
	/**
	 * Counts downloads that download() started and that still hold the foreground notification. It
	 * rises once per started download and falls on each finish, cancel or error of a current or
	 * pending key, clamped at zero. Reaching zero triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads; 
	
	/**
	 * Name of the cache file that currentCache belongs to; empty until switchToFile runs.
	 * Downloads are tagged with it, so their replies can be matched back to this map as isCurrent.
	 */
	private String currentFileName = "";
	
	/**
	 * File whose save is in flight. startSaving refuses another save of the same name while it is
	 * set. The SAVED, CANCELLED and ERROR replies for that name clear it, as do onCreate and
	 * onDestroy.
	 */
	private String saveFileName;
	
	/**
	 * File whose load startLoading started. Asking again for the same name is ignored, and loader
	 * CANCELLED, FILE_NOT_FOUND and ERROR replies only count when their file name equals it.
	 */
	private String loadFileName;
	
	/**
	 * File to load once the outstanding save ends. Every saver reply that clears saveFileName
	 * loads it when it is non-empty, then empties it.
	 */
	private String queuedFileName = ""; 
	
	/**
	 * Stamped by the status listener and after loads and merges; isCacheChanged compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	
	/**
	 * Advanced only by a matching SAVED reply, so a cancelled or failed save leaves the map
	 * counted as unsaved.
	 */
	private long lastSaveTime;
	
	/**
	 * When the outstanding save started. Its SAVED reply makes this the save time, so a change
	 * made while the save ran still counts as unsaved.
	 */
	private long saveStartTime;
	
	/**
	 * Keys with a download in flight. It is created lazily and set back to null whenever it
	 * empties, so null means none; isPending allows for the null.
	 */
	private Set<String> pendingDownloads; 
	
	/**
	 * Set in onCreate; every broadcast from this service goes through it, so only receivers inside
	 * this process see them.
	 */
	LocalBroadcastManager broadcastManager; 
	
	/**
	 * Used for progress updates under the same notification id that startForeground uses, so they
	 * replace the foreground notification rather than add a second one.
	 */
	private NotificationManager notificationManager;
	
	/**
	 * When non-null, it gets every status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private StatusListener externalListener;
	
	/**
	 * Reports deletions made by a map: a success broadcasts DELETED with the key and path, and a
	 * failure broadcasts ERROR with a localized message that names the path.
	 */
	private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener(){
		
		@Override
		public final void onDelete(String key, String path, boolean deleted) 
		{
			if (deleted)
			{
				broadcastDeleted(key, path); 
			}
			else 
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, new Object[] {path})); 
			}
		} 		
	};
	
	/**
	 * The map currently in use. switchToFile and the merge-load reply replace it, and onDestroy
	 * sets it to null, after which the public accessors return their fallback values.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(cacheListener);
	
	/**
	 * Each receiver is registered in onCreate only while its field is null, then unregistered and
	 * nulled in onDestroy, so no receiver is registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver; 
	
	private AudioCacheLoaderReceiver loaderReceiver; 
	
	private AudioCacheSaverReceiver saverReceiver; 
	
	private AudioCacheUpdaterReceiver updaterReceiver; 
	
	/**
	 * Built lazily and reused, so progress updates edit the same notification. Its channel id
	 * "audio_cache" matches the channel that onCreate creates on API 26 and up.
	 */
	private NotificationCompat.Builder notificationBuilder = null; 
	
	/**
	 * Static, so it outlives a single service instance. It maps a cache file name to its in-memory
	 * map, and switchToFile reuses an entry there instead of starting a load. putCache creates it
	 * lazily as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> caches; 
	
	/**
	 * Installed on every map this service makes current. Each status change it receives broadcasts
	 * STATUS_CHANGE with the state's enum name and the key.
	 */
	private StatusListener statusListener = new StatusListener(){
		
		@Override
		public final void setStatus(String key, CacheItem.CacheState state)
		{
			// This stamp is what makes isCacheChanged true, so the next saveIfChanged writes the
			// map.
			lastChangeTime = System.currentTimeMillis();
			
			Intent result = new Intent();
			
			result.setAction(
					"com.dev.app.najwa.karam.AudioCache.broadcast.STATUS_CHANGE");
			result.addCategory(
					Intent.CATEGORY_DEFAULT);
			result.putExtra(
					"com.dev.app.najwa.karam.extra.STATUS", 
					state.name());
			result.putExtra(
					"com.dev.app.najwa.karam.extra.FILE", 
					key);
			
			broadcastManager.sendBroadcast(result); 

			if (externalListener != null)
			{
				externalListener.setStatus(key, state);
			}
		}
	}; 
	
	/**
	 * A null or empty key is ignored, and a null map removes the entry: putCache("a", null) drops
	 * "a" from caches.
	 */
	public static void putCache(String key, AudioCacheMap map)
	{
		if ((key != null) && (key.length() > 0))
		{
			if (caches == null)
			{
				caches = new ConcurrentHashMap<String, AudioCacheMap>(); 
			}
			if (caches != null)
			{
				if (map != null)
				{
					caches.put(key, map); 
				}
				else 
				{
					caches.remove(key);
				}
			}
		}
	}
	
	/**
	 * Returns null for a null or empty key, for an unknown key, and before the first putCache has
	 * created the map.
	 */
	public static AudioCacheMap getCache(
			String key)
	{
		AudioCacheMap result = null; 
		
		if ((key != null) 
				&& (key.length() > 0) 
				&& (caches != null))
		{
			result = caches.get(key);
		}
		
		return result;
	}
	
	/**
	 * Saves currentCache under currentFileName only when it is dirty. startSaving then also skips
	 * the save when there is no file name or a save of that name is already running.
	 */
	private void saveIfChanged()
	{
		if (isCacheChanged())
		{
			startSaving(currentFileName, currentCache);
		}
	}
	
	/**
	 * Writes true under "notfound_" plus the name into the private "AudioCacheService"
	 * preferences, the same key requestLoad reads, so that name is never merge-loaded again.
	 * apply() writes to disk in the background.
	 */
	private static void markNotFound(
			Context context, 
			String path)
	{
		if ((path != null) 
				&& (path.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", 
					Context.MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null)
				{
					editor.putBoolean(
							"notfound_" + path, 
							true); 
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * Before starting the saver, it registers the map in caches under the file name, because the
	 * intent carries only that name. Nothing happens for an empty name, a null map, or a name
	 * already being saved.
	 */
	private void startSaving(String currFileName, AudioCacheMap cache)
	{
		if ((currFileName != null) 
				&& (currFileName.length() > 0)
				&& (cache != null) 
				&& (!currFileName.equals(saveFileName)))
		{
			Intent svc = 
					new Intent(
							this, 
							AudioCacheSaver.class);
			
			putCache(currFileName, cache); 
			
			svc.putExtra(
					"com.dev.app.najwa.karam.extra.FILENAME", 
					currFileName);
			
			// Marking the name before the service starts makes any second save of it a no-op until
			// a saver reply clears the mark.
			saveFileName = currFileName; 
			saveStartTime = System.currentTimeMillis();
			
			// On API 26 and up, a service started this way must call startForeground soon after it
			// starts.
			ContextCompat.startForegroundService(this, svc); 
		}
	}
	

	
	/**
	 * With no in-memory map for the key, a fresh empty map becomes current at once and is
	 * registered under the key, and a load starts. When LOADED arrives for this still-current
	 * name, this method runs again with merge true. It then adopts whatever caches holds for the
	 * key, merging the interim map into it if they differ. currentFileName is set at the end in
	 * both branches.
	 */
	private void switchToFile(
			String key, 
			boolean merge)
	{
		// Check if already in memory
		AudioCacheMap newCache = getCache(key);
		if (newCache == null)
		{
			currentCache = 
					new AudioCacheMap(cacheListener);
			
			currentCache.statusListener = statusListener;
			
			putCache(key, currentCache);
			
			startLoading(key);
		}
		else 
		{
			// A map taken from caches may have had its listeners cleared by onDestroy, so both
			// listeners are attached again before it becomes current.
			newCache.deleteListener = cacheListener;
			newCache.statusListener = statusListener;
			
			// Merge oldCache -> newCache
			if (merge && (currentCache != null)
					&& (newCache != currentCache))
			{
				newCache.merge(currentCache); 
			}
			
			currentCache = newCache;
		}
		currentFileName = key;
	}
	
	/**
	 * Both times start at zero, so the map reads as unchanged until the first stamp. With
	 * lastChangeTime 1500 and lastSaveTime 1000 it returns true; at equal values it returns false.
	 */
	private boolean isCacheChanged()
	{
		return lastChangeTime > lastSaveTime; 
	}
	
	/**
	 * The notification is ongoing and alerts only once, so the many progress updates that reuse
	 * this builder do not sound again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() 
	{

		if (notificationBuilder == null)
		{
			notificationBuilder = 
					new NotificationCompat.Builder(
							this.getApplicationContext(), 
							"audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true).setOngoing(true)
							.setShowWhen(false); 
		}
		
		return notificationBuilder; 
	}
	
	/**
	 * Saves currentCache under the given name even when that name differs from currentFileName.
	 */
	private void saveFile(String key)
	{
		startSaving(key, currentCache); 
	}
	
	/**
	 * The set keeps one entry per key, so a DOWNLOADING reply for a key that download() already
	 * added does not duplicate it.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>(); 
		}
		
		pendingDownloads.add(key); 
	}
	
	/**
	 * Handles two kinds of load. Loads from startLoading carry no MERGE_AND_DELETE flag and switch
	 * the current map. Loads from requestLoad carry it set, and they absorb another file into the
	 * current map.
	 */
	public class AudioCacheLoaderReceiver 
	extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{
		}
		
		@Override
		public void onReceive(
				Context context, 
				Intent intent)
		{
			String action = intent.getAction(); 
			
			if ("com.dev.app.najwa.karam.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String loadedFileName = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME");
				
				if ((loadedFileName != null) && (loadedFileName.length() > 0))
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.najwa.karam.extra.MERGE_AND_DELETE", false); 
					
					// In the merge path, the current map is merged into the loaded one, which then
					// becomes current under currentFileName. The loaded file is deleted, marked
					// not found and dropped from caches, and the result is marked unsaved.
					if (mergeAndDelete)
					{
						// Merging the current file into itself would end by deleting its own saved
						// copy, so that case is skipped.
						if (!loadedFileName.equals(currentFileName))
						{
							// 1) Merge cache to current cache 
							AudioCacheMap newCache = getCache(loadedFileName); 
							
							if (newCache != null)
							{
								if (newCache != null)
								{
									newCache.deleteListener = cacheListener;
									newCache.statusListener = statusListener;
									
									if ((newCache != currentCache) && (currentCache != null))
									{
										newCache.merge(currentCache); 
									}
									
									currentCache = newCache; 
									
									// Registering under currentFileName lets later switches back
									// to this file find the merged map; the loaded name's own
									// entry is removed in step 4.
									putCache(currentFileName, currentCache); 
								}
								
								// 2) Delete old cache
								File f = getFileStreamPath(loadedFileName); 
								
								String path = f.getAbsolutePath();
								
								if (f.exists())
								{
									FileDeleteTask deleteTask = 
											new FileDeleteTask(
									new FileDeleteTask.Callback(){
										@Override
										public final void onResult(boolean success)
										{
										}
									});
									
									deleteTask.execute(path); 
								}
								// 3) mark as no longer existing
								AudioCacheService.markNotFound(AudioCacheService.this, loadedFileName); 
								
								// 4) remove as a candidate for future merges
								if ((loadedFileName != null) && (loadedFileName.length() > 0) 
										&& (caches != null))
								{
									caches.remove(loadedFileName);
								}
								
								// 5) Tell everyone else its all done
								lastChangeTime = System.currentTimeMillis();
								
								broadcastLoaded(loadedFileName);
							}
						}
					}
					else if (loadedFileName.equals(currentFileName))
					{
						switchToFile(loadedFileName, true);
						
						if (loadedFileName.equals(queuedFileName))
						{
							queuedFileName = ""; 
						}
						
						lastChangeTime = System.currentTimeMillis();
						
						broadcastLoaded(loadedFileName); 
						
						loadFileName = ""; 
					} 
				}
			}
			else if ("com.dev.app.najwa.karam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) 
			{
				String key = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME"); 
				
				if (key != null)
				{
					if (key.equals(loadFileName))
					{
						broadcastCancelled(key); 
						
						loadFileName = ""; 
					}
				}
			}
			else if ("com.dev.app.najwa.karam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) 
			{
				String loadedFileName = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME");
				
				boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.najwa.karam.extra.MERGE_AND_DELETE", false); 
				
				if (mergeAndDelete)
				{
					AudioCacheService.markNotFound(AudioCacheService.this, loadedFileName); 
					
					return; 
				}

				if ((loadedFileName != null) && (loadedFileName.equals(loadFileName)))
				{
					broadcastError();
					
					loadFileName = ""; 
				}
			}
			else if ("com.dev.app.najwa.karam.AudioCacheLoader.broadcast.ERROR".equals(action)) 
			{
				String loadedFileName = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME");
				
				// Merge-load errors are dropped without marking the name not found, so a later
				// requestLoad for it tries again.
				boolean mergeAndDelete = intent.getBooleanExtra("com.dev.app.najwa.karam.extra.MERGE_AND_DELETE", false); 
				
				if (mergeAndDelete)
				{
					return; 
				}

				if ((loadedFileName != null) && (loadedFileName.equals(loadFileName)))
				{
					broadcastError();
					
					loadFileName = ""; 
				}
			}
		}
	}
	
	/**
	 * Sends no ERROR_MESSAGE and an empty FILE extra, which sets it apart from
	 * broadcastErrorMessage.
	 */
	void broadcastError()
	{
		Intent errorMsg = new Intent(); 
		
		errorMsg.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.ERROR"); 
		errorMsg.addCategory(Intent.CATEGORY_DEFAULT);
		errorMsg.putExtra("com.dev.app.najwa.karam.extra.FILE", ""); 
		
		broadcastManager.sendBroadcast(errorMsg); 
	}
	
	/**
	 * Setting loadFileName before startService lets replies be matched. Starting a different name
	 * replaces it, so the CANCELLED, ERROR and FILE_NOT_FOUND replies of the earlier load are then
	 * ignored.
	 */
	void startLoading(String key)
	{
		if ((key != null) && (key.length() > 0))
		{
			if (!key.equals(loadFileName))
			{
				Intent svc = 
						new Intent(
								this, 
								AudioCacheLoader.class);
				
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.FILENAME", 
						key); 
				
				loadFileName = key;
				
				AudioCacheService.this.startService(svc); 
				
				if (key.equals(queuedFileName))
				{
					queuedFileName = ""; 
				}
			}
		}
	}
	
	/**
	 * Each reply counts only when its file name equals saveFileName. Each clears that mark and
	 * then loads queuedFileName if one is set. Only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver 
	extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
		}
		
		@Override
		public void onReceive(
				Context context, 
				Intent intent)
		{
			String action = intent.getAction(); 
			
			if ("com.dev.app.najwa.karam.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String savedFilename = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME");
				
				if ((savedFilename != null) && (savedFilename.equals(saveFileName)))
				{
					// isCacheChanged is false until the next change, unless one came while saving.
					lastSaveTime = saveStartTime;
					
					Intent result = new Intent();
					
					result.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.SAVED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(
							"com.dev.app.najwa.karam.extra.FILENAME", 
							savedFilename);					
					
					// Re-broadcast with the saved name for anything watching this service.
					broadcastManager.sendBroadcast(result); 
					
					saveFileName = ""; 
					
					if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						startLoading(queuedFileName); 
						
						queuedFileName = ""; 
					}
				}
			}
			else if ("com.dev.app.najwa.karam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) 
			{
				String savedFilename = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME");

				if ((savedFilename != null) && (savedFilename.equals(saveFileName)))
				{
					broadcastCancelled(savedFilename); 
					
					saveFileName = ""; 
						
					if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						startLoading(queuedFileName); 
						
						queuedFileName = ""; 
					}
				}
			}
			else if ("com.dev.app.najwa.karam.AudioCacheSaver.broadcast.ERROR".equals(action)) 
			{
				String savedFilename = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME");

				if ((savedFilename != null) && (savedFilename.equals(saveFileName)))
				{
					broadcastError();

					saveFileName = ""; 
						
					if ((queuedFileName != null) && (queuedFileName.length() > 0))
					{
						startLoading(queuedFileName); 
						
						queuedFileName = ""; 
					}
				}
			}
		}
	}
	
	/**
	 * This and the next two delegates pass through to the current map and do nothing once
	 * onDestroy has cleared it.
	 */
	public void setProgress(String key, int progress)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(key, progress); 
		}
	}
	
	public void setStatus(
			String key, 
			CacheItem.CacheState status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(key, status); 
		}
	}
	
	public void setCached(
			String key, 
			boolean cached)
	{
		if (currentCache != null)
		{
			currentCache.setCached(key, cached); 
		}
	}
	
	/**
	 * Downloader replies are tagged with the cache file name that started them, and isCurrent is
	 * true when that tag equals currentFileName. A reply changes currentCache only when isCurrent
	 * is true or the map already tracks the key.
	 */
	public class FileDownloaderReceiver 
	extends BroadcastReceiver
	{
		/**************************************************************************
		 * Override the default constructor to ensure it is publicly accessible.
		 */
		public FileDownloaderReceiver()
		{
		}

		/**************************************************************************
		 * Standard broadcast receiver callback method to handle incoming 
		 * intent broadcasts.
		 * 
		 * @param context Broadcast receiver context.
		 * @param intent Intent to evaluate and respond to.
		 */
		@Override
		public void onReceive(
				Context context, 
				Intent intent)
		{
			String action = intent.getAction(); 
			
			String incomingFilename = 
					intent.getStringExtra("com.dev.app.najwa.karam.extra.AUDIO_CACHE_FILENAME"); 
			
			// Example: a download starts while "a" is current and the user switches to "b". The
			// reply tagged "a" gives isCurrent false, so it touches "b"'s map only if that map
			// holds the key. Its DOWNLOADED reply is also passed to AudioCacheUpdater for "a".
			boolean isCurrent = ((incomingFilename != null) 
					&& incomingFilename.equals(currentFileName));
			
			if ("com.dev.app.najwa.karam.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromPath = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FROM_URI"); 
				
				if ((fromPath != null) && (fromPath.length() > 0))
				{
					if (isCurrent || currentCache.contains(fromPath))
					{
						String toPath = 
								intent.getStringExtra("com.dev.app.najwa.karam.extra.TO_PATH"); 
						
						// Update state for this file to "DOWNLOADING"
						currentCache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADING);

						// Add to the list of pending downloads
						addPendingDownload(fromPath); 
						
						// Forward the message to the broadcast manager
						Intent result = new Intent();
						
						result.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.DOWNLOADING");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", fromPath);
						result.putExtra("com.dev.app.najwa.karam.extra.TO_PATH", toPath); 
						
						broadcastManager.sendBroadcast(result); 
					}
				}
			}
			
			if ("com.dev.app.najwa.karam.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Get the path from which this file was downloaded 
				String fromPath = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FROM_URI"); 
				
				if ((fromPath != null) && (fromPath.length() > 0))
				{
					if (isCurrent || currentCache.contains(fromPath))
					{
						// The newly downloaded path is fetched from the intent
						String toPath = 
								intent.getStringExtra("com.dev.app.najwa.karam.extra.TO_PATH");
						
						// Set the new status to "DOWNLOADED" for this audio file
						currentCache.setCached(fromPath, true); 
						// The item is marked cached before its status changes, so anything
						// reacting to the DOWNLOADED status finds it cached.
						currentCache.setStatus(fromPath, CacheItem.CacheState.DOWNLOADED); 
	
						// Re-start this intent if auto-play is enabled
						if (intent.getBooleanExtra(
								"com.dev.app.najwa.karam.extra.AUTOPLAY", false))
						{
							// The caller's autoplay action; if it has been cancelled meanwhile, it
							// is skipped.
							PendingIntent restart = 
									intent.getParcelableExtra(
											"com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT"); 

							if (restart != null)
							{
								try
								{
									restart.send(); 
								}
								catch (PendingIntent.CanceledException e)
								{
									// Ignore this result, as we can no longer 
									// re-start the broadcast manually. 
								}
							}
						}
						
						// Read before the key is removed below, because isPending would return
						// false afterwards.
						boolean activePending = isCurrent || isPending(fromPath);
						
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromPath); 
							
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null; 
							}
						}
						
						Intent broadcast = new Intent();
						
						broadcast.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.DOWNLOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", fromPath);
						broadcast.putExtra("com.dev.app.najwa.karam.extra.TO_PATH", toPath); 
						
						broadcastManager.sendBroadcast(broadcast); 
						
						// The clamp absorbs extra decrements, such as those for keys added only by
						// DOWNLOADING. Reaching zero saves the map and removes the foreground
						// notification.
						if (activePending)
						{
							activeDownloads--; 
							if (activeDownloads <= 0)
							{
								activeDownloads = 0; 
								
								saveIfChanged(); 
								
								stopForeground(true); 
							}
						}
					}
					
					// A download that belongs to another file is handed to AudioCacheUpdater to be
					// recorded in that file's map. All the original extras are copied, including
					// any autoplay ones, and the file name, key and path are added; a name, key or
					// path that is empty sends nothing.
					if (!isCurrent)
					{
						String toPath = 
								intent.getStringExtra("com.dev.app.najwa.karam.extra.TO_PATH");

						if ((incomingFilename != null) && (incomingFilename.length() > 0) 
								&& (fromPath != null) && (fromPath.length() > 0)
								&& (toPath != null) && (toPath.length() > 0))
						{
							Intent updater = 
									new Intent(
											"com.dev.app.najwa.karam.AudioCacheUpdater.action.SET_DOWNLOADED", 
											null, 
											getApplicationContext(), 
											AudioCacheUpdater.class); 
							
							if (intent != null)
							{
								updater.putExtras(intent.getExtras()); 
							}
							
							updater.putExtra(
									"com.dev.app.najwa.karam.extra.AUDIO_CACHE_FILENAME", 
									incomingFilename);
							updater.putExtra(
									"com.dev.app.najwa.karam.extra.KEY", 
									fromPath);
							updater.putExtra(
									"com.dev.app.najwa.karam.extra.PATH", 
									toPath);
							
							ContextCompat.startForegroundService(AudioCacheService.this, updater);
						}
					}
				}
			}
			else if ("com.dev.app.najwa.karam.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromPath = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FROM_URI"); 
				
				if ((fromPath != null) && (fromPath.length() > 0))
				{
					if (isCurrent || currentCache.contains(fromPath))
					{
						long totalBytes = 
								intent.getLongExtra("com.dev.app.najwa.karam.extra.TOTAL_BYTES", 0); 
						
						long progressBytes = 
								intent.getLongExtra("com.dev.app.najwa.karam.extra.PROGRESS_BYTES", 0);
						
						// Show the file name part of the destination path
						String toPath = 
								intent.getStringExtra("com.dev.app.najwa.karam.extra.TO_PATH");
						
						String filename = ""; 
						
						if (toPath != null)
						{
							int sep = toPath.lastIndexOf('/'); 
							
							if (sep < 0)
							{
								sep = toPath.lastIndexOf('\\'); 
							}
							
							if (sep >= 0)
							{
								filename = toPath.substring(sep + 1); 
							}
							else 
							{
								filename = toPath; 
							}
						}
						
						// Forward this message to the notification manager
						Notification notification = 
								getNotificationBuilder()
								.setContentText(filename)
								.setProgress(
										(int) totalBytes, 
										(int) progressBytes, 
										false).build(); 
						
						// This uses the same id as startForeground, so it updates the foreground
						// notification in place.
						notificationManager.notify(
								R.id.audio_download_notification, 
								notification); 
					}
				}
			}
			else if ("com.dev.app.najwa.karam.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Get the key used to "cancel" this file
				String fromPath = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FROM_URI"); 
				
				if ((fromPath != null) && (fromPath.length() > 0))
				{
					if (isCurrent || currentCache.contains(fromPath))
					{
						currentCache.setStatus(fromPath, CacheItem.CacheState.CANCELLED);

						// Only continue to update notification/download count if the 
						// current file is in focus, or is in the pending download list. 
						boolean activePending = isCurrent || isPending(fromPath);
						
						// Remove from pending downloads, and free if last pending download. 
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromPath); 
							
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null; 
							}
						}
						
						if (activePending)
						{
							activeDownloads--; 
							if (activeDownloads <= 0)
							{
								activeDownloads = 0; 
								
								saveIfChanged(); 
								
								stopForeground(true); 
							}
						}
					}
				}
			}
			else if ("com.dev.app.najwa.karam.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromPath = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.FROM_URI");
				
				if ((fromPath != null) && (fromPath.length() > 0))
				{
					if (isCurrent || currentCache.contains(fromPath))
					{
						currentCache.setStatus(fromPath, CacheItem.CacheState.ERROR);
						
						// Forward this broadcast to the intent manager
						String errorMessage = 
								intent.getStringExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE");
						
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							Intent broadcast = new Intent();
							
							broadcast.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.ERROR");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(
									"com.dev.app.najwa.karam.extra.FILE", 
									errorMessage);
							
							broadcastManager.sendBroadcast(broadcast); 
						}
						else 
						{
							broadcastError(); 
						}
						
						boolean activePending = isCurrent || isPending(fromPath);
						
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromPath); 

							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null; 
							}
						}
						if (activePending)
						{
							activeDownloads--; 
							if (activeDownloads <= 0)
							{
								activeDownloads = 0; 
								
								saveIfChanged(); 
								
								stopForeground(true); 
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replies from AudioCacheUpdater for downloads recorded into a file that is not current. SAVED
	 * sends the autoplay intent and broadcasts DOWNLOADED. All three replies release the key and
	 * the count when the key is still pending.
	 */
	public class AudioCacheUpdaterReceiver 
	extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
		{
		}

		
		@Override
		public void onReceive(
				Context context, 
				Intent intent)
		{
			String action = intent.getAction(); 
			
			if ("com.dev.app.najwa.karam.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.KEY"); 
				
				if ((key != null) && (key.length() > 0))
				{
					String path = 
							intent.getStringExtra("com.dev.app.najwa.karam.extra.PATH");
					
					boolean autoPlay = 
							intent.getBooleanExtra("com.dev.app.najwa.karam.extra.AUTOPLAY", false);
					
					if (autoPlay)
					{
						PendingIntent pendingResult = 
								intent.getParcelableExtra("com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT"); 
						
						if (pendingResult != null)
						{
							try
							{
								pendingResult.send(); 
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					
					// The key is still pending only when the downloader reply skipped the
					// bookkeeping, because the current map did not track the key. Otherwise only
					// the broadcast is sent.
					if (isPending(key))
					{
						pendingDownloads.remove(key); 
						
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null; 
						}
						
						broadcastDownloaded(key, path); 

						activeDownloads--; 
						if (activeDownloads <= 0)
						{
							activeDownloads = 0; 
							
							saveIfChanged(); 
							
							stopForeground(true); 
						}
					}
					else 
					{
						broadcastDownloaded(key, path); 
					}
				}
			}
			else if ("com.dev.app.najwa.karam.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.KEY"); 
				
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key); 
							
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null; 
							}
						}
						
						activeDownloads--; 
						
						if (activeDownloads <= 0)
						{
							activeDownloads = 0; 
							
							saveIfChanged(); 
							
							stopForeground(true); 
						}
					}
				}
			}
			else if ("com.dev.app.najwa.karam.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = 
						intent.getStringExtra("com.dev.app.najwa.karam.extra.KEY"); 
				
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key); 
							
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null; 
							}
						}
						
						activeDownloads--; 
						
						if (activeDownloads <= 0)
						{
							activeDownloads = 0; 
							
							saveIfChanged(); 
							
							stopForeground(true); 
						}
					}
				}
			}
		}
	}
	
	/**
	 * Used for both load and save cancellations, with the file name in FILENAME.
	 */
	void broadcastCancelled(String key)
	{
		Intent result = new Intent();
		
		result.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.CANCELLED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.dev.app.najwa.karam.extra.FILENAME", key);					
		
		broadcastManager.sendBroadcast(result); 
	}
	
	/**
	 * Uses the same action and extras as the downloader receiver's DOWNLOADED broadcast, so
	 * listeners treat both paths alike.
	 */
	void broadcastDownloaded(String key, String toPath)
	{
		Intent broadcast = new Intent(); 
		
		broadcast.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.DOWNLOADED"); 
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
		
		broadcast.putExtra(
				"com.dev.app.najwa.karam.extra.FROM_URI", 
				key);
		broadcast.putExtra(
				"com.dev.app.najwa.karam.extra.TO_PATH", 
				toPath);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * A null set or a null key both give false.
	 */
	boolean isPending(String key)
	{
		return (pendingDownloads != null)  && (key != null) 
				&& pendingDownloads.contains(key); 
	}
	
	/**
	 * A plain download: no overwrite, no autoplay, and no result intent.
	 */
	public boolean downloadFile(String key)
	{
		return download(key, false, false, null);
	}	
	
	/**
	 * Only a QUEUED or DOWNLOADING item can be cancelled. The map is not changed here; the
	 * downloader's CANCELLED reply does the status change and the bookkeeping. The current file
	 * name is sent so that reply matches as isCurrent.
	 */
	public void cancelDownload(String key)
	{
		if ((currentCache != null) && (key != null) && (key.length() > 0))
		{
			CacheItem.CacheState state = currentCache.getStatus(key);
			
			// Only queued or running downloads can be cancelled
			if ((state == CacheItem.CacheState.QUEUED) 
					|| (state == CacheItem.CacheState.DOWNLOADING))
			{
				Intent svc = 
						new Intent(
								"com.dev.app.najwa.karam.FileDownloader.action.CANCEL", 
								null, 
								getApplicationContext(), 
								FileDownloader.class);
				
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.FROM_URI", 
						key);
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.TIMESTAMP", 
						System.currentTimeMillis());
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.AUDIO_CACHE_FILENAME", 
						currentFileName);
				
				startService(svc); 
			}
		}
	}
	
	void broadcastLoaded(String loadedFileName)
	{
		Intent result = new Intent();
		
		result.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.dev.app.najwa.karam.extra.FILENAME", loadedFileName);					
		
		broadcastManager.sendBroadcast(result); 
	}
	
	/**
	 * Returns true when the key is already pending, when it is cached and its file exists, or when
	 * a download was started. It returns false with no map, an empty key, or caching disabled.
	 */
	public boolean download(
			String key, 
			boolean overwrite, 
			boolean autoPlay, 
			PendingIntent pendingResult)
	{
		boolean result = false; 
		
		// If this file is currently enqueued for download, don't start again
		if (isPending(key))
		{
			return true; // This file is already downloading.  
		}
		
		// Continue if the current cache exists, and there is a valid key to be used
		if ((currentCache != null) && (key != null) && (key.length() > 0))
		{
			// If the key requested does not need to be overwritten,
			// And it exists, see if it already exists. 
			if (!overwrite && currentCache.isCached(key))
			{
				String toPath = currentCache.getPath(key);
				
				// only bail if the full path to the cached file exists on 
				// this file system, otherwise continue with download attempt. 
				if (new File(toPath).exists())
				{
					// Set the state of this cached file so anything 
					// looking at the cache can find it. 
					currentCache.setStatus(
							key, 
							CacheItem.CacheState.READY); 
					
					// Broadcast a note saying this is already cached. 
					Intent broadcast = new Intent();
					
					broadcast.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", key);
					broadcast.putExtra("com.dev.app.najwa.karam.extra.TO_PATH", toPath); 
					
					broadcastManager.sendBroadcast(broadcast); 
					
					// And tell the caller we have successfully pre-cached this file. 
					return true; 
				}
			}
			
			// This is the only place activeDownloads rises, and it is paired with startForeground,
			// which reuses the same id on every call.
			if (CacheSettings.isCacheEnabled())
			{
				// Reset the notification text
				NotificationCompat.Builder builder = getNotificationBuilder();
				builder.setContentText(""); 
				
				activeDownloads++; 
				Notification notification = builder.build(); 
				
				startForeground(
						R.id.audio_download_notification, 
						notification);
				
				// Set this cache item state to "queued" because we are now about to 
				// enqueue the key to start downloading to a local disk file. 
				currentCache.setStatus(
						key, 
						CacheItem.CacheState.QUEUED); 
				
				// Make sure the target location exists. 
				File dataDirectory = new File(currentCache.getDirectory());
				
				dataDirectory.mkdirs(); 

				// Get the file name for this key and store it.
				String unique = currentCache.generateFileName(key);
				
				currentCache.setFileName(
						key, 
						unique);
				
				Intent svc = 
						new Intent(
								this, 
								FileDownloader.class);
				
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.FROM_URI", 
						key);
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.TO_PATH", 
						currentCache.getPath(key));
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.ACCEPT_HEADER", 
						"audio/*"); 
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.AUTOPLAY", 
						autoPlay);
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.AUDIO_CACHE_FILENAME", 
						currentFileName);
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.TIMESTAMP", 
						System.currentTimeMillis());
				
				if (pendingResult != null)
				{
					svc.putExtra(
							"com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT", 
							pendingResult);
				}
				
				// The caller's overwrite flag only skips the already-cached check above; the
				// downloader is always sent false.
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.OVERWRITE", 
						false); // Existing files are not overwritten. 
				
				ArrayList<String> exclusions = new ArrayList<String>(); 
				
				exclusions.add("text/html"); // Don't download HTML pages or redirects. 
				
				svc.putStringArrayListExtra(
						"com.dev.app.najwa.karam.extra.UNACCEPTABLE_MIME_TYPES", 
						exclusions); 
				
				this.startService(svc); 
				
				// Indicate success
				result = true;
				
				// Entered into our pending/executing list
				addPendingDownload(key); 
			}
		}
		
		return result;
	}
	
	/**
	 * Starts a merge load, which the loader receiver's MERGE_AND_DELETE branch completes. Names
	 * recorded by markNotFound and the current file name are skipped. loadFileName is left alone,
	 * so a switching load in flight is unaffected.
	 */
	public void requestLoad(String key)
	{
		// If no key was provided, just bail immediately. 
		if (key.length() > 0)
		{
			boolean bail = false; 
			
			if (key != null && key.length() > 0)
			{
				SharedPreferences prefs = 
						this.getSharedPreferences(
								"AudioCacheService", 
								Context.MODE_PRIVATE);
				
				if (prefs != null)
				{
					// This reads the same preference file and "notfound_" key that markNotFound
					// writes.
					bail = prefs.getBoolean(
							"notfound_" + key, 
							false); 
				}
			}
			if (bail) return; 
			
			// If the requested key is already the current file name, also bail. 
			if (!key.equals(currentFileName))
			{
				Intent svc = 
						new Intent(
								this, 
								AudioCacheLoader.class);
				
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.FILENAME", 
						key); 
				
				// Signal the receiver when this load is complete that it is *not*
				// for replacing the current set of items.  Otherwise, the default 
				// behavior is to switch.   
				svc.putExtra(
						"com.dev.app.najwa.karam.extra.MERGE_AND_DELETE", 
						true); 
				
				startService(svc); 
			}
		}
	}
	
	/**
	 * With a named current file, its map is registered in caches and a save starts, then the
	 * switch runs without merging. The old map stays in caches under its own name.
	 */
	public void switchFile(String key)
	{
		if (key.length() > 0)
		{
			if (currentCache != null)
			{
				if (key.equals(currentFileName))
				{
					// No need to switch the file - it is already loaded!
					return; 
				}
				
				// With a map but no file name yet, the switch merges, so entries gathered before
				// any file was chosen carry over into the new file.
				if ((currentFileName != null) 
						&& (currentFileName.length() > 0))
				{
					// Immediately put this cache to the cache map.
					putCache(
							currentFileName, 
							currentCache);
					
					// Start an asynchronous save-to-disk; subsequent saves 
					// will not occur again if the same filename is requested, 
					// until the key has been completely saved to disk, 
					// at which point it can be saved again.
					saveFile(currentFileName);
				}
				else 
				{
					switchToFile(key, true); 
					
					return; 
				}
			} 
			
			switchToFile(key, false); 
		}
	}
	
	/**
	 * Returns true when the item is cached, even if its path is empty, and the deletion itself
	 * finishes later. It returns false with no map, an empty key, caching disabled, or an item
	 * that is not cached.
	 */
	public boolean delete(String key)
		{
			boolean result = false; 
			
			if (currentCache != null)
			{
				// Must have a valid key
				if ((key != null) && (key.length() > 0))
				{
					// Only continue when caching is enabled.
					if (CacheSettings.isCacheEnabled())
					{
						// If this item is in the cache, tell everyone we are done, 
						// but make sure to delete the local file before anything else occurs.
						if (currentCache.isCached(key))
						{
							final String path = currentCache.getPath(key); 
							
							if (path != null && path.length() > 0)
							{
								File file = new File(path); 
								
								if (file.exists())
								{
									// The cache the file belongs to, which onDestroy or a file switch may replace.
									final AudioCacheMap cache = currentCache;
									FileDeleteTask.Callback callback = new FileDeleteTask.Callback(){
									
										@Override
										public final void onResult(boolean success) 
										{
											if (success)
											{
												// It clears the cached flag and resets the status,
												// then broadcasts DELETED with the key and path.
												cache.setCached(key, false);
												cache.setStatus(key, CacheItem.CacheState.READY);

												// Deleted on another thread 
												broadcastDeleted(key, path);
											}
											else 
											{
												broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, new Object[] {path})); 
											}
									}};
									
									FileDeleteTask task = new FileDeleteTask(callback); 
									
									task.execute(path); 
								}
								else 
								{
									// With the file already gone, the item is reset at once and no
									// DELETED broadcast is sent.
									currentCache.setCached(key, false);
									currentCache.setStatus(key, CacheItem.CacheState.READY);
								}
							}
							
							result = true;  
						}
					}
				}
			}
			
			return result; 
		}
	
	void broadcastDeleted(String fromPath, String toPath)
	{
		Intent broadcast = new Intent(); 
		
		broadcast.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.DELETED"); 
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
		broadcast.putExtra("com.dev.app.najwa.karam.extra.FROM_URI", fromPath);
		broadcast.putExtra("com.dev.app.najwa.karam.extra.TO_PATH", toPath); 
		
		broadcastManager.sendBroadcast(broadcast); 
	}
	
	/**
	 * Unlike broadcastError, this carries both the message and the key.
	 */
	void broadcastErrorMessage(String key, String message)
	{
		Intent errorMsg = new Intent(); 
		
		errorMsg.setAction("com.dev.app.najwa.karam.AudioCache.broadcast.ERROR"); 
		errorMsg.addCategory(Intent.CATEGORY_DEFAULT);
		errorMsg.putExtra("com.dev.app.najwa.karam.extra.ERROR_MESSAGE", message); 
		errorMsg.putExtra("com.dev.app.najwa.karam.extra.FILE", key); 
		
		broadcastManager.sendBroadcast(errorMsg); 
	}
	
	/**
	 * With no map it returns CacheItem.empty(); the next three accessors fall back to false, false
	 * and "" in the same case.
	 */
	public CacheItem getCacheItem(String key)
	{
		if (currentCache != null)
		{
			return currentCache.getItem(key); 
		}
		
		return CacheItem.empty(); 
	}
	
	public boolean isTracked(String key)
	{
		if (currentCache != null)
		{
			return currentCache.contains(key);
		}
		
		return false; 
	}
	
	public boolean isCached(String key)
	{
		if (currentCache != null)
		{
			return currentCache.isCached(key);
		}
		
		return false; 
	}
	
	public String getFilePath(String key)
	{
		if (currentCache != null)
		{
			return currentCache.getPath(key); 
		}
		
		return ""; 
	}
	
	/**
	 * Each bind hands the client a new ServiceBinder built around this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this); 
	}
	
	/**
	 * It sets up the broadcast and notification managers and the channel. It ensures a map exists
	 * with the status listener attached, then registers the four receivers. The field
	 * initializer's map has only the delete listener, which is why the status listener is attached
	 * here.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		AudioCacheMap.setDirectory(this);
		
		// Local broadcast manager for this context. 
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		notificationManager = 
				(NotificationManager) 
					this.getSystemService(Context.NOTIFICATION_SERVICE);
		 
		// Create the notification channel for downloads,
	    // but only on API 26+ because
	    // the NotificationChannel class is new and not in the support library
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
	    {
	    	NotificationChannel channel;
	    	String downloadChannelId = "audio_cache";
	    	// IMPORTANCE_LOW shows the notification without sound.
	    	int downloadImportance = NotificationManager.IMPORTANCE_LOW;

	    	// create downloads channel
	    	channel = new NotificationChannel(
	    			downloadChannelId, 
	    			getString(R.string.audio_manager_notification_channel), 
	    			downloadImportance);
	        
	    	channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	    	channel.setShowBadge(false); 
	    	channel.enableLights(false); 
	    	channel.enableVibration(false); 
	        
	    	// register the channel with the system; you can't change the 
	    	// importance or other notification behaviors after this
	    	notificationManager.createNotificationChannel(channel);
	    }
	   
	    // Create a cache if necessary
		if ((currentCache == null) 
				|| (currentCache == AudioCacheMap.EMPTY))
		{
			currentCache = new AudioCacheMap(cacheListener);
		}
		
		// Make sure the new cache taps the status listener
		currentCache.statusListener = statusListener;
		
		if ((downloaderReceiver == null))
		{
			IntentFilter filter = new IntentFilter(
					"com.dev.app.najwa.karam.FileDownloader.broadcast.DOWNLOADED"); 
			filter.addAction(
					"com.dev.app.najwa.karam.FileDownloader.broadcast.DOWNLOADING"); 
			filter.addAction(
					"com.dev.app.najwa.karam.FileDownloader.broadcast.PROGRESS"); 
			filter.addAction(
					"com.dev.app.najwa.karam.FileDownloader.broadcast.CANCELLED"); 
			filter.addAction(
					"com.dev.app.najwa.karam.FileDownloader.broadcast.ERROR"); 
			filter.addCategory(
					Intent.CATEGORY_DEFAULT); 
		
			downloaderReceiver = new FileDownloaderReceiver(); 
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(
						downloaderReceiver, 
						filter); 
			}
		}
		
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dev.app.najwa.karam.AudioCacheSaver.broadcast.SAVED"); 
			filter.addAction(
					"com.dev.app.najwa.karam.AudioCacheSaver.broadcast.CANCELLED"); 
			filter.addAction(
					"com.dev.app.najwa.karam.AudioCacheSaver.broadcast.ERROR"); 
			filter.addCategory(
					Intent.CATEGORY_DEFAULT); 
			
			saverReceiver = new AudioCacheSaverReceiver(); 
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(
						saverReceiver, 
						filter); 
				
				// These markers start empty so the equals checks in startSaving, startLoading and
				// the receivers compare against a known value.
				saveFileName = ""; 
			}
		}
		
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dev.app.najwa.karam.AudioCacheLoader.broadcast.LOADED"); 
			filter.addAction(
					"com.dev.app.najwa.karam.AudioCacheLoader.broadcast.FILE_NOT_FOUND"); 
			filter.addAction(
					"com.dev.app.najwa.karam.AudioCacheLoader.broadcast.CANCELLED"); 
			filter.addAction(
					"com.dev.app.najwa.karam.AudioCacheLoader.broadcast.ERROR"); 
			filter.addCategory(
					Intent.CATEGORY_DEFAULT); 
			
			loaderReceiver = new AudioCacheLoaderReceiver(); 
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(
						loaderReceiver, 
						filter); 
				
				loadFileName = ""; 
			}
		}
		
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dev.app.najwa.karam.AudioCacheUpdater.broadcast.SAVED"); 
			filter.addAction(
					"com.dev.app.najwa.karam.AudioCacheUpdater.broadcast.CANCELLED"); 
			filter.addAction(
					"com.dev.app.najwa.karam.AudioCacheUpdater.broadcast.ERROR"); 
			filter.addCategory(
					Intent.CATEGORY_DEFAULT); 
			
			updaterReceiver = new AudioCacheUpdaterReceiver(); 
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(
						updaterReceiver, 
						filter); 
			}
		}
	}
	
	/**
	 * The receivers are unregistered first, so no reply changes state while teardown runs.
	 * saveIfChanged runs while currentCache is still set. Listeners are then cleared from the
	 * current map and every map in caches, because the static map outlives this service and the
	 * anonymous listeners hold a reference to it.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					downloaderReceiver); 
			
			downloaderReceiver = null; 
		}
	
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					saverReceiver); 
			
			saverReceiver = null; 
			
			saveFileName = ""; 
		}
		
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					loaderReceiver); 
			
			loaderReceiver = null; 
			
			loadFileName = ""; 
		}
		
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(
					updaterReceiver); 
			
			updaterReceiver = null; 
		}
		
		saveIfChanged(); 
		
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		
		// So do the other caches this service switched away from.
		if (caches != null)
		{
			for (AudioCacheMap cache : caches.values())
			{
				cache.statusListener = null;
				cache.deleteListener = null;
			}
		}
		
		// After this, the public accessors return their fallback values.
		currentCache = null; 
		
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory(); 
	}
	
	@Override
	public int onStartCommand(
			Intent intent, 
			int flags, 
			int startId) 	
	{
		String action = intent.getAction(); 
		
		// START and SET_ITEM do nothing here; the start itself only ensures onCreate has run.
		if (action.equals("com.dev.app.najwa.karam.AudioCache.action.START"))
		{
			// Nothing to do here
		}
		else if (action.equals("com.dev.app.najwa.karam.AudioCache.action.SAVE_CACHE"))
		{
			String key = 
					intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME"); 
			
			if (((key == null) || (key.length() == 0)) 
					&& (currentFileName != null) 
					&& (currentFileName.length() > 0))
			{
				key = currentFileName; 
			}
			
			// ONLY_IF_CHANGED false always saves; true saves only when isCacheChanged holds. A
			// missing name falls back to currentFileName.
			if (!intent.getBooleanExtra("com.dev.app.najwa.karam.extra.ONLY_IF_CHANGED", false) 
					|| isCacheChanged())
			{
				saveFile(key); 
			}
		}
		else if (action.equals("com.dev.app.najwa.karam.AudioCache.action.LOAD_CACHE"))
		{
			String key = 
					intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME");
			
			if (((key == null) || (key.length() == 0)) 
					&& (currentFileName != null) 
					&& (currentFileName.length() > 0))
			{
				key = currentFileName; 
			}
			
			// The LOADED reply switches maps only when this name equals currentFileName, so
			// loading another name here does not change the current map.
			startLoading(key);
		}
		else if (action.equals(
				"com.dev.app.najwa.karam.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do here
		}
		else if (action.equals(
				"com.dev.app.najwa.karam.AudioCache.action.DOWNLOAD"))
		{
			// The boolean result is dropped; outcomes reach listeners through the broadcasts.
			download(
					intent.getStringExtra(
							"com.dev.app.najwa.karam.extra.FROM_URI"), 
					intent.getBooleanExtra(
							"com.dev.app.najwa.karam.extra.OVERWRITE", 
							false), 
					intent.getBooleanExtra(
							"com.dev.app.najwa.karam.extra.AUTOPLAY", 
							false), 
					(PendingIntent) 
					intent.getParcelableExtra(
							"com.dev.app.najwa.karam.extra.AUTOPLAY_INTENT")); 
		}
		else if (action.equals(
				"com.dev.app.najwa.karam.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.dev.app.najwa.karam.extra.FROM_URI");
			
			delete(key); 
		}
		
		// After being killed, the service is not recreated until something starts it again.
		return Service.START_NOT_STICKY; 
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
}

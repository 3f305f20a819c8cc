/*
 * Records a finished download in a cache file, on a worker thread. onHandleIntent checks the three
 * extras, takes the map registered in AudioCacheService or else reads it with AudioCacheLoader
 * through readOrEmpty, marks the key as downloaded under the file's bare name, and saves it with
 * AudioCacheSaver.write. The result goes out as a local broadcast that carries every extra of the
 * request, so the sender can match the reply.
 */
package com.dev.app.najwa.karam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one: in its registered map, else in the map read from the file, and saves the file. Broadcasts
 * SAVED, or ERROR, with the request's extras. Started in the foreground, so it goes into the
 * foreground itself at once.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.dev.app.najwa.karam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dev.app.najwa.karam.extra.KEY");
        String path = intent.getStringExtra("com.dev.app.najwa.karam.extra.PATH");
        String result = "ERROR";
        // An empty file name or key is refused, but an empty path is accepted; a refused request
        // still gets an ERROR broadcast.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null)
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null)
                {
                    map = readOrEmpty(fileName);
                }
                // Only the last path segment is stored, e.g. a path of /data/x/track.mp3 stores
                // track.mp3.
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException | IllegalArgumentException e)
            {
                // An IllegalArgumentException from reading or changing the map ends in ERROR, the
                // same as an I/O failure, rather than escaping the worker.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.dev.app.najwa.karam.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies the request's extras, so the reply carries AUDIO_CACHE_FILENAME, KEY
        // and PATH back unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The file's map, or an empty one when the file was not saved yet. */
    private AudioCacheMap readOrEmpty(String fileName) throws IOException
    {
        try
        {
            return AudioCacheLoader.read(this, fileName);
        }
        catch (FileNotFoundException e)
        {
            // Only a missing file counts as empty; any other read error propagates and gives
            // ERROR.
            return new AudioCacheMap(null);
        }
    }
}

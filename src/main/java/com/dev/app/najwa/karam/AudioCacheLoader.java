/*
 * IntentService that loads one cache file on its worker thread and reports the outcome through
 * LocalBroadcastManager. The action is a fixed prefix plus LOADED, FILE_NOT_FOUND or ERROR, so a
 * receiver registers one action for each outcome it cares about.
 */
package com.dev.app.najwa.karam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of internal storage into a new AudioCacheMap, registers it with
 * AudioCacheService.putCache under the file's name, then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, anything else that fails ERROR. Each broadcast carries the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing or empty name skips the read and leaves the result at ERROR.
        String fileName = intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0)
        {
            try
            {
                // putCache runs only after read returns, so a failed read registers nothing.
                AudioCacheService.putCache(fileName, read(this, fileName));
                result = "LOADED";
            }
            catch (FileNotFoundException e)
            {
                // openFileInput throws FileNotFoundException when the file doesn't exist. It is
                // caught before IOException, which it extends.
                result = "FILE_NOT_FOUND";
            }
            catch (IOException | IllegalArgumentException e)
            {
                // The IllegalArgumentException can come from CacheState.valueOf in load, for an
                // unknown state name. It ends as ERROR, like an IOException.
                e.printStackTrace();
            }
        }
        // Example: a successful load gives the action
        // com.dev.app.najwa.karam.AudioCacheLoader.broadcast.LOADED.
        Intent broadcast = new Intent("com.dev.app.najwa.karam.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, FILENAME included, so a receiver can tell which file the
        // broadcast is about.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        // A new map with no delete listener, filled before it is registered anywhere.
        AudioCacheMap map = new AudioCacheMap(null);
        InputStream in = context.openFileInput(fileName);
        try
        {
            map.load(in);
        }
        finally
        {
            // Closed in finally, whether load succeeds or throws.
            in.close();
        }
        return map;
    }
}

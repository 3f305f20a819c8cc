/*
 * Saves an in-memory audio cache map to internal storage on a worker thread and reports the
 * outcome through a local broadcast. onHandleIntent looks up the map by its file name through
 * AudioCacheService.getCache, hands it to write, and puts SAVED or ERROR at the end of the
 * broadcast action. write and foregroundNotification are also used by AudioCacheUpdater, so both
 * services write the same way and show the same notification.
 */
package com.dev.app.najwa.karam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file of internal storage, then
 * broadcasts SAVED, or ERROR when there is no such map or the write fails. Started in the
 * foreground, so it goes into the foreground itself at once.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs once per service instance, not once per intent, so queued requests share one
        // foreground notification.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.dev.app.najwa.karam.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // ERROR stays the result when no map is registered under the name or the write throws;
        // only a completed write changes it to SAVED.
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                write(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Receivers tell the outcome apart by the action's last word; the FILENAME extra lets them
        // match the reply to their request, and a missing name is sent back as null.
        Intent broadcast = new Intent("com.dev.app.najwa.karam.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dev.app.najwa.karam.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes a new file beside the old one first, so a failed write keeps the old file. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException
    {
        File file = context.getFileStreamPath(fileName);
        // The temporary file is the target path plus .tmp, e.g. files/x gives files/x.tmp.
        File temp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);
        try
        {
            map.save(out);
        }
        finally
        {
            // The stream is closed even when save throws; the exception still propagates and the
            // rename is skipped.
            out.close();
        }
        // The old file is replaced only after the whole map was written; if the rename fails, the
        // partial temp file is deleted and the caller gets an IOException.
        if (!temp.renameTo(file))
        {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** The notification of the cache's own foreground services, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}

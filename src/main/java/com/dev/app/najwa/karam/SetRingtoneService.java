/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type from extras and opens the track as a stream. It then registers a
 * MediaStore row in the matching public folder, writes the bytes and makes that row the default
 * for the type. copy moves the bytes and closes the output, while onHandleIntent closes the input
 * in its finally. Every outcome, including a live stream or any exception, ends in report, which
 * needs the main-thread handler made in onCreate.
 */
package com.dev.app.najwa.karam;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track (an asset, or a remote file: its downloaded copy, else a fresh fetch) as the
 * default ringtone, notification sound or alarm sound: copies it to the public folder for that
 * sound type, adds it to MediaStore and hands it to RingtoneManager. It reports with a
 * RINGTONE_SET or ERROR local broadcast and shows the result itself in a toast.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.dev.app.najwa.karam.SetRingtoneService.";

    /** The fetch of a track that is not downloaded reports no progress and is not stopped. */
    private static final DownloadHelper.ProgressCallback NO_PROGRESS = new DownloadHelper.ProgressCallback()
    {
        @Override
        public int getProgressStep()
        {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean onProgress(long progressBytes)
        {
            return false;
        }

        @Override
        public void setTotalBytes(long totalBytes)
        {
        }
    };

    /**
     * Bound to the main looper because a toast can't be shown from the worker thread that runs
     * onHandleIntent.
     */
    private Handler handler;

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra falls back to ringtone; the same type picks the label, the folder
        // and the MediaStore flags below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);

        // A live source is refused before any stream is opened.
        if (item != null && item.source.isLive())
        {
            report(false, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        InputStream in = null;
        try
        {
            String name;
            if (item.isAsset())
            {
                // An empty or absent folder means the url is the asset path itself; folder
                // "sounds" with url "bell.mp3" opens "sounds/bell.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                in = getAssets().open(path);
                name = new File(item.url).getName();
            }
            else
            {
                // A downloaded copy is read in place, and nothing is fetched.
                String cachedPath = AudioService.getCachedFilePath(item);
                File cached;
                if (cachedPath != null)
                {
                    cached = new File(cachedPath);
                }
                else
                {
                    // A track that is not downloaded is fetched into the app's cache folder first.
                    cached = new File(getCacheDir(), URLUtil.guessFileName(item.url, null, null));
                    // guessFileName takes the name from the url, so a url ending in /song.mp3 is
                    // saved as song.mp3 in the cache folder.
                    DownloadHelper.download(item.url, cached, null, null, NO_PROGRESS);
                }
                in = new FileInputStream(cached);
                name = cached.getName();
            }
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // When the extension gives no known type, the row is recorded as audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // One flag per sound type, with IS_MUSIC false, so the track is listed as that sound
            // and not as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Up to Android 9 the file is written first and MediaStore records its path. From
            // Android 10 MediaStore places the file itself and the copy is written through it.
            boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            String selection;
            String[] selectionArgs;
            if (scopedStorage)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
                // The lookup matches a row with the same file name in the same relative folder.
                selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                selectionArgs = new String[]{name, dirName + "/"};
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                // The bytes are written here, before the row exists, and copy closes the file.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                selection = MediaStore.MediaColumns.DATA + "=?";
                selectionArgs = new String[]{file.getAbsolutePath()};
            }

            // A copy added earlier under the same name keeps its row and gets the new values.
            Uri uri = null;
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                    selection, selectionArgs, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    // Builds the row's content uri from its _ID, the only column queried.
                    uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    getContentResolver().update(uri, values, null, null);
                }
                cursor.close();
            }
            if (uri == null)
            {
                uri = getContentResolver().insert(table, values);
            }
            if (uri == null)
            {
                // A null uri from insert is turned into an exception, so the catch block reports
                // it.
                throw new IOException("MediaStore refused " + name);
            }
            if (scopedStorage)
            {
                // Mode "wt" truncates, so a reused row that held a longer earlier file keeps no
                // leftover bytes.
                copy(in, getContentResolver().openOutputStream(uri, "wt"));
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The message names the track title, or the file name when the item has no title.
            report(true, getString(R.string.ringtone_service_sound_set, typeName, item.title != null ? item.title : name));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failure while opening, fetching, writing to MediaStore or copying ends here with
            // the same general message.
            report(false, getString(R.string.ringtone_service_unable_to_set, typeName));
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // out is closed even when a read or write throws; closing in is left to the caller.
            out.close();
        }
    }

    /** Broadcasts the result for the screens and shows it in a toast on the main thread. */
    private void report(boolean success, final String message)
    {
        // Receivers listen for PREFIX + "RINGTONE_SET" or PREFIX + "ERROR"; the broadcast carries
        // no extras.
        Intent result = new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"));
        // With this category set, a receiver's IntentFilter must include CATEGORY_DEFAULT to
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // The broadcast goes out from the worker thread; only the toast is posted to the main
        // looper.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}

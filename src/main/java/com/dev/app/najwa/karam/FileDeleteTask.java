/*
 * Deletes the given paths off the main thread, then hands one pass/fail flag to an optional
 * callback on the main thread.
 */
package com.dev.app.najwa.karam;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files on a background thread and reports on the main thread whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onResult(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A file counts as gone if delete() worked or it was already absent; one failure makes
            // the result false, and an empty path list gives true.
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
        {
            callback.onResult(success);
        }
    }
}

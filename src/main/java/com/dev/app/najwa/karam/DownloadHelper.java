/*
 * Streams one HTTP(S) response into a file. open() makes the requests itself, follows up to five
 * redirects and returns only a 2xx connection. download() then checks the media type, reports the
 * length and copies in 16 KB blocks, letting the callback stop the copy at each progress step. The
 * output file is deleted whenever copying does not reach the end of the stream.
 */
package com.dev.app.najwa.karam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL to a file over HTTP(S), reporting progress and stopping when asked. */
public final class DownloadHelper
{
    /**
     * Implemented by the caller: setTotalBytes is called once before copying, then onProgress each
     * time at least getProgressStep() more bytes have arrived.
     */
    public interface ProgressCallback
    {
        /** Bytes between two onProgress calls. */
        int getProgressStep();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The response's length, -1 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    private DownloadHelper()
    {
    }

    /**
     * Follows redirects, also from http to https. A response that is not 2xx, or whose type is
     * among unacceptableMimeTypes, throws. A stopped or failed download leaves no file behind.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException
    {
        HttpURLConnection connection = open(new URL(fromUri), acceptHeader);
        try
        {
            String type = connection.getContentType();
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing header becomes the empty string.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type))
            {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try
            {
                byte[] buffer = new byte[16384];
                long total = 0;
                // The first report comes when the total reaches one step, and each later one a
                // step past the last report; e.g. step 100000 with full 16384-byte reads reports
                // at 114688, then at 229376.
                long nextReport = callback.getProgressStep();
                int count;
                // A read of 0 also ends the loop, just as -1 does at the end of the stream.
                while ((count = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                    total += count;
                    if (total >= nextReport)
                    {
                        nextReport = total + callback.getProgressStep();
                        if (callback.onProgress(total))
                        {
                            // Leaves complete false, so the finally block below deletes the
                            // partial file.
                            return;
                        }
                    }
                }
                complete = true;
            }
            finally
            {
                out.close();
                in.close();
                if (!complete)
                {
                    toFile.delete();
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url, String acceptHeader) throws IOException
    {
        // Each hop is a fresh connection with redirects turned off, so a Location that changes the
        // scheme is still followed; after five hops a further 3xx falls into the error branch and
        // throws.
        for (int redirects = 0; ; redirects++)
        {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS)
            {
                connection.disconnect();
                // A relative Location is resolved against the URL that was just requested.
                url = new URL(url, location);
            }
            else if (code >= 200 && code < 300)
            {
                return connection;
            }
            else
            {
                connection.disconnect();
                throw new IOException("HTTP " + code + ": " + url);
            }
        }
    }
}

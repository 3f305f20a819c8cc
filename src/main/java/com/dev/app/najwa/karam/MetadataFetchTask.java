/*
 * Checks a stream's status in the background. doInBackground asks the stream's host and port for
 * /7.html with a browser User-Agent, reads at most 4096 characters and gives them to
 * ShoutcastInfo.parse. onPostExecute then calls onResult when info was produced, and otherwise
 * onError with the stream URL and the failure code recorded in the background step.
 */
package com.dev.app.najwa.karam;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** Fetches the status of a live stream from the /7.html page on the stream's host and port. */
public class MetadataFetchTask extends TrackInfoTask<String, ShoutcastInfo>
{
    /** Receives the outcome of a MetadataFetchTask: exactly one call, on the main thread. */
    public interface LoadCallback
    {
        void onResult(ShoutcastInfo info);

        /**
         * @param url the stream URL the task was given
         * @param code -1: no 7.html status line there (also for a malformed URL); -3: the server
         *             answered with an HTTP error; -2: the server could not be reached or read
         */
        void onError(String url, int code);
    }

    static final int NOT_A_STATUS_PAGE = -1;
    private static final int UNREACHABLE = -2;
    static final int HTTP_ERROR = -3;
    private static final int TIMEOUT_MILLIS = 10000;
    private static final int MAX_PAGE_CHARS = 4096;

    private final LoadCallback callback;
    /**
     * url and failure are set in doInBackground and read in onPostExecute, which needs them when
     * no info was produced.
     */
    private String url;
    private int failure;

    public MetadataFetchTask(LoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls)
    {
        url = urls[0];
        HttpURLConnection connection = null;
        try
        {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream URL are kept; a URL without a port
            // gives -1, which makes the new URL use the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the audio instead of the page to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                failure = HTTP_ERROR;
                return null;
            }
            // Set before parsing, so that if parse() yields no info the reported error is
            // NOT_A_STATUS_PAGE rather than a network failure.
            failure = NOT_A_STATUS_PAGE;
            return ShoutcastInfo.parse(readPage(connection));
        }
        catch (MalformedURLException e)
        {
            failure = NOT_A_STATUS_PAGE;
            return null;
        }
        catch (IOException e)
        {
            failure = UNREACHABLE;
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static String readPage(HttpURLConnection connection) throws IOException
    {
        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
        try
        {
            char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            int read;
            // Fills the buffer until it is full or the stream ends, so a longer page is cut off at
            // 4096 characters.
            while (length < page.length && (read = reader.read(page, length, page.length - length)) != -1)
            {
                length += read;
            }
            return new String(page, 0, length);
        }
        finally
        {
            reader.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info != null)
        {
            callback.onResult(info);
        }
        else
        {
            callback.onError(url, failure);
        }
    }
}

/*
 * Models a screen's tracks and how they are traversed, with three ways to produce them. A Playlist
 * keeps a fixed item list, a current index (-1 for none) and a shuffle permutation made on demand;
 * previous() and advance() map between list indices and play-order steps through indexAt() and
 * stepOf(). PlaylistBuilder makes a playlist from resource arrays without network access.
 * PlaylistExpander replaces feed entries with the enclosures of their RSS feeds. PlaylistLoader
 * writes and reads the whole state as JSON, including the current index and the shuffle order,
 * guarded by a compare-and-set state.
 */
package com.dev.app.najwa.karam;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks with its current track and its repeat and play-order modes.
 * <p>
 * The item order never changes, so a list position is always a playlist index; shuffling only
 * changes the order in which previous() and advance() visit the items.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlayOrder
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /** How the list is made; AUTOMATIC: from the screen's track data. */
    public enum LoadMode
    {
        AUTOMATIC
    }

    /** Why advance() is called: a user's "next" or the end of the current track. */
    public enum AdvanceReason
    {
        MANUAL,
        COMPLETED
    }

    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public String id;
    public String title;
    /** Asset folder of the asset tracks; asset path = folder + "/" + url. */
    public String folder;
    public String key;
    public String creator;
    public String info;
    public String annotation;
    public String image;

    private final List<AudioItem> items;
    /**
     * Volatile so a read from another thread sees the last selection; -1 means no current track,
     * and setCurrentIndex() never stores any other out-of-range value.
     */
    private volatile int currentIndex = -1;
    /** Visiting order under SHUFFLE: a permutation of the indices, made by shuffle(). */
    private int[] shuffleOrder;

    /**
     * The list is kept as given, not copied; every caller in this file passes a list of its own.
     */
    Playlist(List<AudioItem> items)
    {
        this.items = items;
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // Out-of-range indices, including -1, give null instead of throwing, so getCurrentItem()
        // and getUrl() return null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An invalid index clears the current track. */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, even though currentIndex is -1 when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        // Returns the first item that matches by isSameAs, or -1; when there are duplicates, the
        // later ones are never found.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url)
    {
        // Compares item URLs with equals, so a null argument matches nothing.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).url.equals(url))
            {
                return i;
            }
        }
        return -1;
    }

    /** The index visited at step n of the play order. */
    private int indexAt(int step)
    {
        // step must lie in 0..size-1; under SHUFFLE the order may be made first. E.g. with order
        // [2, 0, 1], step 1 gives index 0.
        return playOrder == PlayOrder.SHUFFLE ? order()[step] : step;
    }

    private int stepOf(int index)
    {
        // The inverse of indexAt: with order [2, 0, 1], index 0 is step 1. Under SHUFFLE, an index
        // that is not in the order gives -1.
        if (playOrder != PlayOrder.SHUFFLE)
        {
            return index;
        }
        int[] order = order();
        for (int step = 0; step < order.length; step++)
        {
            if (order[step] == index)
            {
                return step;
            }
        }
        return -1;
    }

    private int[] order()
    {
        // The order is made on first use (shuffleOrder null, as after loading a file without a
        // usable order) and again whenever its length differs from the item count; a new order
        // starts with the track that is current at that moment.
        if (shuffleOrder == null || shuffleOrder.length != items.size())
        {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * Selects the track before the current one in the play order. Before the first track it
     * wraps to the last under ALL_TRACKS and stays otherwise. With no current track the first is
     * selected.
     */
    public void previous()
    {
        if (items.isEmpty())
        {
            return;
        }
        // E.g. SEQUENTIAL with 3 items: current 1 gives step 0 and selects 0, while current 0
        // gives step -1, which is handled below.
        int step = currentIndex == -1 ? 0 : stepOf(currentIndex) - 1;
        if (step < 0)
        {
            // Under ALL_TRACKS step -1 becomes the last step (2 for 3 items); otherwise step 0 is
            // kept, so previous() on the first step reselects the same track.
            step = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(step);
    }

    /**
     * Selects the next track in the play order. A completed track stays selected under
     * ONE_TRACK. After the last track ALL_TRACKS wraps to the first; otherwise a manual advance
     * stays on the last track and a completed one clears the current track (-1: the end).
     */
    public void advance(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return;
        }
        if (currentIndex == -1)
        {
            // With nothing selected, any advance, even a COMPLETED one under ONE_TRACK, starts at
            // the first step of the play order.
            currentIndex = indexAt(0);
            return;
        }
        // Only a completed track repeats under ONE_TRACK; a MANUAL advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
        {
            return;
        }
        // E.g. SEQUENTIAL with 3 items and current 2: step 3 is past the end, so ALL_TRACKS
        // selects 0, a COMPLETED advance clears to -1, and a MANUAL one leaves 2 selected.
        int step = stepOf(currentIndex) + 1;
        if (step < items.size())
        {
            currentIndex = indexAt(step);
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = indexAt(0);
        }
        else if (reason == AdvanceReason.COMPLETED)
        {
            currentIndex = -1;
        }
    }

    /**
     * Makes a new random play order for SHUFFLE, starting with the current track. The items and
     * their indices stay as they are.
     */
    public void shuffle()
    {
        // Collects every index except the current one, shuffles them with Collections.shuffle's
        // default randomness, then puts the current index in front. E.g. 4 items with current 2
        // give 2 followed by some order of 0, 1 and 3; with no current track, all indices are
        // shuffled.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
            {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // Keeps -1 out of the order when no track is current.
        if (isValidIndex(currentIndex))
        {
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++)
        {
            shuffleOrder[i] = order.get(i);
        }
    }

    /** Same tracks visited in the same order. */
    public boolean hasSameOrder(Playlist other)
    {
        // The play orders must be equal first: a SHUFFLE list and a SEQUENTIAL list that visit the
        // same items in the same order still compare false.
        if (other == null || other.size() != size() || other.playOrder != playOrder)
        {
            return false;
        }
        // Walks both lists step by step through indexAt, which under SHUFFLE may create either
        // playlist's shuffle order as a side effect.
        for (int step = 0; step < size(); step++)
        {
            if (!items.get(indexAt(step)).isSameAs(other.items.get(other.indexAt(step))))
            {
                return false;
            }
        }
        return true;
    }

    /** The same screen's playlist (same id), whatever its contents. */
    public boolean isSameAs(Playlist other)
    {
        // A null id matches nothing, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other)
    {
        return this == other;
    }

    /** Called before the playlist comparisons; nothing to prepare. */
    public static void prepareComparison()
    {
    }

    /** True when some track is a feed entry, which needs the expander (network). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // typesRes and filesRes are parallel string arrays: only positions present in both are
        // checked, and a feed entry with an empty file name does not count.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.TrackType.fromValue(types[i]) == AudioItem.TrackType.FEED
                    && files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /** The folder part of a key "Folder/name", or null. */
    static String folderOf(String key)
    {
        // E.g. "A/b/c" gives "A/b"; null, a key without a slash, or one whose only slash is at
        // position 0 gives null.
        int slash = key == null ? -1 : key.lastIndexOf('/');
        return slash > 0 ? key.substring(0, slash) : null;
    }

    /** Adds the non-feed tracks of four parallel arrays; feed entries are left to the expander. */
    static void addLocalTracks(List<AudioItem> items, String[] files, String[] titles,
                               String[] descriptions, String[] types, List<Integer> feeds)
    {
        // files decides the count: a title, description or type missing because its array is
        // shorter becomes null. With feeds null, feed entries are dropped; otherwise each one
        // becomes a placeholder item whose position goes into feeds, e.g. files [a, F, b] with F a
        // feed put 1 into feeds.
        for (int i = 0; i < files.length; i++)
        {
            AudioItem.TrackType type = AudioItem.TrackType.fromValue(i < types.length ? types[i] : null);
            String title = i < titles.length ? titles[i] : null;
            String description = i < descriptions.length ? descriptions[i] : null;
            if (type == AudioItem.TrackType.FEED)
            {
                if (feeds != null)
                {
                    feeds.add(items.size());
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            else
            {
                items.add(new AudioItem(files[i], title, description, type));
            }
        }
    }

    /**
     * Builds a screen's playlist on the UI thread from its resource arrays (no network: feed
     * entries are skipped), or an empty template for the expander.
     */
    public static class PlaylistBuilder
    {
        public String key;
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context)
        {
            // Only an Activity supplies a title; any other Context, or an Activity without a
            // title, leaves it null.
            title = context instanceof Activity && ((Activity) context).getTitle() != null
                    ? ((Activity) context).getTitle().toString() : null;
        }

        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions,
                                             int types)
        {
            Resources res = context.getResources();
            addLocalTracks(items, res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types), null);
            return this;
        }

        public Playlist build()
        {
            // Copies the builder's items, so later withResources() calls don't change a playlist
            // already built; currentIndex stays -1, and the folder comes from key through
            // folderOf().
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.key = key;
            playlist.folder = folderOf(key);
            playlist.loadMode = loadMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist on a worker thread from four track arrays, fetching each feed entry's
     * podcast RSS feed and adding its enclosures as remote tracks. cancel() may be called from
     * any thread.
     */
    public static class PlaylistExpander
    {
        private enum State
        {
            PENDING,
            RUNNING,
            FINISHED
        }

        public String creator;
        public String info;
        public String annotation;
        public String image;
        private final String id;
        private final String title;
        /**
         * Empty until addTracks() is called, so a build() with no tracks yields an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * PENDING until build() starts, RUNNING during it and FINISHED afterwards, whatever the
         * outcome; volatile because other threads poll it.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;
        /**
         * The feed connection in progress, published so that cancel() on another thread can
         * disconnect it; null between feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types)
        {
            // Keeps the array references as given; build() reads them later, on its own thread.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null when a feed fails or on cancel. */
        public Playlist build()
        {
            // Blocks on the network once per feed entry, on the calling thread.
            state = State.RUNNING;
            try
            {
                List<AudioItem> items = new ArrayList<AudioItem>();
                List<Integer> feeds = new ArrayList<Integer>();
                addLocalTracks(items, files, titles, descriptions, types, feeds);
                // Replaced from the last, so earlier positions stay valid.
                for (int i = feeds.size() - 1; i >= 0 && !cancelled; i--)
                {
                    int at = feeds.get(i);
                    // E.g. items [a, F, b] with feeds [1]: F is removed and its enclosures e1 and
                    // e2 are inserted at 1, giving [a, e1, e2, b]; a feed with no enclosures
                    // simply disappears.
                    items.addAll(at, readFeed(items.remove(at)));
                }
                // A cancel during a feed makes readFeed or parseRss stop early, so the partial
                // list is discarded here.
                if (cancelled)
                {
                    return null;
                }
                // No key, load mode, play order or repeat mode is set, so those keep the Playlist
                // defaults (AUTOMATIC, SEQUENTIAL, OFF).
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.title = title;
                // The asset folder is the screen's simple class name, as in the builder's key
                // "AudioNNN/playlist_...".
                playlist.folder = id == null ? null : id.substring(id.lastIndexOf('.') + 1);
                playlist.creator = creator;
                playlist.info = info;
                playlist.annotation = annotation;
                playlist.image = image;
                return playlist;
            }
            catch (Exception e)
            {
                // Any failure, e.g. a non-200 feed, a malformed URL or bad XML, ends the whole
                // build with null rather than a partial playlist.
                return null;
            }
            finally
            {
                state = State.FINISHED;
            }
        }

        private List<AudioItem> readFeed(AudioItem feed) throws IOException, XmlPullParserException
        {
            // openConnection does not connect yet; the request goes out at getResponseCode()
            // below.
            HttpURLConnection conn = (HttpURLConnection) new URL(feed.url).openConnection();
            connection = conn;
            try
            {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Checked after the connection is published, so a cancel() that came just before
                // is seen here before any request is made.
                if (cancelled)
                {
                    return Collections.emptyList();
                }
                // Any status other than 200, including other 2xx codes, throws and so fails the
                // whole build.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + feed.url);
                }
                InputStream in = conn.getInputStream();
                try
                {
                    return parseRss(in, feed.title);
                }
                finally
                {
                    in.close();
                }
            }
            finally
            {
                // Cleared so that a later cancel() finds no connection for a finished feed.
                connection = null;
                conn.disconnect();
            }
        }

        /** The enclosures of an RSS 2.0 feed; the album is the channel title. */
        private List<AudioItem> parseRss(InputStream in, String feedTitle)
                throws IOException, XmlPullParserException
        {
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            parser.setInput(in, null);
            List<AudioItem> items = new ArrayList<AudioItem>();
            // The album defaults to the feed entry's title until a channel title is read.
            String album = feedTitle;
            String itemTitle = null;
            String itemDescription = null;
            String enclosure = null;
            boolean inItem = false;
            boolean inRss = false;
            // Stops at the end of the document, or as soon as cancel() is seen, keeping what was
            // read so far.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next())
            {
                // Null for text and other non-tag events, which then match none of the branches.
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG)
                {
                    if ("rss".equals(name))
                    {
                        inRss = true;
                    }
                    else if ("item".equals(name))
                    {
                        inItem = true;
                        itemTitle = null;
                        itemDescription = null;
                        enclosure = null;
                    }
                    else if ("enclosure".equals(name) && inItem)
                    {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                    else if ("title".equals(name) && parser.getDepth() == 3)
                    {
                        album = parser.nextText().trim();
                    }
                    else if ("title".equals(name) && inItem)
                    {
                        itemTitle = parser.nextText().trim();
                    }
                    else if ("description".equals(name) && inItem)
                    {
                        itemDescription = parser.nextText().trim();
                    }
                    else if ("description".equals(name) && parser.getDepth() == 3 && annotation == null)
                    {
                        annotation = parser.nextText().trim();
                    }
                }
                else if (event == XmlPullParser.END_TAG && "item".equals(name))
                {
                    inItem = false;
                    // Items without an enclosure url, or with an empty one, add no track.
                    if (enclosure != null && enclosure.length() > 0)
                    {
                        items.add(new AudioItem(enclosure, itemTitle, itemDescription, album, null, null,
                                AudioItem.TrackType.REMOTE));
                    }
                }
            }
            // A document without an rss element, e.g. an HTML page served with status 200, fails
            // the build.
            if (!inRss)
            {
                throw new IOException("Not an RSS feed");
            }
            return items;
        }

        public void cancel()
        {
            // Set first, so the build and parse loops stop at their next check even when no
            // connection is open.
            cancelled = true;
            final HttpURLConnection conn = connection;
            if (conn != null)
            {
                // disconnect() may touch the socket, so it is kept off the calling (main) thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        conn.disconnect();
                    }
                }).start();
            }
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files dir. The file keeps
     * the save time (timestamp) for the staleness check. Cancelled by setting state to CANCELLED.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Compare-and-set on the volatile state field; the name "state" must match that field, and
         * each transition below succeeds only from the state it expects.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * load() checks it between reads, and only compare-and-set moves it on from LOADING, so a
         * CANCELLED written meanwhile survives load(); save() writes SAVING and FAILED directly.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the loaded or saved playlist, epoch ms. */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file contents, kept by load() until getPlaylist() turns them into a Playlist.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException
        {
            // Runs only from PENDING, so a loader loads at most once; in any other state,
            // including CANCELLED, it returns without reading or throwing.
            if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.LOADING))
            {
                return;
            }
            try
            {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1 && state == LoaderState.LOADING; n = in.read(buffer))
                    {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }
                // After a cancel nothing is parsed and json stays null, so getPlaylist() has
                // nothing to build from.
                if (state != LoaderState.LOADING)
                {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp throws JSONException and ends in FAILED.
                timestamp = json.getLong("timestamp");
                // Only from LOADING: a cancel that arrives after reading leaves CANCELLED in
                // place, even though json is set.
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.DONE);
            }
            catch (JSONException e)
            {
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e)
            {
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load(), or the one given to the constructor. */
        public Playlist getPlaylist(Context context) throws IOException
        {
            // Built once from the loaded JSON and cached, so later calls return the same object;
            // null when the constructor gave no playlist and load() stored no JSON.
            if (playlist == null && json != null)
            {
                try
                {
                    playlist = fromJson(json);
                }
                catch (JSONException e)
                {
                    throw new IOException("Bad playlist data", e);
                }
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            if (playlist == null)
            {
                throw new IOException("No playlist to save");
            }
            // Set without compare-and-set, so save() runs from any state and replaces even
            // CANCELLED.
            state = LoaderState.SAVING;
            try
            {
                // The save time is taken before writing and stays in timestamp even when the write
                // then fails.
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(data);
                }
                finally
                {
                    out.close();
                }
                STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.DONE);
            }
            catch (JSONException e)
            {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist", e);
            }
            catch (IOException e)
            {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
        {
            JSONObject json = new JSONObject();
            // org.json's put() with a null value removes the key, so null fields are simply absent
            // from the file, and string() reads an absent key back as null.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("key", playlist.key);
            json.put("folder", playlist.folder);
            json.put("loadMode", playlist.loadMode.name());
            json.put("playOrder", playlist.playOrder.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("annotation", playlist.annotation);
            json.put("image", playlist.image);
            // Saved only once an order exists, so a playlist that was never shuffled is written
            // without one.
            if (playlist.shuffleOrder != null)
            {
                JSONArray order = new JSONArray();
                for (int index : playlist.shuffleOrder)
                {
                    order.put(index);
                }
                json.put("shuffleOrder", order);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items)
            {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                // Stores the type by its value string; fromJson turns it back with
                // TrackType.fromValue.
                track.put("type", item.source.value);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            // url, type and the three enum names are required: a missing one throws JSONException,
            // which getPlaylist() wraps in an IOException.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                items.add(new AudioItem(track.getString("url"), string(track, "title"),
                        string(track, "description"), string(track, "album"), string(track, "artist"),
                        string(track, "year"), AudioItem.TrackType.fromValue(track.getString("type"))));
            }
            Playlist playlist = new Playlist(items);
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.key = string(json, "key");
            playlist.folder = string(json, "folder");
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Goes through setCurrentIndex, so a saved index outside the loaded items becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            playlist.creator = string(json, "creator");
            playlist.info = string(json, "info");
            playlist.annotation = string(json, "annotation");
            playlist.image = string(json, "image");
            JSONArray order = json.optJSONArray("shuffleOrder");
            // A saved order of the wrong length is ignored; order() then makes a new one when
            // SHUFFLE needs it.
            if (order != null && order.length() == items.size())
            {
                playlist.shuffleOrder = new int[order.length()];
                for (int i = 0; i < order.length(); i++)
                {
                    playlist.shuffleOrder[i] = order.getInt(i);
                }
            }
            return playlist;
        }

        /** A string member; absent or JSON null gives null. */
        private static String string(JSONObject json, String name)
        {
            // optString alone would give "" for an absent key; isNull turns both absent keys and
            // JSON null into null, e.g. for a title that toJson left out because it was null.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}

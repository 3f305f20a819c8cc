/*
 * Keeps a CacheItem for each track URL, holding the file name, downloaded flag, state and
 * progress, and stores them all in a versioned binary file. Setters create an item on first use
 * and change it under the map's monitor. Only when the value really changed do they tell
 * statusListener the key's current state, outside the lock. merge folds another map into this one
 * and deletes a duplicate download through FileDeleteTask, reporting to deleteListener. load and
 * save use the same field order, and a version mismatch fails the load.
 */
package com.dev.app.najwa.karam;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The tracked tracks of one cache file, keyed by URL. It is used from the main thread and from
 * worker threads, so every change is made under the map's lock, and listeners are told after it.
 */
public class AudioCacheMap
{
    /**
     * Called from FileDeleteTask's callback, not under the map's lock.
     */
    public interface DeleteListener
    {
        /** A file the map deleted by itself: key's duplicate download at path. */
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Shared fallback that current() returns when no cache file is registered. It is built with no
     * delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The cache file the screens switch AudioCacheService to. */
    static final String CURRENT_FILE_NAME = "audio_cache.dat";

    /**
     * Written first by save and checked first by load, which refuses any other value with an
     * IOException.
     */
    private static final int VERSION = 1;

    /** The map of the current cache file, or EMPTY before it is loaded. */
    static AudioCacheMap current()
    {
        // Looks up the registered map on each call, so a map that AudioCacheLoader registers later
        // is seen at once.
        AudioCacheMap cache = AudioCacheService.getCache(CURRENT_FILE_NAME);
        return cache != null ? cache : EMPTY;
    }

    /** Where downloads go; set from the cache service's context. */
    private static volatile String directory = "";

    /**
     * merge's delete callback reads this into a local once, so it can't change between the null
     * check and the call.
     */
    DeleteListener deleteListener;

    /**
     * Told after each real change made by a setter. When it is null, no one is told.
     */
    StatusListener statusListener;

    /**
     * A ConcurrentHashMap, so contains, getStatus, isCached and getPath can read without the lock.
     * Read-modify-write steps still go through the lock.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Downloads go in the audio subfolder of the app's files dir. The folder is not created here.
     */
    static void setDirectory(Context context)
    {
        directory = new File(context.getFilesDir(), "audio").getPath();
    }

    public String getDirectory()
    {
        // Every instance returns the same value, since the field is static.
        return directory;
    }

    public boolean contains(String key)
    {
        // A null key returns false before reaching the ConcurrentHashMap, which throws on null
        // keys.
        return key != null && items.containsKey(key);
    }

    /** A copy of key's item, or an empty item when key is not tracked. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = key == null ? null : items.get(key);
        // Never returns null: a null key and an untracked key both give CacheItem.empty().
        return item == null ? CacheItem.empty() : item.copy();
    }

    /** Null when key is not tracked. */
    public CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = key == null ? null : items.get(key);
        // Null both for a null key and for an untracked key.
        return item == null ? null : item.state;
    }

    public boolean isCached(String key)
    {
        CacheItem item = key == null ? null : items.get(key);
        // True only for a tracked item whose downloaded flag is set; the state is not checked.
        return item != null && item.downloaded;
    }

    /**
     * The full path of key's file, or of a bare file name in the cache directory. Empty for a key
     * without a file name and for an untracked URL.
     */
    public String getPath(String keyOrFileName)
    {
        if (keyOrFileName == null)
        {
            return "";
        }
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : (keyOrFileName.indexOf('/') < 0 ? keyOrFileName : "");
        return name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /** The same local name every time for the same URL, kept apart from other URLs' names. */
    public String generateFileName(String key)
    {
        // Example: a key ending in /song.mp3 whose hashCode is 255 gives ff_song.mp3. A negative
        // hash code gives eight hex digits. A null key throws NullPointerException.
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /** Tracks key from now on if it was not tracked. */
    public void setStatus(String key, CacheItem.CacheState state)
    {
        // The compare and the write are one step under the lock. The listener is called after the
        // lock is released, so listener code never runs while holding it.
        boolean changed;
        synchronized (this)
        {
            CacheItem item = itemFor(key);
            changed = item.state != state;
            item.state = state;
        }
        // Setting the value an item already has notifies no one.
        if (changed)
        {
            notifyChange(key);
        }
    }

    public void setCached(String key, boolean cached)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = itemFor(key);
            changed = item.downloaded != cached;
            item.downloaded = cached;
        }
        if (changed)
        {
            notifyChange(key);
        }
    }

    public void setProgress(String key, int progress)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = itemFor(key);
            changed = item.progress != progress;
            // Progress is stored as given, with no range check here.
            item.progress = progress;
        }
        if (changed)
        {
            notifyChange(key);
        }
    }

    public void setFileName(String key, String fileName)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = itemFor(key);
            // Compared with equals, so a different string with the same text counts as no change.
            changed = !item.fileName.equals(fileName);
            item.fileName = fileName;
        }
        if (changed)
        {
            notifyChange(key);
        }
    }

    /**
     * Takes in other's items. Where both track a key, this map's item stays, unless only other's
     * is downloaded; when both are downloaded to different files, other's file is deleted.
     */
    public void merge(AudioCacheMap other)
    {
        // The iterator over other's ConcurrentHashMap doesn't throw if other changes meanwhile.
        // Each key is merged under this map's lock on its own, not the whole merge at once.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            final String key = entry.getKey();
            CacheItem theirs = entry.getValue().copy();
            String duplicate = null;
            synchronized (this)
            {
                CacheItem mine = items.get(key);
                // Example: if mine isn't downloaded and theirs is, theirs replaces mine. If mine
                // is downloaded to a.mp3 and theirs to b.mp3, mine stays and directory/b.mp3 is
                // deleted. With the same file name, or when theirs isn't downloaded, nothing
                // changes.
                if (mine == null || (!mine.downloaded && theirs.downloaded))
                {
                    items.put(key, theirs);
                }
                else if (mine.downloaded && theirs.downloaded && !mine.fileName.equals(theirs.fileName))
                {
                    // Only the path is worked out under the lock, and the delete is started after
                    // the lock is released.
                    duplicate = new File(getDirectory(), theirs.fileName).getPath();
                }
            }
            if (duplicate != null)
            {
                final String path = duplicate;
                // One FileDeleteTask is created and started for each duplicate key.
                new FileDeleteTask(new FileDeleteTask.Callback()
                {
                    @Override
                    public final void onResult(boolean success)
                    {
                        // Read when the callback runs, so a listener set after merge was called
                        // still gets the report.
                        DeleteListener listener = deleteListener;
                        if (listener != null)
                        {
                            listener.onDelete(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /** Reads items written by save. Downloads cut off by the end of the process become QUEUED. */
    void load(InputStream input) throws IOException
    {
        DataInputStream in = new DataInputStream(input);
        // Layout: an int version and an int count, then for each item the key, file name,
        // downloaded flag, state name and progress, in the order save writes them.
        if (in.readInt() != VERSION)
        {
            throw new IOException("Unknown cache file version");
        }
        // A count of zero or less reads no items.
        for (int count = in.readInt(); count > 0; count--)
        {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name not in CacheState, which stops
            // the load partway through.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            if (item.state == CacheItem.CacheState.DOWNLOADING)
            {
                item.state = CacheItem.CacheState.QUEUED;
            }
            // The put is made without the lock. In AudioCacheLoader.read this runs on a new map
            // that nothing else holds yet. An item read overwrites any already held under the same
            // key.
            items.put(key, item);
        }
    }

    void save(OutputStream output) throws IOException
    {
        // The snapshot is built under the lock and written after the lock is released, so writing
        // to the stream doesn't hold up the setters.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                snapshot.put(entry.getKey(), entry.getValue().copy());
            }
        }
        DataOutputStream out = new DataOutputStream(output);
        out.writeInt(VERSION);
        // The count comes from the snapshot, so it always matches the number of entries written,
        // even if items change meanwhile.
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
        {
            CacheItem item = entry.getValue();
            // writeUTF throws UTFDataFormatException for a string that encodes to more than 65535
            // bytes, and that fails the whole save.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        // Flushes but doesn't close; the caller owns the stream and closes it.
        out.flush();
    }

    /**
     * Callers must hold the map's lock, because the get followed by put is not atomic on its own.
     */
    private CacheItem itemFor(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChange(String key)
    {
        // Read into a local once, so a listener cleared by another thread between the check and
        // the call is never called as null.
        StatusListener listener = statusListener;
        if (listener != null)
        {
            // The state is read again here rather than passed in, so the listener gets the key's
            // latest state, even from setters that change other fields.
            listener.setStatus(key, getStatus(key));
        }
    }
}

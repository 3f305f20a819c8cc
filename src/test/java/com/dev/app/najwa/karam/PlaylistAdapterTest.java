/*
 * Builds the Audio373541 playlist from its resource arrays and binds it through PlaylistAdapter
 * into a RecyclerView that is measured and laid out by hand. It then checks what the rows show and
 * which context menu entries each row offers as the current index, playback state and download
 * status change. The test object is both the click listener and the context menu listener, so
 * every adapter callback is appended to one shared list whose final contents fix the order of
 * events. Menus are captured by a proxy that keeps only the group and item ids of each entry.
 */
package com.dev.app.najwa.karam;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Every callback appends here, in order, so adding a click or menu call anywhere in the test
     * changes the string expected at the end.
     */
    private final List<String> calls = new ArrayList<String>();

    @Override
    public void onItemClick(int position)
    {
        calls.add("click " + position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        calls.add("menu " + position);
    }

    /** A context menu that records "group/item id" of each entry added. */
    private ContextMenu recordingMenu(final List<String> entries)
    {
        // Every ContextMenu method returns null here, so a caller that expects a primitive back or
        // chains on the returned MenuItem would fail with a NullPointerException.
        return (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class},
                new InvocationHandler()
                {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        // Only the four-argument add is recorded, as group id then item id; in
                        // every expectation below the item id equals the row position, e.g. 16/2
                        // for row 2.
                        if ("add".equals(method.getName()) && args.length == 4)
                        {
                            entries.add(args[0] + "/" + args[1]);
                        }
                        return null;
                    }
                });
    }

    private String menuOf(RecyclerView list, int position)
    {
        List<String> entries = new ArrayList<String>();
        PlaylistAdapter.ViewHolder holder =
                (PlaylistAdapter.ViewHolder) list.findViewHolderForAdapterPosition(position);
        // Invoking the holder's callback directly, with null menu info, records exactly what it
        // adds; each call also reaches onCreateItemContextMenu, which is why menu entries show up
        // in calls.
        holder.onCreateContextMenu(recordingMenu(entries), holder.itemView, null);
        return entries.toString();
    }

    @Test
    public void rowsShowTheTracksAndLongPressOffersTheEntriesThatFit()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.key = "Audio373541/playlist_841748_532887_373541";
        final Playlist playlist = builder.withResources(activity, R.array.Audio373541_track_files,
                R.array.Audio373541_track_titles, R.array.Audio373541_track_descriptions,
                R.array.Audio373541_track_types).build();
        // Track 2 is the remote file, track 3 the live stream.
        playlist.setCurrentIndex(2);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // A one-cell array lets the anonymous subclass read a flag that the test flips later;
        // isDownloaded is true only for track 2's URL and only once the flag is set.
        final boolean[] downloaded = {false};
        PlaylistAdapter adapter = new PlaylistAdapter(activity, this, this, playlist,
                R.layout.audio_list_row_audio373541)
        {
            @Override
            boolean isDownloaded(String url)
            {
                return downloaded[0] && url.equals(playlist.getUrl(2));
            }
        };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // A RecyclerView creates view holders only after measure and layout; without these two
        // calls, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View row = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Remote tone", ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
        // Only the current row shows its state view, and row 0 keeps it INVISIBLE.
        assertEquals(View.VISIBLE, row.findViewById(R.id.audio_row_state).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.audio_row_state).getVisibility());
        // Logged as click 2, the first entry of calls.
        row.performClick();

        // Current and playing: pause, stop, restart, and the downloads.
        assertEquals("[16/2, 17/2, 18/2, 11/2, 12/2]", menuOf(list, 2));
        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertEquals("[15/2, 17/2, 18/2, 11/2, 12/2]", menuOf(list, 2));
        // With track 2 downloaded and no longer current, its menu drops to two entries, 14/2 and
        // 19/2.
        downloaded[0] = true;
        playlist.setCurrentIndex(0);
        assertEquals("[14/2, 19/2]", menuOf(list, 2));
        // An asset and a live stream are not downloadable; a live stream is not restarted.
        assertEquals("[15/0, 17/0, 18/0]", menuOf(list, 0));
        playlist.setCurrentIndex(3);
        assertEquals("[15/3, 17/3]", menuOf(list, 3));
        assertEquals("[click 2, menu 2, menu 2, menu 2, menu 0, menu 3]", calls.toString());
        // Position 4 is past the four tracks, and getItem gives null rather than throwing.
        assertEquals(null, adapter.getItem(4));
    }
}

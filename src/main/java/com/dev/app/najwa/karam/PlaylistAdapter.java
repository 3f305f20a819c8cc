/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller picks, and turns row
 * taps and long presses into callbacks. Row content and the context menu both use the playlist's
 * current index and playback state, so a row shows a state icon exactly when its menu offers pause
 * or resume. Each menu entry carries a group constant as its group id and the row position as its
 * item id, and that is how a screen's menu handler finds the track. Download entries follow the
 * shared AudioCacheMap state at the moment the menu opens. setPlaylist replaces the data and
 * redraws every row.
 */
package com.dev.app.najwa.karam;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and, on the current track, its play
 * state. A tap reports the position; a long press builds the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    /**
     * Receives the adapter position of a tapped row; the screen decides what a tap does.
     */
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    /**
     * Lets the screen add its own entries after the adapter's playback and download entries.
     */
    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Context menu groups handled by every screen's onContextItemSelected.
    static final int DOWNLOAD_AND_PLAY_MENU_ID = 11;
    static final int DOWNLOAD_ONLY_MENU_ID = 12;
    static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    static final int PLAY_TRACK_MENU_ID = 14;
    static final int RESUME_TRACK_MENU_ID = 15;
    static final int PAUSE_TRACK_MENU_ID = 16;
    static final int STOP_TRACK_MENU_ID = 17;
    static final int RESTART_TRACK_MENU_ID = 18;
    static final int REMOVE_DOWNLOADED_MENU_ID = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null means an empty list: getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout)
    {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Swapping the list redraws all rows, since no item-level change is known.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // Only the playlist's current index gets a bold title, an activated row and a state icon;
        // every other row counts as stopped.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Stopped)
        {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up across rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.state.setVisibility(View.VISIBLE);
            // Paused shows the pause drawable; any other state that is not stopped shows the play
            // drawable.
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
    }

    /** Adds the playback and download entries that fit the track, then the screen's own. */
    void createContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item != null)
        {
            // getItem found an item, so playlist is not null here. Example: the current track is
            // paused and its source is live, which gives Resume and Stop but no Restart.
            AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                    ? playlist.playbackState : AudioService.PlaybackState.Stopped;
            if (state == AudioService.PlaybackState.Stopped)
            {
                menu.add(PLAY_TRACK_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            else
            {
                if (state == AudioService.PlaybackState.Paused)
                {
                    menu.add(RESUME_TRACK_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_resume);
                }
                else
                {
                    menu.add(PAUSE_TRACK_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                menu.add(STOP_TRACK_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_stop);
                if (!item.source.isLive())
                {
                    menu.add(RESTART_TRACK_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_restart);
                }
            }
            if (item.isDownloadable())
            {
                // Downloaded is tested first, so a cached url never offers Cancel; a url that is
                // neither cached nor queued nor downloading offers both download entries.
                if (isDownloaded(item.url))
                {
                    menu.add(REMOVE_DOWNLOADED_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_remove_downloaded);
                }
                else if (isDownloading(item.url))
                {
                    menu.add(CANCEL_DOWNLOAD_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(DOWNLOAD_AND_PLAY_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_ONLY_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_download_only);
                }
            }
        }
        // Called even when the position has no item, so the screen's own entries always appear.
        contextMenuListener.onCreateItemContextMenu(menu, position);
    }

    /** Whether the download cache holds the downloaded file of this url. */
    boolean isDownloaded(String url)
    {
        return AudioCacheMap.current().isCached(url);
    }

    /** Whether the download cache has this url queued or downloading. */
    boolean isDownloading(String url)
    {
        CacheItem.CacheState state = AudioCacheMap.current().getStatus(url);
        // Any other state, including none, counts as not downloading.
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
            state = (ImageView) itemView.findViewById(R.id.audio_row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition gives the row's current position in the adapter, not the one it
            // was bound with.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The position of the long-pressed row decides which entries the menu gets.
            createContextMenu(menu, getAdapterPosition());
        }
    }
}

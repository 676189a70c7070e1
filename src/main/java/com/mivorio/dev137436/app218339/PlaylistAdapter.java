/*
 * Lists a playlist's items in a RecyclerView, one row per item, with each row's download status
 * taken from the default audio cache map and the current row shown as activated. Clicks and
 * context-menu requests on a row are passed to the two listeners by adapter position. The row's
 * own menu entries depend on three things read at the moment the menu opens: the item's cache
 * status, whether it is the playlist's current index and the playlist's playback state. The
 * adapter only reads the playlist and never changes it, so after the playlist or its current index
 * changes, setPlaylist must be called to redraw the rows.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items with their download status, marks the current one, and builds each
 * row's context menu: the listener's entries, then the playback and download-cache actions that
 * apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {

    /**
     * Receives the value of getAdapterPosition, which is -1 (RecyclerView.NO_POSITION) when the
     * row no longer matches the data.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before the adapter adds its own entries, so the listener's entries come first in the
     * menu.
     */
    public interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports 0 rows, so no row is bound against it.
     */
    Playlist playlist;

    PlaylistAdapter(final Context context, final ItemClickListener clickListener,
            final ItemContextMenuListener contextMenuListener, final Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, because both the items and the current index may
     * differ from the ones already drawn.
     */
    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, final int position) {
        // A non-null playlist and a valid position are assumed here, since rows exist only when
        // getItemCount counted them from the playlist.
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        final CacheItem.Status status = getCacheStatus(item);
        // The NONE status shows as empty text. Any other status shows its enum name, for example
        // DOWNLOADING.
        holder.status.setText(status == CacheItem.Status.NONE ? "" : status.name());
        // The current row is activated, which also turns its marker's tint to the accent.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Without a cache map each item counts as NONE, so its row shows no status and its menu offers
     * only playback.
     */
    private static CacheItem.Status getCacheStatus(final AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.DEFAULT_FILENAME);
        return cache == null ? CacheItem.Status.NONE : cache.getStatus(item.uri);
    }

    private static boolean isCached(final AudioItem item) {
        final AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheMap.DEFAULT_FILENAME);
        return cache != null && cache.isCached(item.uri);
    }

    /**
     * The class is not static so that it can reach the adapter's listeners and its current
     * playlist field.
     */
    final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerItem {

        final TextView title;
        final TextView description;
        final TextView status;

        ItemHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            status = view.findViewById(R.id.status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        /*
         * Groups as the page handles them: 11 download and play, 12 download, 13 cancel the
         * download, 14 play, 15 play the downloaded file, 16 pause, 17 stop, 18 reset the
         * playback progress, 19 delete the downloaded file. The item id is the position.
         */
        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
            // With a position of -1, getItem returns null, so the menu holds only the listener's
            // entries.
            final int position = getAdapterPosition();
            contextMenuListener.onItemContextMenu(menu, position);
            final AudioItem item = playlist == null ? null : playlist.getItem(position);
            if (item == null) {
                return;
            }
            final CacheItem.Status cacheStatus = getCacheStatus(item);
            final boolean cached = isCached(item);
            // Downloadable items that are not live streams get cancel when queued or downloading.
            // When not cached, they get download-and-play and download. When cached, they get no
            // download entry at all.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (!cached) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            // Exactly one of pause, play-downloaded and play is added. For example, a current row
            // that is playing and cached gets pause, stop, reset and delete. A row that is neither
            // current nor cached, with status NONE, gets download-and-play, download and play.
            final boolean current = playlist.isCurrentIndex(position);
            if (current && playlist.state == AudioService.State.Playing) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else if (cached) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // Stop also appears on the current row while it is in any state other than Stopped,
            // for example while paused.
            if (current && playlist.state != AudioService.State.Stopped) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset and delete act on the downloaded file, so they are shown only for cached
            // items.
            if (cached) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
            }
        }

        @Override
        public boolean isDividerEnabled() {
            // Every row asks the decoration for a divider.
            return true;
        }
    }
}

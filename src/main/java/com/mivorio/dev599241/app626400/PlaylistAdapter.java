/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the playlist and
 * cache fields, and each ViewHolder forwards taps and context-menu creation, as adapter positions,
 * to the two listeners given at construction. setPlaylist and setCache swap the data and call
 * notifyDataSetChanged so every visible row is rebound. Assigning the public playlist field
 * directly rebinds nothing until some later notify call.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item: its title and, when the cache knows the item, the cache state label.
 * A tap reports the row to the ItemClickListener, a long press builds the row's context menu
 * through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    public Playlist playlist;
    /**
     * May be null, in which case every row shows no status label.
     */
    private AudioCacheStore cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, AudioCacheStore cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    /**
     * Replaces the whole list and rebinds all rows; there is no finer-grained change notice.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(AudioCacheStore cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list rather than failing, so onBindViewHolder is never
        // called then and can read playlist without a check.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the layout's params are honoured.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText((item != null) ? item.title : "");

        String label = "";
        // The label is looked up only for items the cache holds; a null cache or null item leaves
        // it empty.
        if ((cache != null) && (item != null) && cache.contains(item.uri)) {
            label = cache.getStatus(item.uri).getLabel(context);
        }
        holder.statusView.setText(label);
        // Set on every bind because holders are reused: an empty or null label hides the view with
        // GONE, so uncached rows take no space for it.
        holder.statusView.setVisibility(((label != null) && (label.length() > 0)) ? View.VISIBLE : View.GONE);
    }

    /**
     * Non-static so it can reach the adapter's two listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            statusView = (TextView) itemView.findViewById(R.id.item_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION is returned while the row is being removed or before the latest data
            // change is laid out; such taps are dropped.
            int position = getAdapterPosition();
            if ((clickListener != null) && (position != RecyclerView.NO_POSITION)) {
                clickListener.onEpisodeClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same position guard as onClick, so no menu items are added for a row without a
            // position.
            int position = getAdapterPosition();
            if ((menuListener != null) && (position != RecyclerView.NO_POSITION)) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}

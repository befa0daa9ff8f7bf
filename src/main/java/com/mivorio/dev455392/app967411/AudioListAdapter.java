/*
 * Binds a Playlist to RecyclerView rows. Row count and items come straight from the playlist, so
 * each row shows what the playlist holds when it is bound. onBindViewHolder fills the title and
 * description and marks the current track. Each ViewHolder passes a click or a context-menu
 * request, with its adapter position, to the two listeners given at construction. setPlaylist
 * swaps the data and rebinds every row.
 */
package com.mivorio.dev455392.app967411;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's items, one row each with the title and description. The current track's row
 * is marked (activated, bold title) while the playlist's player is not stopped.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;
    private final int rowLayoutResId;

    public AudioListAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since a new playlist may differ in size, items and current track.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the list is empty, so RecyclerView asks for no rows to bind.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);

        // Example: with currentIndex() 2 and state Paused, row 2 is marked. Once the state is
        // Stopped, no row is marked, even though currentIndex() still names row 2.
        boolean current = position == playlist.currentIndex() && playlist.playerState != AudioService.PlayerState.Stopped;
        holder.itemView.setActivated(current);
        // Both branches set the style, because a recycled row may still carry the bold or
        // activated look of the row it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            // The holder is its own listener for both events, so the position it reports is read
            // when the event happens, not fixed when the row was created.
            itemView.setOnClickListener(this);
            // The chosen menu item then reaches the activity's onContextItemSelected.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's place at click time, which can differ from the
            // position it was last bound at if the data changed since.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}

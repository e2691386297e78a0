/*
 * Rows are bound straight from the shared Playlist, reading its items, current index and player
 * state on each bind, so a change of playlist or state shows only after the adapter is notified.
 * setPlaylist swaps the list and redraws every row, and each holder forwards its current adapter
 * position to the listener it was given.
 */
package uk.dralarix.sinach;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and, on the current track, the player's state. A tap
 * goes to the click listener, a long press builds the row's context menu through the context
 * listener (its items carry the row's position as item id).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItem and getItemCount then give null and 0, so onBindViewHolder is never
     * reached without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackContextListener contextListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list can differ in length, order and current track.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A row shows its state only when it is the playlist's current index and the player is not
        // Stopped; for example, with current index 2 and state Paused, row 2 reads
        // playback_paused, while any other non-stopped state reads playback_playing.
        boolean current = playlist.isCurrentIndex(position) && playlist.state != AudioService.State.Stopped;
        // GONE has to be set on every bind, because a recycled holder may still show the label
        // from the row it last displayed.
        holder.state.setVisibility(current ? View.VISIBLE : View.GONE);
        if (current) {
            holder.state.setText(playlist.state == AudioService.State.Paused ? R.string.playback_paused : R.string.playback_playing);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividerAware {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than stored at bind, so it follows inserts
            // and moves; while a layout is pending it can be RecyclerView.NO_POSITION.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }

        @Override
        public boolean shouldDivide() {
            // Every track row asks the divider decoration for a divider.
            return true;
        }
    }
}

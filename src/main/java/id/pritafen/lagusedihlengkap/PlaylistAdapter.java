/*
 * Binds the tracks of the current Playlist to RecyclerView rows, showing each AudioItem's title
 * and description and marking the playlist's current index as activated. Row listeners are set
 * once when a holder is created and pass the holder's live adapter position to the two activity
 * callbacks. Replacing the playlist through setPlaylist rebinds every row; with no playlist the
 * list is empty.
 */
package id.pritafen.lagusedihlengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track activated so the row's
 * background selector highlights it. Taps and long presses go back to the activity.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Built from the context given to the constructor and used to inflate every row.
     */
    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItemCount reports 0 and no rows are bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the activated mark to the new playlist's current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (this.playlist != null) ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout parameters but not attached, since RecyclerView
        // attaches rows itself.
        final ViewHolder holder = new ViewHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
        // The position is read at the time of the event, since rows are reused; a row that is no
        // longer bound reports NO_POSITION (-1), which the activities ignore.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : null);
        holder.description.setText((item != null) ? item.description : null);
        // Set on every bind, true or false, because a reused row may still carry the mark from the
        // track it showed before.
        holder.itemView.setActivated(this.playlist != null && this.playlist.isCurrentIndex(position));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            // Looked up once per row so binding only sets text; the row layout must contain both
            // ids.
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}

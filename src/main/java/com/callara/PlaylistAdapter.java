/*
 * Binds each playlist item to a recycled row and routes row clicks and long presses to the two
 * listeners. The playlist and cache snapshot are held in fields that the setters swap at any time;
 * each swap redraws every row. Binding reads both fields anew, so a new cache changes the status
 * labels without touching the playlist. A null playlist yields zero rows.
 */
package com.callara;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode list of a podcast screen: a row per playlist item with its title, date, duration and
 * cache state, in the podcast's row layout (views row_title, row_date, row_duration, row_status).
 * A click on a row goes to the EpisodeClickListener, a long press opens a context menu that the
 * ContextMenuListener fills; both get the row position, -1 while the rows are being redrawn.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface EpisodeClickListener
    {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener
    {
        void populateContextMenu(ContextMenu menu, int position);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView status;

        /**
         * The four views are looked up once per row, so binding a recycled row never searches its
         * view tree again.
         */
        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            date = (TextView) row.findViewById(R.id.row_date);
            duration = (TextView) row.findViewById(R.id.row_duration);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // The position is read at click time, not bind time, so a row moved since its last
            // bind still reports its current index.
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private CacheSnapshot cache;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, CacheSnapshot cache, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // With no record of what changed, every visible row is rebound.
        notifyDataSetChanged();
    }

    /** The cache the rows read their state from; null shows no state. */
    public void setCacheService(CacheSnapshot cache)
    {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Returns null while no playlist is set.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params are resolved against it.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // No null check on the playlist: positions are only bound below getItemCount, which is 0
        // when the playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // An unparseable date leaves the date view blank rather than showing a placeholder.
        Date date = DateParser.parse(item.date);
        holder.date.setText(date == null ? "" : DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
        // The duration is taken as seconds; 3725 shows as "1:02:05", while 0 or less shows
        // nothing.
        holder.duration.setText(item.duration > 0 ? DateUtils.formatElapsedTime(item.duration) : "");
        // Without a cache, every row shows the label of NONE.
        CacheItem.CacheState state = cache == null ? CacheItem.CacheState.NONE : cache.getStatus(item.uri);
        holder.status.setText(state.getLabel(context));
    }
}

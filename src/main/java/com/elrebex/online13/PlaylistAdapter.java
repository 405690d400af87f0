/*
 * Binds a Playlist to RecyclerView rows, reading each track by position when the row is bound and
 * marking the current index. Each holder gets its click and context-menu listeners once, when it
 * is created, and they read the holder's adapter position when they fire, so a reused row reports
 * the track it shows now. A row menu is built in two passes: the screen's OnTrackMenuListener adds
 * its entries, then addTrackEntries adds the play and download actions, chosen from the list's
 * playbackState. setPlaylist swaps the list and redraws every row.
 */
package com.elrebex.online13;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows (title and description, the current track in bold). A click
 * on a row plays it through the OnTrackClickListener; a long press opens the row's context menu,
 * which the OnTrackMenuListener fills and the adapter ends with the player and download entries.
 * Entries carry the track index as item id and the action as group id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Context menu group ids of the entries the adapter adds (handled in onContextItemSelected). */
    static final int MENU_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_DOWNLOAD = 12;
    static final int MENU_CANCEL_DOWNLOAD = 13;
    static final int MENU_PLAY = 14;
    static final int MENU_RESUME = 15;
    static final int MENU_PAUSE = 16;
    static final int MENU_STOP = 17;
    static final int MENU_REWIND = 18;
    static final int MENU_DELETE_DOWNLOAD = 19;

    public interface OnTrackClickListener {
        /** The row's index; -1 when the row is no longer in the list. */
        void onItemClick(int index);
    }

    public interface OnTrackMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Replaced by setPlaylist; while it is null the adapter shows no rows.
     */
    private Playlist playlist;
    /** False for a screen that keeps no downloads: its rows then get no download entries. */
    boolean downloadEntries = true;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn because the new list may differ in size, order and current track.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null outside the list.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout parameters.
        View row = inflater.inflate(rowLayoutRes, parent, false);
        // Final, so the listeners below can ask the holder for its position at the moment of the
        // event.
        final TrackViewHolder holder = new TrackViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read on each click rather than captured at creation, since
                    // the holder is reused for other rows; it is RecyclerView.NO_POSITION, which
                    // is -1, while the row has no position.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Passed on even when it is -1; addTrackEntries then adds nothing, because
                // hasIndex rejects it.
                int position = holder.getAdapterPosition();
                if (menuListener != null) {
                    menuListener.populateContextMenu(menu, position);
                }
                // Runs after the screen's listener, so the adapter's entries come last in the
                // menu.
                addTrackEntries(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.get(position) : null;
        // With no list or no track at this position, the row's views are not touched.
        if (item == null) {
            return;
        }
        // Worked out on every bind, so the bold and activated marks only move after the rows are
        // bound again, for example through setPlaylist.
        boolean current = position == playlist.getCurrentIndex();
        // The null checks allow row layouts that have no title view or no description view.
        if (holder.title != null) {
            holder.title.setText(item.toString());
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            boolean hasDescription = item.description != null && item.description.length() > 0;
            holder.description.setText(hasDescription ? item.description : "");
            // GONE rather than INVISIBLE, so a row with no description takes no room for it.
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        // Activated state lets the row's background mark the current track.
        holder.itemView.setActivated(current);
    }

    /**
     * The current track gets pause or resume, stop and rewind as the list's playback state
     * allows, any other track play. Downloadable tracks (remote files) also get the download
     * entries.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        if (playlist == null || !playlist.hasIndex(position)) {
            return;
        }
        AudioItem item = playlist.get(position);
        // Read once, so every branch below sees the same state even if the service changes it
        // meanwhile.
        AudioService.PlaybackState state = playlist.playbackState;
        boolean current = position == playlist.getCurrentIndex();
        // Preparing counts as playing, so a track that is still starting can be paused. Example:
        // the current row while Paused gets resume, stop and rewind; any other row gets only play.
        if (current && (state == AudioService.PlaybackState.Playing ||
                state == AudioService.PlaybackState.Preparing)) {
            // The group id names the action and the item id carries the row position, which is how
            // the selected entry finds its track.
            menu.add(MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            menu.add(MENU_RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
            menu.add(MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
        } else {
            menu.add(MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        // Download entries need downloadEntries set, an item that isCacheable and a track type
        // that is not a live stream.
        if (downloadEntries && item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
            menu.add(MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE,
                    R.string.audio_context_menu_download_and_play);
            menu.add(MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(MENU_CANCEL_DOWNLOAD, position, Menu.NONE,
                    R.string.audio_context_menu_cancel_download);
            menu.add(MENU_DELETE_DOWNLOAD, position, Menu.NONE,
                    R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Holds a row's title and description views (ids title and description).
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            // The views are looked up once per holder, so binding does not search the row each
            // time.
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
        }
    }
}

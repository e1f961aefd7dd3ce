/*
 * Binds each RecyclerView row to the title of the playlist item at that position, showing an empty
 * title when the index is out of range, and forwards taps and context-menu requests to the two
 * listeners with the holder's adapter position. The count is zero while no playlist is set;
 * setPlaylist swaps the list and redraws all rows.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one title a row. A tap selects the track; a long-press builds the
 * row's context menu through the listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	public interface OnTrackContextMenuListener {
		void onTrackContextMenu(ContextMenu menu, int position);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView titleView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.track_row_title);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition reflects pending changes, so it can be RecyclerView.NO_POSITION
			// (-1) during an update; listeners receive it as is.
			selectedListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onTrackContextMenu(menu, getAdapterPosition());
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackContextMenuListener contextMenuListener;
	Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
			OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.selectedListener = selectedListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// getItem returns null for an index out of range, which the empty title covers; playlist
		// itself must be non-null here, which holds whenever getItemCount was above zero.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}
}

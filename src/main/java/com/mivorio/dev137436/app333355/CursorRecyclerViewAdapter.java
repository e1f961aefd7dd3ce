package com.mivorio.dev137436.app333355;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter whose rows are the rows of a cursor.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private Cursor cursor;

	/**
	 * Binds the row the cursor has been moved to.
	 */
	public abstract void onBindViewHolder(VH holder, Cursor cursor);

	@Override
	public void onBindViewHolder(VH holder, int position) {
		if (cursor.moveToPosition(position)) {
			onBindViewHolder(holder, cursor);
		}
	}

	@Override
	public int getItemCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	/**
	 * Shows the new cursor's rows (none for null) and closes the old cursor.
	 */
	public void changeCursor(Cursor newCursor) {
		Cursor old = cursor;
		cursor = newCursor;
		if (old != null && old != newCursor) {
			old.close();
		}
		notifyDataSetChanged();
	}
}

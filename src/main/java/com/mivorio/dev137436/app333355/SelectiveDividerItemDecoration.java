/*
 * Draws a divider drawable above (vertical) or to the left of (horizontal) RecyclerView items
 * whose view holder asks for one through DividerAware, with holders that don't implement it
 * falling back to a default flag. getItemOffsets reserves room for each item: divider thickness
 * plus basePadding before it, and edgePadding at the first and last positions. onDraw then paints
 * the divider at the leading edge of each qualifying attached child. The divider comes from the
 * theme's listDivider attribute, and both passes consult shouldDrawDivider per item.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView ItemDecoration responsible for drawing dividers where
 * the Holders implement DividerAware interface
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * Implemented by view holders so each item can decide on its own whether it gets a divider.
	 */
	public interface DividerAware {
		boolean hasDivider();
	}

	/**
	 * Answer for holders that don't implement DividerAware; nothing here assigns it, so it keeps
	 * Java's default of false.
	 */
	private boolean selectedByDefault;
	private Drawable divider;
	private int orientation;
	private boolean useFirstItemPadding;
	private int basePadding;
	private int edgePadding;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

		TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.listDivider});
		divider = a.getDrawable(0);
		a.recycle();

		// Only the two LinearLayoutManager orientation constants are accepted, because every later
		// branch tests just VERTICAL and treats anything else as horizontal.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
			throw new IllegalArgumentException("invalid orientation");
		}
		this.orientation = orientation;
		useFirstItemPadding = true;

		basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);

		// Edge padding starts equal to the base padding read from material_padding.
		edgePadding = basePadding;
	}

	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

		if (holder instanceof DividerAware) {
			return ((DividerAware) holder).hasDivider();
		}
		return this.selectedByDefault;
	}

	/*
	Calculate the offsets for this item based on its position in the list
	 */
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

		int pos = parent.getChildLayoutPosition(view);

		int leadingPadding;
		int trailingPadding;
		// With useFirstItemPadding true, position 1 rather than 0 gets the leading edge padding;
		// with a two-item list, position 1 matches this branch first, so it gets only leading
		// padding and no trailing padding.
		if (pos == (useFirstItemPadding ? 1 : 0)) {
			leadingPadding = edgePadding;
			trailingPadding = 0;
		} else if (pos == parent.getAdapter().getItemCount() - 1) {
			leadingPadding = 0;
			trailingPadding = edgePadding;
		} else {
			leadingPadding = 0;
			trailingPadding = 0;
		}

		// Position 0 never reserves divider space. Example: vertical, basePadding 16, position 1
		// with edge padding 16 and a 1px divider gives a top offset of 16+16+1 = 33.
		if (pos > 0 && shouldDrawDivider(view, parent)) {
			if (orientation == LinearLayoutManager.VERTICAL) {
				leadingPadding += basePadding;
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, leadingPadding+divider.getIntrinsicHeight(), 0, trailingPadding);
			}

			else
			{
				leadingPadding += basePadding;
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(leadingPadding + divider.getIntrinsicWidth(), 0, trailingPadding, 0);
			}
		}
		else
		{
			// Without a divider, only the edge paddings worked out above are applied along the
			// list axis.
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, leadingPadding, 0, trailingPadding);
			}
			else {
				outRect.set(leadingPadding, 0, trailingPadding, 0);
			}
		}
	}

	/*
	Simply draw the divider if the item demands it
	 */
	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		// The divider spans the parent's width inside its padding and sits at the child's top
		// minus its top margin. The loop starts at index 1, so the first attached child never gets
		// one, whatever its adapter position.
		if (orientation == LinearLayoutManager.VERTICAL) {
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

			final int childCount = parent.getChildCount();
			final int intrinsicHeight = divider.getIntrinsicHeight();
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					// Adding 0.5 before the int cast rounds a positive translation to the nearest
					// pixel, so the divider follows items while they animate.
					final int offset = (int) (child.getTranslationY() + 0.5f);
					final int top = child.getTop() - params.topMargin + offset;
					final int bottom = top + intrinsicHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		} else {
			// Horizontal mirror of the vertical pass: the divider spans the padded height and sits
			// at each child's left edge.
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();

			final int childCount = parent.getChildCount();
			final int intrinsicWidth = divider.getIntrinsicWidth();
			for (int i = 1; i < childCount; i++) {
				final View child = parent.getChildAt(i);
				if (shouldDrawDivider(child, parent)) {
					final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					final int offset = (int) (child.getTranslationX() + 0.5f);
					final int left = child.getLeft() - params.leftMargin + offset;
					final int right = left + intrinsicWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}
}

/*
 * ImageView that tints its image by setting a color filter with the color a ColorStateList gives
 * for the current drawable state. The tint comes from the XML tint attribute, from setTint, or
 * from bindTint with a single observable color. drawableStateChanged reapplies stateful lists, so
 * states such as pressed pick up their own color.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can be tinted.
 */
public class TintableImageView extends ImageView {

	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the drawable's alpha and replaces its colors with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		loadAttributes(context, attrs, defStyleAttr);
	}

	private void applyTint() {
		if (tintList != null) {
			// If no state in the list matches, the fallback color 0 is fully transparent.
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
		}
	}

	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		// A Resources.NotFoundException while reading the attribute is swallowed, leaving the view
		// untinted.
		try {
			if (context != null) {
				final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
						attrs,
						R.styleable.TintableImageView,
						defStyle, 0);

				// A resource reference is resolved through AppCompatResources so color state list
				// resources load through the support library; otherwise the attribute is read as a
				// plain color value.
				int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (resourceId != 0) {
					tintList = AppCompatResources.getColorStateList(context, resourceId);
				} else {
					tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();
				applyTint();
			}
		}
		catch (Resources.NotFoundException ignored) {

		}
	}
	/**
	 * Wraps one int color in a stateless list with SRC_IN, so later drawable state changes do not
	 * reapply it.
	 */
	public static void bindTint(TintableImageView view, ObservableInt tintColor) {
		view.setTint(ColorStateList.valueOf(tintColor.get()), PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A null list clears the filter. A non-null list is applied at once for the current state and
	 * triggers a redraw.
	 */
	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;

		if (this.tintList != null) {
			super.setColorFilter(
					this.tintList.getColorForState(getDrawableState(), 0),
					this.tintMode);
			invalidate();
		}
		else {
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// Stateless lists yield the same color in every state, so only stateful ones are
		// reapplied.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}
}

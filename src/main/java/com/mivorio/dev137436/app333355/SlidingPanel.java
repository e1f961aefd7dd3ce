/*
 * LinearLayout that reads an animation duration from its XML attributes, defaulting to 300, and
 * loads a fade animation when it is inflated. It holds a listener that sets the panel to GONE when
 * the animation it is attached to ends. A nested saved state carries a single int through a
 * Parcel.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;

	private boolean animating = false;

	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the layout does not set the duration attribute.
		this.duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		a.recycle();

		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The int is written after the superclass state and read back in the same order, so both sides
	 * must keep that order.
	 */
	static class SavedState extends BaseSavedState {
		int value;

		private SavedState(Parcel in) {
			super(in);
			this.value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(this.value);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * GONE, unlike INVISIBLE, also removes the panel from layout, so surrounding views reclaim its
	 * space once the animation finishes.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	};
}

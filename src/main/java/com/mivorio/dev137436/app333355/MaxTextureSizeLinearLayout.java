/*
 * A LinearLayout that draws once to read the hardware canvas's maximum bitmap width and height
 * into the static BitmapLimits fields.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so drawing must be enabled or the limits are never
		// read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	// Records the hardware canvas's maximum bitmap size on the first draw, then stops drawing
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The maximum-bitmap getters need API 14, and only hardware canvases are sampled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
				BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
			}
		}
		setWillNotDraw(true);
	}
}

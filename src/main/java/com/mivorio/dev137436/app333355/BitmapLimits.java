package com.mivorio.dev137436.app333355;

/**
 * The largest bitmap the hardware canvas draws, as MaxTextureSizeLinearLayout last read it.
 */
final class BitmapLimits {
	private BitmapLimits() { }

	static int maxWidth = 2048;
	static int maxHeight = 2048;
}

package com.mivorio.dev137436.app333355;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	/**
	 * ARGB_8888 takes four bytes per pixel, twice the memory of RGB_565.
	 */
	@Override
	public final void a(f_2 builder) {
		// Decode images in full ARGB_8888 quality
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}

package com.mivorio.dev137436.app333355;

import android.content.Context;

/**
 * Links offered when sharing; the app's store page is the only one.
 */
final class ShareLinks {
	private ShareLinks() { }

	static int getDefaultLinkIndex(Context context) {
		return 0;
	}

	static String getLink(Context context, int index) {
		return "https://play.google.com/store/apps/" + context.getString(R.string.Market42103_sublink);
	}
}

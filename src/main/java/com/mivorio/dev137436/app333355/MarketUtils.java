package com.mivorio.dev137436.app333355;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for the market this build targets, chosen by the single market setting below.
 */
final class MarketUtils {
	enum Market { GOOGLE, AMAZON, OTHER }

	/** The build's market: Google Play as shipped. */
	static Market market = Market.GOOGLE;

	private MarketUtils() { }

	static boolean isAmazonMarket() {
		return market == Market.AMAZON;
	}

	static boolean isOtherMarket() {
		return market == Market.OTHER;
	}

	/** The id in a "details?id=..." link, or "" when it has none. */
	static String extractPackageName(String link) {
		Uri uri = Uri.parse("market://" + link);
		String id = uri.getQueryParameter("id");
		return id != null ? id : "";
	}

	/** The other market's web page for the link's app, or "" when the link names none. */
	static String getOtherMarketUrl(Context context, String link) {
		String id = extractPackageName(link);
		return id.length() > 0 ? context.getString(R.string.other_market_link, id) : "";
	}

	/** Opens the store app's link, else the web link, else tells the user it could not. */
	static void openMarketLink(Context context, String storeUrl, String webUrl) {
		if (!startView(context, storeUrl) && !startView(context, webUrl)) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}

	private static boolean startView(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}

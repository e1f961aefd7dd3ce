package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.widget.Toast;

public class Market57880 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String link = appContext.getResources().getString(R.string.Market57880_sublink);
		if (MarketUtils.isAmazonMarket()) {
			String packageName = MarketUtils.extractPackageName(link);
			// An empty extracted package name shows the toast instead of opening anything.
			if (packageName.length() > 0) {
				String amazonUrl = "amzn://apps/" + packageName; 
				String webUrl = "http://www.amazon.com/gp/mas/dl/" + packageName;
				MarketUtils.openMarketLink(context, amazonUrl, webUrl);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isOtherMarket()) {
			String webUrl = MarketUtils.getOtherMarketUrl(context, link);
			// A null or empty URL silently does nothing, with no toast.
			if ((webUrl != null) && !webUrl.equals("")) {
				MarketUtils.openMarketLink(context, webUrl, webUrl);
			}
		} else {
			String googleUrl = "market://" + link;
			String webUrl;
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				webUrl = "http://play.google.com/store/apps/" + link;
			} else if (link.startsWith("dev?")) {
				webUrl = "https://play.google.com/store/apps/" + link;
			} else {
				webUrl = "http://play.google.com/store/" + link;
			}
			MarketUtils.openMarketLink(context, googleUrl, webUrl);
		}
	}
}

/*
 * Opens the store page named by the Market42103_sublink resource, picking the link form from the
 * market MarketUtils reports.
 */
package com.mivorio.dev137436.app333355;

import android.content.Context;
import android.widget.Toast;

public class Market42103 {

	public void runIntent(Context context) {
		String link=context.getApplicationContext().getResources().getString(R.string.Market42103_sublink);


		if (MarketUtils.isAmazonMarket()) {
			String id=MarketUtils.extractPackageName(link);
			// An empty package id shows a toast instead of opening anything.
			if (id.length() > 0) {
				MarketUtils.openMarketLink(context, "amzn://apps/" + id,
						"http://www.amazon.com/gp/mas/dl/" + id);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isOtherMarket()) {
			String otherMarketUrl=MarketUtils.getOtherMarketUrl(context, link);
			// A null or empty URL opens nothing and shows no message.
			if (otherMarketUrl!=null && !otherMarketUrl.equals("")) {
				MarketUtils.openMarketLink(context, otherMarketUrl, otherMarketUrl);
			}
		} else {
			String webLink;
			if (!link.startsWith("details?") && !link.startsWith("developer?")) {
				if (link.startsWith("dev?")) {
					webLink = "https://play.google.com/store/apps/" + link;
				} else {
					webLink = "http://play.google.com/store/" + link;
				}
			} else {
				webLink = "http://play.google.com/store/apps/" + link;
			}


			MarketUtils.openMarketLink(context, "market://" + link,
					webLink);
		}
	}
}

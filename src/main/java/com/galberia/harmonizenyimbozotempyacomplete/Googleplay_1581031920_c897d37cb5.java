/*
 * Opens the configured store link in the store app that suits the device, falling back to a web
 * address when the app link cannot be opened. The sublink string resource is adapted to the store:
 * Amazon and Samsung devices get their own forms, and all other devices get the market scheme.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1581031920_c897d37cb5 {
	public void runIntent(Context context) {
		String sub = context.getApplicationContext().getResources().getString(R.string.Googleplay_1581031920_c897d37cb5_sublink);

		if (IntentUtils.isAmazonDevice()) {
			final String packageId = IntentUtils.extractPackageId(sub);
			// An empty package id leaves no Amazon link to build, so a short toast is shown
			// instead.
			if (packageId.length() > 0)
				IntentUtils.openUriOrFallback(context, "amzn://apps/" + packageId, "http://www.amazon.com/gp/mas/dl/" + packageId);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		} else if (IntentUtils.isSamsungDevice()) {
			String samsungUri = IntentUtils.resolveSamsungId(context, sub);
			// Nothing happens when no Samsung URI can be resolved. Otherwise the same URI is used
			// both as the link and as its fallback.
			if (samsungUri != null && !samsungUri.equals(""))
				IntentUtils.openUriOrFallback(context, samsungUri, samsungUri);
		} else {
			String marketPrefix = "market://";
			String fallbackUri = "http://play.google.com/store/";

			if (sub.startsWith("details?") || sub.startsWith("developer?")) {
				// App and developer links go under the "apps/" path of the web store.
				fallbackUri = "http://play.google.com/store/apps/";
			} else if (sub.startsWith("dev?")) {
				// "dev?" links also go under the "apps/" path, over HTTPS.
				fallbackUri = "https://play.google.com/store/apps/";
			}

			IntentUtils.openUriOrFallback(context, marketPrefix + sub, fallbackUri + sub);
		}
	}

}

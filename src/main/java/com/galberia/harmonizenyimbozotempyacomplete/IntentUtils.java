/*
 * Intents for sharing the app and opening store links, and the device checks the store link needs.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public final class IntentUtils {
	private IntentUtils() {
	}

	/** An ACTION_SEND text with the app's name and its store link. */
	public static Intent createShareIntent(Context context) {
		String link = "https://play.google.com/store/apps/"
				+ context.getString(R.string.Googleplay_1581031920_c897d37cb5_sublink);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_text, context.getString(R.string.app_name), link));
		return Intent.createChooser(intent, context.getString(R.string.options_menu_share));
	}

	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isSamsungDevice() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The id of a "details?id=..." sublink, or "" when it has none. */
	public static String extractPackageId(String sub) {
		if (sub == null || !sub.startsWith("details?")) {
			return "";
		}
		String id = Uri.parse("store://x/" + sub).getQueryParameter("id");
		return id != null ? id : "";
	}

	/** The Samsung store's product link for the sublink's package id, or null without one. */
	public static String resolveSamsungId(Context context, String sub) {
		String packageId = extractPackageId(sub);
		return packageId.length() > 0 ? "samsungapps://ProductDetail/" + packageId : null;
	}

	/** Opens uri; when no app takes it, opens fallbackUri. */
	public static void openUriOrFallback(Context context, String uri, String fallbackUri) {
		try {
			context.startActivity(viewIntent(uri));
		} catch (ActivityNotFoundException e) {
			context.startActivity(viewIntent(fallbackUri));
		}
	}

	private static Intent viewIntent(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}

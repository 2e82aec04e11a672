/*
 * Stand-in for the ad service (not rebuilt here): the banner is a plain placeholder, and loading
 * ads does nothing.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdManager {
	private AdManager() {
	}

	/** Puts a plain banner placeholder into the layout. */
	public static void showBannerAd(Activity activity, LinearLayout layout) {
		if (layout == null) {
			return;
		}
		TextView banner = new TextView(activity);
		banner.setText(R.string.ad_placeholder);
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
		banner.setTextColor(Color.BLACK);
		banner.setMinHeight((int) (50 * activity.getResources().getDisplayMetrics().density));
		layout.removeAllViews();
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public static void loadAds() {
	}
}

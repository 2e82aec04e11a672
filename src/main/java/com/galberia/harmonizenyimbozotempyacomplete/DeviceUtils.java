package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Context;

public final class DeviceUtils {
	private DeviceUtils() {
	}

	/** A tablet has a smallest width of at least 600dp. */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** The screen's width in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}

/*
 * Reports whether the device has a connected active network, using the application context stored
 * by init.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	/** Called at start with the application context. */
	static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static boolean isNetworkAvailable() {
		// init must have run first, or appContext is still null here; MainApplication calls init
		// in its onCreate.
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}

/*
 * Hands the application context to the helpers that need it at start.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.Application;

public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
	}
}

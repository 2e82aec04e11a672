/*
 * Hands the application context to the helpers that need it at start.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.app.Application;

import java.io.File;

public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));
	}
}

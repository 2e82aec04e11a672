/*
 * Reads a track's tags from its cached file or its URL off the main thread and answers on it:
 * the callback gets the details, or null when the track has no tags; onFailure runs when the
 * track cannot be read.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

public class TrackDetailsTask extends AsyncTask<String, Void, TrackDetails> {
	private final TrackDetailsCallback callback;
	private final Runnable onFailure;
	private volatile boolean failed;

	public TrackDetailsTask(TrackDetailsCallback callback, Runnable onFailure) {
		this.callback = callback;
		this.onFailure = onFailure;
	}

	@Override
	protected TrackDetails doInBackground(String... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String source = sources[0];
			if (source.startsWith("http://") || source.startsWith("https://")) {
				retriever.setDataSource(source, new HashMap<String, String>());
			} else {
				retriever.setDataSource(source);
			}
			TrackDetails details = new TrackDetails();
			details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (details.artist == null && details.album == null && details.year == null) {
				return null;
			}
			return details;
		} catch (RuntimeException e) {
			failed = true;
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		if (failed) {
			onFailure.run();
		} else {
			callback.onTrackDetails(details);
		}
	}
}

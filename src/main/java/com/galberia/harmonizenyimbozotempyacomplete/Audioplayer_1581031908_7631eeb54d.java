/*
 * A player of its playlist; a tapped track is loaded through the audio cache and played.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Intent;

/**
 * Supplies AudioPlayerActivity with its PlaylistManager class, prefixes and four track arrays, and
 * routes the current-playlist hooks to the playlist held by that manager.
 */
public class Audioplayer_1581031908_7631eeb54d extends AudioPlayerActivity {
	public Audioplayer_1581031908_7631eeb54d() {
		// Array ids go in the order createExpandIntent reads by index: files, titles,
		// descriptions, track types.
		super(Audioplayer_1581031908_7631eeb54d_PlaylistManager.class,
				Audioplayer_1581031908_7631eeb54d_PlaylistManager.getActionPrefix(),
				"com.sampledev.harmonizenyimbozotempyacomplete.PlaylistManager.extra.",
				R.array.audioplayer_1581031908_files, R.array.audioplayer_1581031908_titles,
				R.array.audioplayer_1581031908_descriptions, R.array.audioplayer_1581031908_track_types);
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Audioplayer_1581031908_7631eeb54d_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Audioplayer_1581031908_7631eeb54d_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581031908_7631eeb54d_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	protected AudioLoader.Callback createLoadCallback(final AudioItem item) {
		return new AudioLoader.Callback() {
			// Holds only failure messages (codes -3 and -1); a downloading status leaves it null,
			// so onTrackLoaded shows no toast.
			private String statusMessage;

			@Override
			public void onLoaded(LoadResult result) {
				// AudioLoader reports any status before the result, so the message is already set
				// here.
				onTrackLoaded(item, result, statusMessage);
			}

			@Override
			public void onStatus(String message, int code) {
				if (code == AudioLoader.STATUS_NO_NETWORK || code == AudioLoader.STATUS_FAILED) {
					statusMessage = message;
				}
			}
		};
	}
}

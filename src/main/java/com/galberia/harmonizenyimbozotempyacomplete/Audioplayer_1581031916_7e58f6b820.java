/*
 * A player of its playlist; a tapped track is loaded through the audio cache and played, and a
 * long press shows the track's info.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Intent;

public class Audioplayer_1581031916_7e58f6b820 extends AudioPlayerActivity {
	String lastError;
	String trackName;
	String artist;
	String album;
	String year;
	String extra;
	String url;
	boolean showDetails;

	public Audioplayer_1581031916_7e58f6b820() {
		super(Audioplayer_1581031916_7e58f6b820_PlaylistManager.class,
				Audioplayer_1581031916_7e58f6b820_PlaylistManager.getPrefix(),
				"com.galberia.harmonizenyimbozotempyacomplete.PlaylistManager.extra.",
				R.array.audioplayer_1581031916_files, R.array.audioplayer_1581031916_titles,
				R.array.audioplayer_1581031916_descriptions, R.array.audioplayer_1581031916_track_types);
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Audioplayer_1581031916_7e58f6b820_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Audioplayer_1581031916_7e58f6b820_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581031916_7e58f6b820_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected AudioLoader.Callback createLoadCallback(AudioItem item) {
		return new Audioplayer_1581031916_7e58f6b820_LoadCallback(this, item);
	}

	@Override
	protected boolean onItemLongClick(int position) {
		AudioItem item = getTrack(position);
		return lookUpTrackDetails(position, new Audioplayer_1581031916_7e58f6b820_TrackDetailsFound(this, item),
				new Audioplayer_1581031916_7e58f6b820_NoTrackDetails(this, item), new Audioplayer_1581031916_7e58f6b820_TrackDetailsFailed(this));
	}

	/** Plays a loaded track, or shows the last error. */
	static void handleLoadResult(Audioplayer_1581031916_7e58f6b820 owner, AudioItem item, LoadResult result) {
		owner.onTrackLoaded(item, result, owner.lastError);
	}

	/** Drops the old details so that dialog 2 is built anew. */
	static void dropTrackInfo(Audioplayer_1581031916_7e58f6b820 owner) {
		owner.showDetails = false;
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

	/** Composes the info text from the fields. */
	static void composeTrackInfo(Audioplayer_1581031916_7e58f6b820 owner) {
		owner.infoText = owner.getString(R.string.track_info_text, owner.trackName, owner.artist,
				owner.album, owner.year, owner.extra, owner.url);
	}

	/** Ends the pending look-up. */
	static void endPendingLookUp(Audioplayer_1581031916_7e58f6b820 owner) {
		owner.endLookUp();
	}
}

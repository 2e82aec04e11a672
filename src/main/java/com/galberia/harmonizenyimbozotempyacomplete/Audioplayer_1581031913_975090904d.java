/*
 * A player of its playlist; a tapped track is loaded through the audio cache and played, and a
 * long press shows the track's info.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Intent;

public class Audioplayer_1581031913_975090904d extends AudioPlayerActivity {
	String statusMessage;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoComment;
	String trackInfoUrl;
	boolean trackInfoReady;

	public Audioplayer_1581031913_975090904d() {
		super(Audioplayer_1581031913_975090904d_PlaylistManager.class,
				Audioplayer_1581031913_975090904d_PlaylistManager.getActionPrefix(),
				"com.example.harmonizenyimbozotempyacomplete.PlaylistManager.extra.",
				R.array.audioplayer_1581031913_files, R.array.audioplayer_1581031913_titles,
				R.array.audioplayer_1581031913_descriptions, R.array.audioplayer_1581031913_track_types);
	}

	@Override
	protected Intent createLoadIntent(String filename) {
		return Audioplayer_1581031913_975090904d_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	protected Playlist getCurrentPlaylist() {
		return Audioplayer_1581031913_975090904d_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1581031913_975090904d_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected AudioLoader.Callback createLoadCallback(AudioItem item) {
		return new Audioplayer_1581031913_975090904d_LoadCallback(this, item);
	}

	@Override
	protected boolean onItemLongClick(int position) {
		AudioItem item = getTrack(position);
		return lookUpTrackDetails(position, new Audioplayer_1581031913_975090904d_TrackDetailsFound(this, item),
				new Audioplayer_1581031913_975090904d_NoTrackDetails(this, item), new Audioplayer_1581031913_975090904d_TrackDetailsFailed(this));
	}

	/** Plays a loaded track, or shows the status message. */
	static void handleLoadResult(Audioplayer_1581031913_975090904d owner, AudioItem item, LoadResult result) {
		owner.onTrackLoaded(item, result, owner.statusMessage);
	}

	/** Drops the old info so that dialog 2 is built anew. */
	static void dropTrackInfo(Audioplayer_1581031913_975090904d owner) {
		owner.trackInfoReady = false;
		owner.removeDialog(DIALOG_TRACK_INFO);
	}

	/** Composes the info text from the fields. */
	static void composeTrackInfo(Audioplayer_1581031913_975090904d owner) {
		owner.infoText = owner.getString(R.string.track_info_text, owner.trackInfoTitle, owner.trackInfoArtist,
				owner.trackInfoAlbum, owner.trackInfoYear, owner.trackInfoComment, owner.trackInfoUrl);
	}

	/** Ends the pending look-up. */
	static void endPendingLookUp(Audioplayer_1581031913_975090904d owner) {
		owner.endLookUp();
	}
}

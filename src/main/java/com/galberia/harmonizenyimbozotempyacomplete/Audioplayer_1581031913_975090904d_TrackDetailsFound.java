/*
 * Fills the owner's track-info fields from the item and the looked-up details, then shows the
 * track-info dialog. Null details leave artist, album and year empty, while the comment is always
 * empty and the URL always comes from the item.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

final class Audioplayer_1581031913_975090904d_TrackDetailsFound implements TrackDetailsCallback {
	final AudioItem item; 
	final Audioplayer_1581031913_975090904d owner;

	Audioplayer_1581031913_975090904d_TrackDetailsFound(Audioplayer_1581031913_975090904d player, AudioItem item) {
		owner = player;
		this.item = item;
	}
	@Override
	public final void onTrackDetails(TrackDetails details) {
		owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
		Audioplayer_1581031913_975090904d.dropTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoUrl = item.url;
		Audioplayer_1581031913_975090904d.composeTrackInfo(owner);
		owner.trackInfoReady = true;
		// The lookup is ended after the info is composed and the ready flag is set, and before the
		// dialog is requested.
		Audioplayer_1581031913_975090904d.endPendingLookUp(owner);
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}

/*
 * Fills the owner's track-info fields from the item alone when no details are available, then
 * shows the track-info dialog in place of the progress dialog.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

final class Audioplayer_1581031913_975090904d_NoTrackDetails implements Runnable { final AudioItem item;
final Audioplayer_1581031913_975090904d owner;

Audioplayer_1581031913_975090904d_NoTrackDetails(Audioplayer_1581031913_975090904d player, AudioItem item)
{
	owner = player;
	this.item = item;
}
@Override
public final void run() {
	owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
	Audioplayer_1581031913_975090904d.dropTrackInfo(owner);
	// The pending lookup is ended before the fields are filled, unlike the found-details callback,
	// which ends it after composing.
	Audioplayer_1581031913_975090904d.endPendingLookUp(owner);
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoComment = "";
	owner.trackInfoUrl = item.url;
	Audioplayer_1581031913_975090904d.composeTrackInfo(owner);
	// The ready flag is set only after composeTrackInfo, and before the dialog that shows the
	// result is requested.
	owner.trackInfoReady = true;
	owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
}
}

package com.galberia.harmonizenyimbozotempyacomplete;

/**
 * Shows track info with only title and URL when no details are available, using the same dialog
 * sequence as the details path.
 */
final class Audioplayer_1581031913_975090904d_NoTrackDetails implements Runnable { final AudioItem item;
final Audioplayer_1581031913_975090904d owner;

Audioplayer_1581031913_975090904d_NoTrackDetails(Audioplayer_1581031913_975090904d paramPlayer, AudioItem paramAudioItem)
{
	owner = paramPlayer;
	item = paramAudioItem;
}
@Override
public final void run() {
	owner.removeDialog(3);
	Audioplayer_1581031913_975090904d.dropTrackInfo(owner);
	Audioplayer_1581031913_975090904d.endPendingLookUp(owner);
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoComment = "";
	owner.trackInfoUrl = item.url;
	Audioplayer_1581031913_975090904d.composeTrackInfo(owner);
	owner.trackInfoReady = true;
	owner.showDialog(2);
}
}

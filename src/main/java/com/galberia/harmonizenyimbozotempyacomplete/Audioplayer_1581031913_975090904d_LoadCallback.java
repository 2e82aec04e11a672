/*
 * Passes AudioLoader callbacks to the player: each result goes to the player's static
 * handleLoadResult together with the item this callback was made for, and only failure-type status
 * reports change the player's status message.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

final class Audioplayer_1581031913_975090904d_LoadCallback implements AudioLoader.Callback { final AudioItem item; final Audioplayer_1581031913_975090904d owner;

Audioplayer_1581031913_975090904d_LoadCallback(Audioplayer_1581031913_975090904d player, AudioItem item) {
	owner = player;
	this.item = item;
}
@Override
public final void onLoaded(LoadResult result) {
	Audioplayer_1581031913_975090904d.handleLoadResult(owner, item, result);
}
@Override
public final void onStatus(String message, int code) {
	// Only STATUS_NO_NETWORK and STATUS_FAILED replace the owner's status message.
	if ((code == AudioLoader.STATUS_NO_NETWORK) || (code == AudioLoader.STATUS_FAILED)) {
		owner.statusMessage = message;
	}
}
}

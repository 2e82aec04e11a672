package com.galberia.harmonizenyimbozotempyacomplete;

/**
 * Forwards load results to the owning player and keeps only some status messages.
 */
final class Audioplayer_1581031913_975090904d_LoadCallback implements AudioLoader.Callback { final AudioItem item; final Audioplayer_1581031913_975090904d owner;

Audioplayer_1581031913_975090904d_LoadCallback(Audioplayer_1581031913_975090904d paramPlayer, AudioItem paramAudioItem) {
	owner = paramPlayer;
	item = paramAudioItem;
}
@Override
public final void onLoaded(LoadResult paramLoadResult) {
	Audioplayer_1581031913_975090904d.handleLoadResult(owner, item, paramLoadResult);
}
@Override
public final void onStatus(String paramString, int paramInt) {
	// Only codes -3 and -1 replace the owner's status message; other codes are ignored.
	if ((paramInt == -3) || (paramInt == -1)) {
		owner.statusMessage = paramString;
	}
}
}

package com.galberia.harmonizenyimbozotempyacomplete;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1581031913_975090904d_TrackDetailsFailed implements Runnable { final Audioplayer_1581031913_975090904d owner;
Audioplayer_1581031913_975090904d_TrackDetailsFailed(Audioplayer_1581031913_975090904d paramPlayer)
{
	owner = paramPlayer;
}
@Override
public final void run() {
	owner.removeDialog(3);
	// A duration of 1 is Toast.LENGTH_LONG.
	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
}
}

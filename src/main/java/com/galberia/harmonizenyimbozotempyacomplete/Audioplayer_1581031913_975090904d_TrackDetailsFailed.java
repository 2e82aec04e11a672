/*
 * Closes the progress dialog and shows a long toast; the owner's track-info fields and ready flag
 * stay as they were.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.widget.Toast;

final class Audioplayer_1581031913_975090904d_TrackDetailsFailed implements Runnable { final Audioplayer_1581031913_975090904d owner;
Audioplayer_1581031913_975090904d_TrackDetailsFailed(Audioplayer_1581031913_975090904d player)
{
	owner = player;
}
@Override
public final void run() {
	owner.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}

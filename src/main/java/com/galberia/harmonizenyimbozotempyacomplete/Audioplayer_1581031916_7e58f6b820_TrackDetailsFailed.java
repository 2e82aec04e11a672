/*
 * Runnable for a failed track-details lookup: it closes the progress dialog and shows a long toast
 * with the unable-to-get-track-info string.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.widget.Toast;

final class Audioplayer_1581031916_7e58f6b820_TrackDetailsFailed implements Runnable
{
Audioplayer_1581031916_7e58f6b820_TrackDetailsFailed(Audioplayer_1581031916_7e58f6b820 player)
{
super();
activity = player;
}

@Override
public final void run()
{
  activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);
  Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Audioplayer_1581031916_7e58f6b820 activity;
}

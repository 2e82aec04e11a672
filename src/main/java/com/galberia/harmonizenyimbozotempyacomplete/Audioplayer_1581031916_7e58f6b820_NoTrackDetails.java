/*
 * Runnable for when no track details are available. It closes the progress dialog, clears old
 * info, ends the pending lookup, and shows the info dialog built from the item's title and URL
 * alone.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

final class Audioplayer_1581031916_7e58f6b820_NoTrackDetails implements Runnable
{
Audioplayer_1581031916_7e58f6b820_NoTrackDetails(Audioplayer_1581031916_7e58f6b820 player , AudioItem audioItem)
{
super();
activity = player;
item = audioItem;
}

@Override
public final void run()
{
  activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);

  Audioplayer_1581031916_7e58f6b820.dropTrackInfo(activity);
  Audioplayer_1581031916_7e58f6b820.endPendingLookUp(activity);
  activity.trackName = item.title;
  // The remaining fields are set to empty strings, not null, before composeTrackInfo reads them.
  activity.artist = "";
  activity.album = "";
  activity.year = "";
  activity.extra = "";
  activity.url = item.url;
  Audioplayer_1581031916_7e58f6b820.composeTrackInfo(activity);
  activity.showDetails = true;
  activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
}

final Audioplayer_1581031916_7e58f6b820 activity;
final AudioItem item;
}

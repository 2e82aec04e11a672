/*
 * Receives a track-details lookup result and shows the info dialog for the item. Artist, album and
 * year come from the details; the title and URL come from the item, and the extra field is left
 * empty.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

final class Audioplayer_1581031916_7e58f6b820_TrackDetailsFound implements TrackDetailsCallback
{
Audioplayer_1581031916_7e58f6b820_TrackDetailsFound(Audioplayer_1581031916_7e58f6b820 player , AudioItem audioItem)
{
super();
activity = player;
item = audioItem;
}

@Override
public final void onTrackDetails(TrackDetails details)
{
  activity.removeDialog(AudioPlayerActivity.DIALOG_GETTING_TRACK_INFO);

  Audioplayer_1581031916_7e58f6b820.dropTrackInfo(activity);
  activity.trackName = item.title;
  // A null result is handled as having no details, which leaves artist, album and year empty.
  if (details != null) {
    activity.artist = details.artist;
    activity.album = details.album;
    activity.year = details.year;
  } else {
    activity.artist = "";
    activity.album = "";
    activity.year = "";
  }
  activity.extra = "";
  activity.url = item.url;

  Audioplayer_1581031916_7e58f6b820.composeTrackInfo(activity);
  activity.showDetails = true;
  Audioplayer_1581031916_7e58f6b820.endPendingLookUp(activity);
  activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
}

final Audioplayer_1581031916_7e58f6b820 activity;
final AudioItem item;
}

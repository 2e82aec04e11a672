/*
 * Adapts AudioLoader callbacks to a stored Audioplayer_1581031916_7e58f6b820 and audio item, and
 * hands each finished load to its static handleLoadResult.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

final class Audioplayer_1581031916_7e58f6b820_LoadCallback implements AudioLoader.Callback
{

Audioplayer_1581031916_7e58f6b820_LoadCallback(Audioplayer_1581031916_7e58f6b820 player , AudioItem audioItem)
{
super();
activity = player;
item = audioItem;
}

@Override
public final void onLoaded(LoadResult result)
{
  Audioplayer_1581031916_7e58f6b820.handleLoadResult(activity,item, result);
}

@Override
public final void onStatus(String message, int code)
{
  // Only the no-network and failure codes record the message in lastError; other status codes are
  // ignored.
  if (code == AudioLoader.STATUS_NO_NETWORK || code == AudioLoader.STATUS_FAILED) {
    activity.lastError = message;
  }
}

final Audioplayer_1581031916_7e58f6b820 activity;
final AudioItem item;
}

package com.galberia.harmonizenyimbozotempyacomplete;

final class Audioplayer_1581031916_7e58f6b820$16 implements AudioLoader.Callback
{

Audioplayer_1581031916_7e58f6b820$16(Audioplayer_1581031916_7e58f6b820 player , AudioItem audioItem)
{
super();
activity = player;
item = audioItem;
}

@Override
public final void onLoaded(LoadResult result)
{
  Audioplayer_1581031916_7e58f6b820.access$3200(activity,item, result);
}

@Override
public final void onStatus(String message, int code)
{
  if (code == -3 || code == -1) {
    activity.lastError = message;
  }
}

final Audioplayer_1581031916_7e58f6b820 activity;
final AudioItem item;
}

package com.galberia.harmonizenyimbozotempyacomplete;

/** Hears the details a look-up found: null when the track has no tags. */
public interface TrackDetailsCallback {
	void onTrackDetails(TrackDetails details);
}

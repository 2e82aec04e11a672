/*
 * The tags read from a track.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

public class TrackDetails {
	public String artist;
	public String album;
	public String year;
}

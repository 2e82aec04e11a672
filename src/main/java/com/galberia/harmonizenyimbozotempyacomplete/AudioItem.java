/*
 * One track of a playlist: one entry of each of the player's four arrays.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

public class AudioItem {
	public String title;
	public String url;
	public String description;
	public String type;

	public AudioItem(String title, String url, String description, String type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}

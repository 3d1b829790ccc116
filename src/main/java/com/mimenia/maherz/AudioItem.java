/*
 * Holds a track's title, url, description and type, the four keys Playlist stores per track.
 */
package com.mimenia.maherz;

// A track of a playlist.
public class AudioItem {
	public String title, url, description, type;

	public AudioItem(String title, String url, String description, String type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
	}
}

/*
 * Artist, album and genre of a track, built by the player from Metadata.
 */
package com.mimenia.maherz;

public class TrackInfo {
	public String artist, album, genre;

	public TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}

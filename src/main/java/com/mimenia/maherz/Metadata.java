package com.mimenia.maherz;

// The tags read off a track; a tag it does not have is null.
public class Metadata {
	public String artist, album, genre;
}

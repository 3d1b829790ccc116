package com.mimenia.maherz;

// The player's side of the playlist managers: it keeps the playlist that they hand it.
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}

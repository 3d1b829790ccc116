/*
 * Receives a TrackInfo; the player calls it on the main thread.
 */
package com.mimenia.maherz;

public interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}

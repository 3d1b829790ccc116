/*
 * Checks PlaylistExpander's naming and cancelling. One entry per array becomes one track whose URL
 * and title get the configured prefixes and suffixes. The expander's title becomes the playlist
 * title, and a cancel voids a result that was already built.
 */
package com.mimenia.maherz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PlaylistExpanderTest {
	@Test public void tracksTakeThePrefixesAndSuffixesAndACancelledExpandBuildsNothing() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "Talks");
		expander.filePrefix = "http://example.invalid/";
		expander.fileSuffix = ".mp3";
		expander.titlePrefix = "Talk ";
		expander.titleSuffix = "!";
		// File "a" becomes prefix + "a" + ".mp3"; title "A" becomes "Talk " + "A" + "!".
		Playlist playlist = expander.expand(new String[] { "a" }, new String[] { "A" }, new String[] { "about a" }, new String[] { "audio" }).toPlaylist();
		assertEquals("http://example.invalid/a.mp3", playlist.tracks.get(0).url);
		assertEquals("Talk A!", playlist.tracks.get(0).title);
		assertEquals("Talks", playlist.title);
		// expand has already run; cancelling afterwards still makes toPlaylist return null.
		expander.cancel();
		assertNull(expander.toPlaylist());
	}
}

/*
 * Drives the Audioplayer_1603826494_959cb3e04a activity through its real load path. setUp saves
 * three tracks to PLAYLIST_FILE through the manager service and clears the playlist from memory.
 * It then launches the activity and runs the manager start the activity makes, so the rows come
 * from the file. tap clicks a row, expects a progress dialog, and waits until an alert replaces it
 * or a toast shows. The tests read the resulting text against metadata registered on Robolectric's
 * retriever shadow.
 */
package com.mimenia.maherz;

import static com.mimenia.maherz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	/**
	 * Prefix shared by this manager's actions and broadcasts; it ends in a dot so names append
	 * directly.
	 */
	static final String MANAGER = "com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager.";
	TestSupport support;
	Audioplayer_1603826494_959cb3e04a activity;
	RecyclerView list;

	@Before public void setUp() {
		// Only the saved broadcast is recorded, since setUp waits on nothing else.
		support = new TestSupport(MANAGER + "broadcast.PLAYLIST_SAVED");
		Playlist playlist = new Playlist();
		playlist.tracks.add(new AudioItem("Tagged", "http://example.invalid/tagged.mp3", "", "audio"));
		playlist.tracks.add(new AudioItem("Plain", "http://example.invalid/plain.mp3", "", "audio"));
		playlist.tracks.add(new AudioItem("Broken", "http://example.invalid/broken.mp3", "", "audio"));
		Audioplayer_1603826494_959cb3e04a_PlaylistManager.setCurrentPlaylist(playlist);
		support.run(Audioplayer_1603826494_959cb3e04a_PlaylistManager.class, new Intent(MANAGER + "action.SAVE")
			.putExtra("com.mimenia.maherz.PlaylistManager.extra.FILENAME", Audioplayer_1603826494_959cb3e04a.PLAYLIST_FILE));
		support.waitForBroadcast(MANAGER + "broadcast.PLAYLIST_SAVED");
		// Cleared after saving, so the activity cannot reuse the in-memory playlist and must load
		// the file.
		Audioplayer_1603826494_959cb3e04a_PlaylistManager.setCurrentPlaylist(null);

		activity = Robolectric.buildActivity(Audioplayer_1603826494_959cb3e04a.class).setup().get();
		// The RecyclerView is the content view's first child; the test finds it by position, not
		// by id.
		list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Robolectric only records service starts, so the manager start the activity issued on
		// launch is run here by hand.
		support.runNext(Audioplayer_1603826494_959cb3e04a_PlaylistManager.class);
		// Three rows mean the load finished and the list was laid out.
		waitFor(() -> list.getChildCount() == 3);
	}

	/**
	 * Returns the alert's message, or null when the toast came instead of an alert.
	 */
	String tap(int position) {
		list.getChildAt(position).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// Done when any newer dialog exists or any toast has been shown, whichever comes first.
		waitFor(() -> ShadowDialog.getLatestDialog() != progress || ShadowToast.getLatestToast() != null);
		// Nothing may be kept as a managed dialog under id 3 on the activity.
		assertNull(shadowOf(activity).getDialogById(3));
		return ShadowDialog.getLatestDialog() != progress ? shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString() : null;
	}

	@Test public void launchListsTheSavedTracksInAColumnGrid() {
		assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
		assertEquals("Tagged", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Broken", ((TextView) list.getChildAt(2)).getText().toString());
	}

	@Test public void tappedTrackShowsItsInfoOrTheToast() {
		// Metadata is keyed by the URL source with empty headers; a retriever given that same URL
		// finds it.
		DataSource tagged = DataSource.toDataSource("http://example.invalid/tagged.mp3", new HashMap<>());
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
		// Setting the broken URL as a source throws, which must end in the toast rather than an
		// alert.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://example.invalid/broken.mp3", new HashMap<>()), new IllegalArgumentException("unreadable"));

		assertEquals("Title: Tagged\nArtist: Ann\nAlbum: Live\nGenre: Jazz\nURL: http://example.invalid/tagged.mp3", tap(0));
		// With no metadata the Artist, Album and Genre lines are dropped rather than printed
		// empty.
		assertEquals("Title: Plain\nURL: http://example.invalid/plain.mp3", tap(1));
		assertNull(tap(2));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}

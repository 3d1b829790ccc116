/*
 * Records both load outcomes, so a launch with no saved playlist still ends the wait. It runs the
 * manager start the activity issued, waits for either broadcast, then waits for the list to hold
 * one child per adapter item before printing.
 */
package com.mimenia.maherz;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's start command: launches the launcher activity in Robolectric, lets the playlist
// manager that it starts do its load, and prints what the first screen holds.
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
	@Test public void show() {
		// Either broadcast ends the first wait; which one arrives depends on whether a saved file
		// exists.
		TestSupport support = new TestSupport(Audioplayer_1603826494_959cb3e04a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			Audioplayer_1603826494_959cb3e04a_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		Audioplayer_1603826494_959cb3e04a activity = Robolectric.buildActivity(Audioplayer_1603826494_959cb3e04a.class).setup().get();
		support.runNext(Audioplayer_1603826494_959cb3e04a_PlaylistManager.class);
		TestSupport.waitFor(() -> !support.received.isEmpty());
		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Rows appear only after layout passes, which waitFor advances a frame at a time.
		TestSupport.waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
		System.out.println("Screen: " + activity.getTitle());
		// Reads the status the manager left in its preferences after the load.
		System.out.println("Playlist: " + Audioplayer_1603826494_959cb3e04a_PlaylistManager.readStatus(activity));
		System.out.println("Tracks listed: " + list.getAdapter().getItemCount());
		// Only child views that were laid out are printed, one line each.
		for(int i = 0; i < list.getChildCount(); i++) System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
	}
}

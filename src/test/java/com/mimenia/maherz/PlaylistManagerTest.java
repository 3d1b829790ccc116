/*
 * Runs one set of checks against both playlist manager services. Each row gives a service class, a
 * name used as the prefix of its actions and broadcasts and as its preferences file, and method
 * references to its statics. A test starts the service with an intent built for that name and
 * waits for the matching local broadcast. It then checks the current playlist,
 * AudioService.playlist, the saved file or the status. result clears what was received after each
 * wait, so the next wait sees only new broadcasts.
 */
package com.mimenia.maherz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

// Each manager by its own action, broadcast and preference names.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra names keep one shared prefix for both managers, unlike actions and broadcasts.
	 */
	static final String EXTRA = "com.mimenia.maherz.PlaylistManager.extra.";

	/**
	 * "{1}" labels each run with the manager's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
	public static List<Object[]> managers() {
		// Values follow the Parameter indexes 0 to 7. For the first manager, the loading and
		// saving checks are its isLoadingOrExpanding and isSavingOrExpanding.
		return Arrays.asList(new Object[][] {
			{ Audioplayer_1583613501_aa42a69595_PlaylistManager.class, "com.mimenia.maherz.Audioplayer_1583613501_aa42a69595.PlaylistManager",
				(Supplier<Playlist>) Audioplayer_1583613501_aa42a69595_PlaylistManager::getCurrentPlaylist,
				(Consumer<Playlist>) Audioplayer_1583613501_aa42a69595_PlaylistManager::setCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audioplayer_1583613501_aa42a69595_PlaylistManager::readStatus,
				(Predicate<ContextWrapper>) Audioplayer_1583613501_aa42a69595_PlaylistManager::isLoadingOrExpanding,
				(Predicate<ContextWrapper>) Audioplayer_1583613501_aa42a69595_PlaylistManager::isSavingOrExpanding,
				(Predicate<ContextWrapper>) Audioplayer_1583613501_aa42a69595_PlaylistManager::isExpanding },
			{ Audioplayer_1603826494_959cb3e04a_PlaylistManager.class, "com.mimenia.maherz.Audioplayer_1603826494_959cb3e04a.PlaylistManager",
				(Supplier<Playlist>) Audioplayer_1603826494_959cb3e04a_PlaylistManager::getCurrentPlaylist,
				(Consumer<Playlist>) Audioplayer_1603826494_959cb3e04a_PlaylistManager::setCurrentPlaylist,
				(Function<ContextWrapper, PlaylistStatus>) Audioplayer_1603826494_959cb3e04a_PlaylistManager::readStatus,
				(Predicate<ContextWrapper>) Audioplayer_1603826494_959cb3e04a_PlaylistManager::isLoading,
				(Predicate<ContextWrapper>) Audioplayer_1603826494_959cb3e04a_PlaylistManager::isSaving,
				(Predicate<ContextWrapper>) Audioplayer_1603826494_959cb3e04a_PlaylistManager::isExpanding } });
	}

	@ParameterizedRobolectricTestRunner.Parameter(0) public Class<? extends IntentService> manager;
	@ParameterizedRobolectricTestRunner.Parameter(1) public String name;
	@ParameterizedRobolectricTestRunner.Parameter(2) public Supplier<Playlist> current;
	@ParameterizedRobolectricTestRunner.Parameter(3) public Consumer<Playlist> setCurrent;
	@ParameterizedRobolectricTestRunner.Parameter(4) public Function<ContextWrapper, PlaylistStatus> readStatus;
	@ParameterizedRobolectricTestRunner.Parameter(5) public Predicate<ContextWrapper> isLoading;
	@ParameterizedRobolectricTestRunner.Parameter(6) public Predicate<ContextWrapper> isSaving;
	@ParameterizedRobolectricTestRunner.Parameter(7) public Predicate<ContextWrapper> isExpanding;
	TestSupport support;

	@Before public void setUp() {
		// All five outcome broadcasts are recorded, so any of them can be waited on.
		String broadcast = name + ".broadcast.";
		support = new TestSupport(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_SAVED",
			broadcast + "PLAYLIST_EXPANDED", broadcast + "ERROR");
		// Reset because tests assert either that a load set this field to the current playlist or
		// that it stayed null.
		AudioService.playlist = null;
	}

	/**
	 * Explicit intent aimed at the manager class; a null filename still puts the extra, with a
	 * null value.
	 */
	Intent intent(String action, String filename) {
		return new Intent(name + ".action." + action, null, support.app, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Creates a fresh service and sends the intent with start id 1; the returned controller can
	 * take further intents.
	 */
	ServiceController<? extends IntentService> start(Intent intent) {
		return support.run(manager, intent);
	}

	/**
	 * find returns the first match, so without clearing, an earlier broadcast of the same action
	 * would satisfy the next wait at once.
	 */
	Intent result(String broadcast) {
		Intent intent = support.waitForBroadcast(name + ".broadcast." + broadcast);
		support.received.clear();
		return intent;
	}

	static Playlist playlist() {
		Playlist playlist = new Playlist();
		playlist.id = "p1";
		playlist.title = "Talks";
		playlist.tracks.add(new AudioItem("One", "http://example.invalid/1.mp3", "first", "audio"));
		playlist.tracks.add(new AudioItem("Two", "http://example.invalid/2.mp3", "second", "audio"));
		return playlist;
	}

	@Test public void saveThenLoadGivesTheTracksBack() {
		setCurrent.accept(playlist());
		start(intent("SAVE", "list"));
		assertEquals("list", result("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		setCurrent.accept(null);
		// A max age of 0 still loads and reads FRESH, so 0 does not reject the file as stale.
		start(intent("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals("p1", result("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, readStatus.apply(support.app));
		assertEquals("Talks", current.get().title);
		assertEquals("http://example.invalid/2.mp3", current.get().tracks.get(1).url);
		// The loaded playlist is handed to AudioService by reference, not as a copy.
		assertSame(current.get(), AudioService.playlist);
	}

	@Test public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
		setCurrent.accept(playlist());
		start(intent("SAVE", "list"));
		result("PLAYLIST_SAVED");
		// Makes the saved file at least 20 ms old, past the 10 ms max age below.
		Thread.sleep(20);
		start(intent("LOAD", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("STALE", result("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A name that was never saved reports NOT_FOUND through PLAYLIST_NOT_LOADED, not through
		// ERROR.
		start(intent("LOAD", "absent"));
		assertEquals("NOT_FOUND", result("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// An empty name goes to ERROR with ERROR_LOADING instead.
		start(intent("LOAD", ""));
		assertEquals("ERROR_LOADING", result("ERROR").getStringExtra(EXTRA + "STATUS"));
		// None of the three failed loads may hand a playlist to AudioService.
		assertNull(AudioService.playlist);
	}

	@Test public void expandBuildsTracksFromTheArraysAndSaves() {
		setCurrent.accept(playlist());
		// System string arrays serve as data: files and descriptions come from one array, titles
		// and track types from the other. With these pairs, expansion succeeds.
		start(intent("EXPAND", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes).putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes).putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes));
		// Waited on without clearing, so the SAVED broadcast that follows is not lost; the
		// expanded playlist keeps the current one's id.
		assertEquals("p1", support.waitForBroadcast(name + ".broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("expanded", result("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		String[] files = support.app.getResources().getStringArray(android.R.array.emailAddressTypes);
		String[] titles = support.app.getResources().getStringArray(android.R.array.postalAddressTypes);
		// One track per file entry, and with no prefix or suffix the URL is the raw entry.
		assertEquals(files.length, current.get().tracks.size());
		assertEquals(files[1], current.get().tracks.get(1).url);
		assertEquals(titles[1], current.get().tracks.get(1).title);
		// SAVE_AFTER_EXPANDING writes the file under FILENAME in the app's file directory.
		assertTrue(support.app.getFileStreamPath("expanded").exists());
		assertSame(current.get(), AudioService.playlist);

		// Arrays that don't line up build nothing.
		start(intent("EXPAND", "").putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.organizationTypes).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes));
		// Here titles come from organizationTypes while the other three use emailAddressTypes.
		assertEquals("ERROR_EXPANDING", result("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test public void cancelStopsAQueuedLoadOrExpand() {
		setCurrent.accept(playlist());
		start(intent("SAVE", "list"));
		result("PLAYLIST_SAVED");
		// CANCEL runs with start id 1, then LOAD goes to the same service with start id 2; that
		// load must end as CANCELLED_LOADING.
		start(intent("CANCEL", null)).withIntent(intent("LOAD", "list")).startCommand(0, 2);
		assertEquals("CANCELLED_LOADING", result("ERROR").getStringExtra(EXTRA + "STATUS"));
		start(intent("CANCEL", null)).withIntent(intent("EXPAND", "")).startCommand(0, 2);
		assertEquals("CANCELLED_EXPANDING", result("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	@Test public void statusReadersAnswerFromTheSavedStatus() {
		// Writes the status straight into the manager's own preferences file; mode 0 is
		// MODE_PRIVATE.
		support.app.getSharedPreferences(name, 0).edit().putString("STATUS", "EXPANDING").commit();
		// For both managers, EXPANDING answers true to all three checks.
		assertTrue(isLoading.test(support.app) && isSaving.test(support.app) && isExpanding.test(support.app));
		support.app.getSharedPreferences(name, 0).edit().putString("STATUS", "SAVING").commit();
		assertEquals(PlaylistStatus.SAVING, readStatus.apply(support.app));
		assertTrue(isSaving.test(support.app));
		// SAVING counts only as saving.
		assertFalse(isLoading.test(support.app) || isExpanding.test(support.app));
	}
}

/*
 * Robolectric tests of AudioCacheService against a local HTTP server. Each test drives the service
 * through onStartCommand or its methods, runs the worker services it starts one by one through
 * TestSupport, and checks the resulting states, broadcasts, files and saved maps. The tests cover
 * downloads, failures, cancels, deletes, saving only if changed, a load waiting for a save,
 * switching and merging cache files, the updater for a file no longer current, and eviction of the
 * oldest item.
 */
package com.mimenia.maherz;

import static com.mimenia.maherz.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String ACTION = "com.mimenia.maherz.AudioCache.action.", BROADCAST = "com.mimenia.maherz.AudioCache.broadcast.", EXTRA = "com.mimenia.maherz.extra.";
	/**
	 * 40000 bytes, all 7 once setUp runs; the server sends half, then the rest.
	 */
	static final byte[] SONG = new byte[40000];
	TestSupport support;
	HttpServer server;
	String base;
	volatile String accept;
	final CountDownLatch release = new CountDownLatch(1);
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;

	@Before public void setUp() throws Exception {
		Arrays.fill(SONG, (byte) 7);
		// TestSupport records these broadcasts of the service so tests can wait for and find them.
		support = new TestSupport(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
			BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "CANCELLED", BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
		// Port 0 picks a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Keeps the last Accept header so a test can check what the downloader sent.
			accept = exchange.getRequestHeaders().getFirst("Accept");
			// A .missing path answers 404 with no body; a .html path is served as text/html, and
			// any other path as audio/mpeg.
			if(path.endsWith(".missing")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, SONG.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(SONG, 0, SONG.length / 2);
				out.flush();
				// The slow file waits halfway until the test lets it go on.
				if(path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
				out.write(SONG, SONG.length / 2, SONG.length / 2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		restart();
	}

	void restart() {
		// Destroying the old controller first means only one service instance handles later calls.
		if(controller != null) controller.destroy();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After public void tearDown() {
		// Releasing the latch lets a held slow response finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	Intent intent(String action, String extra, String value) {
		return new Intent(ACTION + action).putExtra(EXTRA + extra, value);
	}

	void start(Intent intent) {
		// Calls onStartCommand directly, so the intent is handled at once on the test thread.
		service.onStartCommand(intent, 0, 1);
	}

	void runSaver() {
		support.runNext(AudioCacheSaver.class);
		support.waitForBroadcast(BROADCAST + "SAVED");
		// Clearing received keeps later waits from matching this save's broadcasts.
		support.received.clear();
	}

	// Makes name the current file, which has no saved map yet.
	void useFile(String name) {
		service.setCurrentFile(name);
		support.runNext(AudioCacheLoader.class);
		// The load of a file never saved ends in the service's ERROR broadcast.
		support.waitForBroadcast(BROADCAST + "ERROR");
		support.received.clear();
	}

	String download(String name) {
		String url = base + "/" + name;
		start(intent("DOWNLOAD", "FROM_URI", url));
		support.runNext(FileDownloader.class);
		// Polls the item's state until the download is recorded.
		waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
		return url;
	}

	@Test public void downloadFetchesTheFileReportsItAndSavesTheBatch() throws Exception {
		useFile("cache");
		String url = base + "/song.mp3";
		PendingIntent play = PendingIntent.getBroadcast(support.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		start(intent("DOWNLOAD", "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		// The request is only queued until the downloader runs, yet the service is already in the
		// foreground.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		support.runNext(FileDownloader.class);
		waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADED);
		assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
		assertEquals("audio/*", accept);
		assertTrue(service.hasFile(url));
		assertNotNull(support.find(BROADCAST + "DOWNLOADING"));
		assertEquals(service.getFilePath(url), support.find(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// With AUTOPLAY set, the PendingIntent was fired, so test.PLAY is the first broadcast
		// sent.
		assertEquals("test.PLAY", shadowOf(support.app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());
		runSaver();
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.read(support.app.getFileStreamPath("cache"));
		assertTrue(saved.hasFile(url));

		// Asked again, the cached file is ready at once; a download after that still ends the batch.
		assertTrue(service.requestDownload(url));
		// A cached URL is not fetched again: state goes to READY and ALREADY_IN_CACHE carries the
		// URL.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
		assertEquals(url, support.waitForBroadcast(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertNull(support.nextStarted(FileDownloader.class));
		download("other.mp3");
		// The download after a cache hit still ends its batch with a save.
		assertNotNull(support.nextStarted(AudioCacheSaver.class));

		// With overwrite, the cached file is fetched again.
		assertTrue(service.download(url, true, false, null));
		assertNotNull(support.nextStarted(FileDownloader.class));
	}

	@Test public void downloadFailuresSetErrorAndReportTheMessage() {
		String page = base + "/page.html", missing = base + "/song.missing";
		// Both requests are accepted; the failures come only when the downloader runs them.
		assertTrue(service.requestDownload(page));
		assertTrue(service.requestDownload(missing));
		support.runNext(FileDownloader.class);
		support.runNext(FileDownloader.class);
		waitFor(() -> service.getCacheItem(page).state == CacheItem.CacheState.ERROR && service.getCacheItem(missing).state == CacheItem.CacheState.ERROR);
		// The page is refused for its text/html type, and the message in the FILE extra names it.
		assertTrue(support.received.stream().anyMatch(error -> error.getAction().equals(BROADCAST + "ERROR") && error.getStringExtra(EXTRA + "FILE").contains("text/html")));
		// Neither the final nor the partial file may be left behind.
		assertFalse(new File(service.getFilePath(page)).exists());
		assertFalse(new File(service.getPartialPath(page)).exists());
	}

	@Test public void cancelStopsARunningDownload() {
		String url = base + "/slow.mp3";
		assertTrue(service.requestDownload(url));
		ServiceController<FileDownloader> downloader = support.runNext(FileDownloader.class);
		// The slow server holds the download halfway, so the state here is DOWNLOADING.
		waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
		service.cancelDownload(url);
		// The cancel is delivered to the same downloader instance, since its cancel times are kept
		// per instance. startId 2 follows the download's.
		downloader.withIntent(support.nextStarted(FileDownloader.class)).startCommand(0, 2);
		// The server sends the second half only after the cancel is recorded, so the loop sees the
		// cancel before finishing.
		release.countDown();
		waitFor(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(new File(service.getFilePath(url)).exists());
		assertFalse(new File(service.getPartialPath(url)).exists());
	}

	@Test public void deleteRemovesTheCachedFile() {
		String url = download("song.mp3");
		String path = service.getFilePath(url);
		start(intent("DELETE", "FROM_URI", url));
		// DELETED names the removed file in TO_PATH.
		assertEquals(path, support.waitForBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.hasFile(url));

		// Offline, and with the service destroyed before the delete ends, the file still goes.
		String other = download("other.mp3");
		support.received.clear();
		// mockStatic replaces NetworkUtil.isConnected only inside this try block.
		try(MockedStatic<NetworkUtil> network = Mockito.mockStatic(NetworkUtil.class)) {
			network.when(NetworkUtil::isConnected).thenReturn(false);
			assertTrue(service.deleteCachedFile(other));
		}
		controller.destroy();
		// destroy runs before DELETED is awaited, so the broadcast must still come from a
		// destroyed service.
		assertEquals(other, support.waitForBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test public void saveWritesTheMapOnlyIfChanged() throws Exception {
		service.setItemState("k", CacheItem.CacheState.QUEUED);
		// ONLY_IF_CHANGED still saves here, because setItemState changed the map.
		start(intent("SAVE_CACHE", "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		runSaver();
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.read(support.app.getFileStreamPath("saved"));
		assertEquals(CacheItem.CacheState.QUEUED, saved.getState("k"));
		start(intent("SAVE_CACHE", "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// Nothing changed since the save, so no saver is started.
		assertNull(support.nextStarted(AudioCacheSaver.class));
	}

	@Test public void loadOfAFileBeingSavedWaitsForTheSave() {
		start(intent("SAVE_CACHE", "FILENAME", "q"));
		start(intent("LOAD_CACHE", "FILENAME", "q"));
		// The load is held back while the save of q is pending.
		assertNull(support.nextStarted(AudioCacheLoader.class));
		runSaver();
		assertEquals("q", support.nextStarted(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
	}

	// Saves a map holding key to the file name, then starts afresh with nothing in memory.
	void saveThenRestart(String key, String name) {
		service.setItemState(key, CacheItem.CacheState.DOWNLOADED);
		start(intent("SAVE_CACHE", "FILENAME", name));
		runSaver();
		// registerMap is static and outlives the service, so the map is cleared here for the next
		// load to read the file.
		AudioCacheService.registerMap(name, null);
		restart();
	}

	@Test public void loadAndSwitchFilesMergeAsDocumented() {
		saveThenRestart("x", "b");
		AudioCacheService fresh = service;
		fresh.setItemState("y", CacheItem.CacheState.QUEUED);
		fresh.setCurrentFile("b");
		support.runNext(AudioCacheLoader.class);
		assertEquals("b", support.waitForBroadcast(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
		// Loading merges: x from the file and y from memory are both kept.
		assertTrue(fresh.containsItem("x") && fresh.containsItem("y"));

		fresh.setCurrentFile("c");
		// Switching files saves the old one before loading the new one, and the items of b leave
		// memory.
		assertEquals("b", support.nextStarted(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
		assertEquals("c", support.nextStarted(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
		assertFalse(fresh.containsItem("x"));
	}

	@Test public void mergeAndDeleteFoldsAnotherFileInOnce() {
		saveThenRestart("z", "m");
		useFile("current");
		service.setItemState("w", CacheItem.CacheState.QUEUED);
		service.mergeAndDelete("m");
		// mergeAndDelete loads m through the loader, then removes its file.
		support.runNext(AudioCacheLoader.class);
		support.waitForBroadcast(BROADCAST + "LOADED");
		assertTrue(service.containsItem("z") && service.containsItem("w"));
		waitFor(() -> !support.app.getFileStreamPath("m").exists());
		service.mergeAndDelete("m");
		// With the file gone, a second merge of m starts no loader.
		assertNull(support.nextStarted(AudioCacheLoader.class));

		// A missing file is remembered and skipped later.
		service.mergeAndDelete("gone");
		support.runNext(AudioCacheLoader.class);
		// A missing file sets notfound_gone in the AudioCacheService preferences, and later calls
		// check that flag.
		waitFor(() -> support.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone", false));
		service.mergeAndDelete("gone");
		assertNull(support.nextStarted(AudioCacheLoader.class));
	}

	@Test public void downloadOfAnotherFileIsRecordedThereByTheUpdater() throws Exception {
		useFile("a");
		String url = base + "/song.mp3";
		assertTrue(service.requestDownload(url));
		Intent download = support.nextStarted(FileDownloader.class);
		// The current file changes while the download is still queued, so its result belongs to a.
		service.setCurrentFile("b");
		support.run(FileDownloader.class, download);
		// The updater records the download in a's saved file, not in b's map in memory.
		support.runNext(AudioCacheUpdater.class);
		assertEquals(url, support.waitForBroadcast(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		AudioCacheMap a = new AudioCacheMap(10, null);
		a.read(support.app.getFileStreamPath("a"));
		assertTrue(a.hasFile(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, a.getState(url));
		assertFalse(service.containsItem(url));
	}

	@SuppressWarnings("unchecked")
	@Test public void boundManagerSetsItemsAndTheFullMapDropsTheOldestFile() {
		String url = download("song.mp3");
		String path = service.getFilePath(url);
		// onBind returns a ServiceBinder whose service is the CacheManager view of the service.
		CacheManager manager = ((ServiceBinder<CacheManager>) service.onBind(new Intent())).getService();
		support.received.clear();
		manager.setItemProgressState("k0", 50, CacheItem.CacheState.DOWNLOADING);
		assertEquals(50, manager.getCacheItem("k0").progress);
		Intent change = support.waitForBroadcast(BROADCAST + "STATUS_CHANGE");
		// STATUS_CHANGE carries the new state's name in STATUS and the key in FILE.
		assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals("k0", change.getStringExtra(EXTRA + "FILE"));
		// With capacity C, the map now holds url, k0 and k1 to k(C-1), which is C+1 items. url was
		// last read before k0 was added, so it is the least recently used and is dropped.
		for(int i = 1; i < AudioCacheService.defaultCapacity(); i++) manager.setItemState("k" + i, CacheItem.CacheState.QUEUED);
		assertFalse(manager.containsItem(url));
		assertEquals(url, support.waitForBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
		// Eviction deletes the cached file and broadcasts DELETED with the URL.
		assertFalse(new File(path).exists());
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to local receivers through LocalBroadcastManager. Every state change
 * goes through setStatus, which keeps the status in a volatile field and also in private shared
 * preferences, so other components can poll it through readStatus and the is* helpers. A loaded or
 * expanded playlist is kept in the static currentPlaylist, and later EXPAND and SAVE intents work
 * on it, so a LOAD (or setCurrentPlaylist) must come first. CANCEL is acted on in onStartCommand
 * on the main thread, which flags the loader and expander the worker is using.
 */
package com.mimenia.maherz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1583613501_aa42a69595_PlaylistManager extends IntentService {

	/**
	 * Request actions handled by onHandleIntent; CANCEL does its work in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.mimenia.maherz.Audioplayer_1583613501_aa42a69595.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mimenia.maherz.Audioplayer_1583613501_aa42a69595.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mimenia.maherz.Audioplayer_1583613501_aa42a69595.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mimenia.maherz.Audioplayer_1583613501_aa42a69595.PlaylistManager.action.CANCEL";

	public static String getActionPrefix() {
		return "com.mimenia.maherz.Audioplayer_1583613501_aa42a69595.PlaylistManager.";
	}

	/**
	 * Broadcast actions for local receivers; the NOT_LOADED and ERROR broadcasts carry the status
	 * name in EXTRA_STATUS.
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = getActionPrefix()+"broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mimenia.maherz.PlaylistManager.extra.FILENAME";
	/**
	 * The four *_RES_ID extras are string-array resource ids that EXPAND reads through
	 * getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mimenia.maherz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mimenia.maherz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mimenia.maherz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mimenia.maherz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mimenia.maherz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mimenia.maherz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mimenia.maherz.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mimenia.maherz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These are written on the worker thread and read by onStartCommand and onDestroy on the main
	 * thread, hence volatile; each load or save replaces loader with a new PlaylistFile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	public Audioplayer_1583613501_aa42a69595_PlaylistManager() {
		super(Audioplayer_1583613501_aa42a69595_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audioplayer_1583613501_aa42a69595_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, a stale file or an I/O error; cancel and failure set no
	 * status, so the caller's LOADING status stays in place.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		try {
			// The start time is taken before loading, so age is measured against the time of the
			// request and not against the end of the read.
			long start = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			} else {
				// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before start, age
				// exceeds the limit and the result is STALE and null; a negative age (a timestamp
				// after start) is also treated as stale.
				long age = start - loader.timestamp;
				if (maxAgeMilliSecs > 0 &&
						(age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass, which
			// keeps NOT_FOUND apart from ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the same preferences file that saveStatus writes, so any ContextWrapper can query the
	 * status without a service instance; the result is UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.mimenia.maherz.Audioplayer_1583613501_aa42a69595.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers set the playlist that EXPAND and SAVE use without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1583613501_aa42a69595_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast; a
	 * successful save moves to SAVED and sends the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * The status name is read from the field, so setStatus must run first, as it does at every
	 * call site.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mimenia.maherz.Audioplayer_1583613501_aa42a69595.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call from another component sees
				// the new value at once.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this, and Android runs onCreate before onStartCommand or
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// cancel pending ops
		if (status != PlaylistStatus.SAVING) {
			// The status check above leaves the loader alone while a save is in progress.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// Each branch sets a starting status before it does any work, so the is* helpers
			// report what is in progress.
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// load the file
				setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent the default is 24*3600*1000 = 86,400,000 ms (one day),
				// while createLoadIntent always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000L);
				Playlist playlist = null;

				if (file != null &&
						!"".equals(file)) {
					playlist = loadPlaylist(file, maxAge);
					// A cancel wins over the result, so even a loaded playlist is dropped and
					// CANCELLED_LOADING is reported; the expander check also covers an expander
					// left over from an earlier EXPAND.
					if (cancelled ||
							((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
						return;
					}
					if (playlist != null) {
						//  inform the receiver
						Intent outIntent = new Intent();
						outIntent.setAction(ACTION_PLAYLIST_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;     // keep it for expansion later
						outIntent.putExtra(EXTRA_FILENAME, file);
						outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(outIntent);

					} else {
						// report not loaded / error loading
						Intent outIntent = new Intent();
						outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left behind: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader was cancelled or failed
						// without an exception.
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, file);
						broadcastManager.sendBroadcast(outIntent);
					}
				} else {
					// invalid filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand the current playlist with the given resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					// The id is captured up front so that the error broadcasts below can name the
					// playlist even when no expansion happens.
					String id = playlist.id;

					// Each extra defaults to 0, which is not a valid resource id for
					// getStringArray, so callers must supply all four ids.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
							descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
							track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String file = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a null file makes !"".equals(file) true, so save can still be set,
					// and savePlaylist then reports ERROR_SAVING; an empty file turns saving off.
					boolean save = ((!"".equals(file)) &&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						// cancelled; no expansion, the failure is reported below as well
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// setup the expander
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							// copy the arrays
							String[] files = resources.getStringArray(files_res_id);
							String[] titles = resources.getStringArray(titles_res_id);
							String[] descriptions = resources.getStringArray(descriptions_res_id);
							String[] trackTypes = resources.getStringArray(track_types_res_id);

							// The naming prefixes and suffixes are taken from the current playlist
							// so the expanded entries follow its file and title patterns.
							expander.filePrefix = playlist.filePrefix;
							expander.titlePrefix = playlist.titlePrefix;
							expander.fileSuffix = playlist.fileSuffix;
							expander.titleSuffix = playlist.titleSuffix;
							expandedPlaylist = expander.expand(
									files, titles, descriptions, trackTypes)
									.toPlaylist();
						}
					}

					// if cancelled just return without saving
					if (expander != null && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					// broadcast the expanded playlist if succeeded
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// As with loading, AudioService is told before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// inform the player
						Intent outIntent = new Intent();
						outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;  // keep it for saving if needed
						outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(outIntent);

						// save the expanded playlist if requested
						if (save) {
							// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
							// before SAVED or ERROR, and the status moves on to SAVING and then
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, file);
						}
					} else {
						// notify failure to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save the current playlist with the given name
				setStatus(PlaylistStatus.SAVING);
				// A missing playlist or a null or empty filename ends in an ERROR_SAVING broadcast
				// inside savePlaylist.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
}

/*
 * Keeps an in-memory map of cached audio items for one current cache file, starts downloads into
 * it, and has other services save and load that map, reporting all of it over local broadcasts.
 * Requests come in as start intents or direct calls. download() starts a FileDownloader, moves the
 * service to the foreground and records the URL as pending. The downloader's broadcasts then
 * update the map and the pending set. When the last active download ends, a changed map is saved
 * and the service leaves the foreground. Saves and loads are matched to their replies by file name
 * through savingFileName and loadingFileName, and a load of a file being saved waits in
 * queuedFileName. A static registry keyed by file name holds maps across service instances.
 */
package com.mimenia.maherz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by delegating each item call to currentMap, with a fixed fallback when
 * there is none.
 */
public class AudioCacheService extends Service implements CacheManager {

	public AudioCacheService() {
	}

	@Override public IBinder onBind(Intent intent) {
		// Each bind creates a new ServiceBinder around this instance.
		return new ServiceBinder<>(this);
	}

	@Override public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, instead of onBind, when clients bind
		// again after all have unbound.
		return true;
	}

	private        FileDownloaderReceiver   downloaderReceiver  ;
	private       AudioCacheSaverReceiver   saverReceiver       ;
	private       AudioCacheLoaderReceiver  loaderReceiver      ;
	private      AudioCacheUpdaterReceiver  updaterReceiver     ;
	/**
	 * Optional extra observer, called after each STATUS_CHANGE broadcast has been sent.
	 */
	private                  StatusListener  listener            ;
	/**
	 * Given to every map made current: a successful delete becomes a DELETED broadcast and a
	 * failed one becomes an error message that names the path.
	 */
	private      AudioCacheMap.DeleteListener  mapListener = new AudioCacheMap.DeleteListener() {
		@Override public void onDelete(String key, String path, boolean success) {
			if(success) broadcastDeleted(key, path);
			else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Attached to every map made current, so that each item state change stamps lastChangeTime and
	 * is broadcast.
	 */
	private        StatusListener  statusListener = new AudioCacheMapStatusListener();
	/**
	 * An empty name means no file has been chosen yet; setCurrentFile then merges instead of
	 * saving the old map first.
	 */
	private            String               currentFileName = "";
	/**
	 * Created during construction, so the service has a map to collect items in before any file is
	 * set or loaded.
	 */
	private             AudioCacheMap       currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
	private             LocalBroadcastManager localBroadcastManager;
	private     NotificationManager         notificationManager    ;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Wall-clock milliseconds. Both start at 0, so nothing counts as unsaved until the first
	 * status change.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Incremented once per started download, decremented once per finished, cancelled or failed
	 * one, and clamped at 0; reaching 0 triggers the batch save and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * URLs whose download this service is tracking; set back to null whenever the last one is
	 * removed, so null also means empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * An empty string means no save or load is in flight. A reply is accepted only when its file
	 * name matches the name stored here.
	 */
	private String savingFileName, queuedFileName = "", loadingFileName;
	/**
	 * Static, so registered maps outlive any one service instance; created on first registration
	 * as a ConcurrentHashMap.
	 */
	private static Map<String,AudioCacheMap> cacheMaps;

	/**
	 * Ignores a second save of the name already being saved. The map is registered under the name
	 * before the saver starts, and savingFileName is recorded so the saver's reply can be matched.
	 * On Android O and later, startForegroundService requires the started service to call
	 * startForeground soon after.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if(filename == null || filename.length() <= 0 || map==null || filename.equals(savingFileName)) return;
		Intent i = new Intent(this, AudioCacheSaver.class);
		registerMap(filename, map);
		i.putExtra("com.mimenia.maherz.extra.FILENAME", filename);
		savingFileName = filename;
		ContextCompat.startForegroundService(this, i);
	}

	private void saveFile(String filename) {
		// Always saves the current map, whatever name is passed.
		startSaver(filename, currentMap);
	}

	/**
	 * Skips a load already in flight for the same name and records loadingFileName for matching
	 * replies. For example, while a save of "a" runs, loading "a" only queues it; the SAVED reply
	 * for "a" then calls this again and the load starts.
	 */
	final void startLoader(String filename) {
		if(filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) return;
		// A load of the file being saved waits in the queue until the save ends.
		if(filename.equals(savingFileName)) { queuedFileName = filename; return; }
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.mimenia.maherz.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(i);
		// A queued load that has now started is no longer queued.
		if(filename.equals(queuedFileName)) queuedFileName = "";
	}

	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			// Nothing happens when no file is current, because startSaver rejects an empty name.
			startSaver(currentFileName, currentMap);
		}
	}

	/**
	 * Empty names are ignored, and a null map removes the name's entry.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if(filename==null || filename.length() <= 0) return;
		if(cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();
		if(map != null) cacheMaps.put(filename, map);
		else cacheMaps.remove(filename);
	}

	public static AudioCacheMap getRegisteredMap(String filename) {
		// Returns null both when nothing was ever registered and when the name has no entry.
		if(filename==null || filename.length() <= 0 || cacheMaps==null) return null;
		return cacheMaps.get(filename);
	}


	@Override public void onCreate() {
		super.onCreate();
		// All broadcasts here are app-local: the receivers below are registered with
		// LocalBroadcastManager, and every outgoing broadcast is sent through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The "audio_cache" channel must exist before getNotificationBuilder's notifications are
		// posted on Android O and later. It is low-importance, hidden on the lock screen, and has
		// no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the shared EMPTY map with a fresh one, so later calls always
		// have a map of their own to write to.
		if(currentMap == null || currentMap == AudioCacheMap.EMPTY) currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
		currentMap.statusListener = statusListener;
		// The null checks register each receiver at most once per instance. Registering the saver
		// and loader receivers also resets their in-flight names.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimenia.maherz.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mimenia.maherz.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mimenia.maherz.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mimenia.maherz.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mimenia.maherz.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimenia.maherz.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mimenia.maherz.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mimenia.maherz.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			savingFileName = "";
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimenia.maherz.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mimenia.maherz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mimenia.maherz.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mimenia.maherz.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFileName = "";
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimenia.maherz.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mimenia.maherz.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mimenia.maherz.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * The intent and its action are used without a null check. START_NOT_STICKY keeps the system
	 * from restarting the service with a null intent after it is killed.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only makes sure the service is running, which runs onCreate the first time.
		if(action.equals("com.mimenia.maherz.AudioCache.action.START")) {

		} else if(action.equals("com.mimenia.maherz.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the current file. If that is empty
			// too, startSaver ignores the request.
			if((filename==null || filename.length()==0) && currentFileName !=null && currentFileName.length() > 0) filename = currentFileName;
			// With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
			// last save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.mimenia.maherz.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || hasUnsavedChanges()) saveFile(filename);
		} else if(action.equals("com.mimenia.maherz.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
			// Same fallback as for saving; startLoader ignores an empty name.
			if((filename==null || filename.length()==0) && currentFileName !=null && currentFileName.length() > 0) filename = currentFileName;
			startLoader(filename);
		} else if(action.equals("com.mimenia.maherz.AudioCache.action.SET_ITEM")) {

		} else if(action.equals("com.mimenia.maherz.AudioCache.action.DOWNLOAD")) {
			String	fromUrl		 = intent.getStringExtra("com.mimenia.maherz.extra.FROM_URI");
			boolean overwrite	 = intent.getBooleanExtra("com.mimenia.maherz.extra.OVERWRITE", false);
			boolean playWhenReady= intent.getBooleanExtra("com.mimenia.maherz.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.mimenia.maherz.extra.AUTOPLAY_INTENT");
			// The boolean result of download is not passed back to the sender of the intent.
			download(fromUrl, overwrite, playWhenReady, pendingIntent);
		} else if(action.equals("com.mimenia.maherz.AudioCache.action.DELETE")) {

			// The item to delete is identified by its source URL, sent in the FROM_URI extra.
			deleteCachedFile(intent.getStringExtra("com.mimenia.maherz.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Receivers are unregistered first, so replies that arrive after this point are no longer
	 * handled by this instance.
	 */
	@Override public void onDestroy() {

		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Clearing savingFileName above keeps this final save from being skipped as a duplicate.
		// It is started after the saver receiver is gone, so its result is not tracked here.
		saveIfChanged();
		if(currentMap != null) {
			// Detaching the listeners stops the map from calling back into a destroyed service.
			// Public accessors treat the null map as "no items".
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	static int defaultCapacity() {
		// Capacity passed to every AudioCacheMap this service creates.
		return 1024;
	}

	public String getCacheDirectory() {
		return currentMap != null ? currentMap.getDirectory() : "";
	}

	private boolean hasUnsavedChanges() {
		// A strict comparison: for example, a change at 1000 and a save at 1000 count as saved,
		// while a change at 1001 counts as unsaved.
		return lastChangeTime > lastSaveTime;
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
	}


	/**
	 * filename must be non-null. Choosing the current name again does nothing. With no current
	 * name yet, the new file is merged with what was collected so far. Otherwise the old map is
	 * registered and saved under its own name, and the new file is switched to without merging.
	 * With no map at all (after onDestroy), the new file is switched to directly.
	 */
	public void setCurrentFile(String filename) {
		if(filename.length() <= 0) return;
		if(currentMap != null) {
			if(filename.equals(currentFileName)) return;
			if(currentFileName == null || currentFileName.length() <= 0) {
				switchCurrentFile(filename, true);
				return;
			}
			registerMap(currentFileName, currentMap);
			saveFile(currentFileName);
		}
		switchCurrentFile(filename, false);
	}

	/**
	 * Each action first checks that the download concerns the current cache file or a URL already
	 * in the current map; anything else is dropped, apart from the DOWNLOADED hand-off below.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String audiofilename = intent.getStringExtra("com.mimenia.maherz.extra.AUDIO_CACHE_FILENAME");
			// download() stores currentFileName in this extra when it starts, so after a file
			// switch the broadcasts of older downloads no longer count as current.
			final boolean isTheCurrentFile = audiofilename!=null && audiofilename.equals(currentFileName);


			if("com.mimenia.maherz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.mimenia.maherz.extra.FROM_URI");
				if(fromUrl==null || fromUrl.length() <= 0) return;
				if(!isTheCurrentFile && !currentMap.containsItem(fromUrl)) return;

				String toFile = intent.getStringExtra("com.mimenia.maherz.extra.TO_PATH");
				currentMap.setState(fromUrl, CacheItem.CacheState.DOWNLOADING);
				// A URL reported as downloading is tracked as pending even if another call path
				// started it; adding it twice has no effect.
				addPending(fromUrl);
				broadcastDownloading(fromUrl, toFile);
			} else if("com.mimenia.maherz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.mimenia.maherz.extra.FROM_URI");
				if(fromUrl==null || fromUrl.length() <= 0) return;
				if(!isTheCurrentFile && !currentMap.containsItem(fromUrl)) return;
				long progress        = intent.getLongExtra("com.mimenia.maherz.extra.PROGRESS_BYTES", 0);
				long size            = intent.getLongExtra("com.mimenia.maherz.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.mimenia.maherz.extra.TO_PATH");
				// Keeps only the last path segment for the notification text, splitting on '/' and
				// otherwise '\\'. For example, "/data/cache/song.mp3" becomes "song.mp3".
				String toFilename = path != null ? path : "";

				int i;
				i=toFilename.lastIndexOf('/');
				if(i < 0) i = toFilename.lastIndexOf('\\');
				if(i >= 0) toFilename = toFilename.substring(i + 1);

				// Both byte counts are narrowed to int for setProgress, and each defaults to 0
				// when its extra is missing.
				Notification notification = getNotificationBuilder()
					.setContentText(toFilename)
					.setProgress((int) size, (int) progress, false)
					.build();
				// Uses the same id as startForeground, so the foreground notification is updated
				// in place rather than a second one being posted.
				notificationManager.notify(R.id.audio_download_notification, notification);
			} else if("com.mimenia.maherz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.mimenia.maherz.extra.FROM_URI");
				if(fromUrl==null || fromUrl.length() <= 0) return;
				if(isTheCurrentFile || currentMap.containsItem(fromUrl)) {
					String toFilename = intent.getStringExtra("com.mimenia.maherz.extra.TO_PATH");
					// The flag is set before the state so that the status listener sees a
					// downloaded item that already has its file.
					currentMap.setFlag(fromUrl, true);
					currentMap.setState(fromUrl, CacheItem.CacheState.DOWNLOADED);

					if(intent.getBooleanExtra("com.mimenia.maherz.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mimenia.maherz.extra.AUTOPLAY_INTENT");
						if(pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException ignored) { }
						}
					}
					// Read before the pending entry is removed below, which would otherwise make
					// isPending false.
					boolean wasPending = isTheCurrentFile || isPending(fromUrl);
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUrl);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(fromUrl, toFilename);
					// Only tracked downloads touch the counter. When it reaches zero, the map is
					// saved once for the whole batch, and stopForeground(true) also removes the
					// notification.
					if(wasPending) {
						activeDownloads--;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
				// the download belongs to another cache file: let the updater record it there
				if(!isTheCurrentFile) {
					// A URL of another file that also sits in the current map updates both maps:
					// the current one above and the other file through the updater here.
					String toFilename = intent.getStringExtra("com.mimenia.maherz.extra.TO_PATH");
					if(audiofilename!=null && audiofilename.length() > 0
					    && toFilename!=null && toFilename.length() > 0) {
						Intent i = new Intent("com.mimenia.maherz.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// Copies every extra of the downloader broadcast, then sets the file name,
						// key and path explicitly.
						i.putExtras(intent.getExtras());
						i.putExtra("com.mimenia.maherz.extra.AUDIO_CACHE_FILENAME", audiofilename);
						i.putExtra("com.mimenia.maherz.extra.KEY", fromUrl);
						i.putExtra("com.mimenia.maherz.extra.PATH", toFilename);
						ContextCompat.startForegroundService(AudioCacheService.this, i);

					}
                }
			} else if("com.mimenia.maherz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.mimenia.maherz.extra.FROM_URI");
				if(fromUrl==null || fromUrl.length() <= 0) return;
				if(!isTheCurrentFile && !currentMap.containsItem(fromUrl)) return;
				// The state is set even for untracked URLs in the current map; only tracked ones
				// change the counter.
				currentMap.setState(fromUrl, CacheItem.CacheState.CANCELLED);
				if(isTheCurrentFile || isPending(fromUrl)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUrl);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
			else if("com.mimenia.maherz.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.mimenia.maherz.extra.FROM_URI");
				if(fromUrl==null || fromUrl.length() <= 0) return;
				if(!isTheCurrentFile && !currentMap.containsItem(fromUrl)) return;
				currentMap.setState(fromUrl, CacheItem.CacheState.ERROR);
				String errorMessage = intent.getStringExtra("com.mimenia.maherz.extra.ERROR_MESSAGE");
				// A non-empty downloader message is forwarded in the FILE extra of the service's
				// ERROR broadcast; otherwise the generic error with an empty FILE is sent.
				if(errorMessage != null && errorMessage.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.mimenia.maherz.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.mimenia.maherz.extra.FILE", errorMessage);
					localBroadcastManager.sendBroadcast(errorIntent);
				}
				else broadcastError();
				if(isTheCurrentFile || isPending(fromUrl)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUrl);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Only a reply for the name in savingFileName counts. All three outcomes free the save slot
	 * and then start any load that was waiting for it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mimenia.maherz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
				if(filename==null || !filename.equals(savingFileName)) return;
				// Stamped when the reply arrives, so hasUnsavedChanges stays false until the next
				// status change.
				lastSaveTime = System.currentTimeMillis();
				broadcastSaved(filename);
				savingFileName = "";
				if(queuedFileName!=null && queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			} else if("com.mimenia.maherz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
				if(filename==null || !filename.equals(savingFileName)) return;
				broadcastCancelled(filename);
				savingFileName = "";
				if(queuedFileName!=null && queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			} else if("com.mimenia.maherz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
				if(filename==null || !filename.equals(savingFileName)) return;
				broadcastError();
				savingFileName = "";
				if(queuedFileName!=null && queuedFileName.length() > 0) {
					startLoader(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * A LOADED reply flagged MERGE_AND_DELETE folds the loaded file into the current map.
	 * Otherwise a LOADED reply counts only for the current file name, and one for a name that is
	 * no longer current is dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mimenia.maherz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
				if(filename==null || filename.length() <= 0) return;
				if(intent.getBooleanExtra("com.mimenia.maherz.extra.MERGE_AND_DELETE", false)) {

					if(mergeLoadedMap(filename)) {
						// The merged map has not been written anywhere yet, so it is marked as
						// changed and will be saved.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if(filename.equals(currentFileName)) {
					// The merge flag folds whatever the placeholder map collected while loading
					// into the map loaded from the file.
					switchCurrentFile(filename, true);
					if(filename.equals(queuedFileName)) queuedFileName = "";
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFileName = "";
				}
			} else if("com.mimenia.maherz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
				if(filename==null || !filename.equals(loadingFileName)) return;
				broadcastCancelled(filename);
				loadingFileName = "";
			} else if("com.mimenia.maherz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String	filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
				if(intent.getBooleanExtra("com.mimenia.maherz.extra.MERGE_AND_DELETE", false)) {
					// Records the name so that mergeAndDelete does not request a file that does
					// not exist again.
					markNotFound(AudioCacheService.this, filename);

				} else {
					if (filename == null || !filename.equals(loadingFileName)) return;
					broadcastError();
					loadingFileName = "";
				}
			} else if("com.mimenia.maherz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
				// A failed merge load ends silently, and loadingFileName is left as it is.
				if(intent.getBooleanExtra("com.mimenia.maherz.extra.MERGE_AND_DELETE", false)) return;
				if (filename == null || !filename.equals(loadingFileName)) return;
				broadcastError();
				loadingFileName = "";
			}
		}
	}

	/**
	 * Handles the updater's results for downloads that were recorded into a cache file other than
	 * the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mimenia.maherz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mimenia.maherz.extra.KEY");
				if(key==null || key.length() <= 0) return;
				String path = intent.getStringExtra("com.mimenia.maherz.extra.PATH");
				if(intent.getBooleanExtra("com.mimenia.maherz.extra.AUTOPLAY", false)) {
					PendingIntent pendingIntent = intent.getParcelableExtra("com.mimenia.maherz.extra.AUTOPLAY_INTENT");
					if(pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException ignored) { }
					}
				}
				// Trace: if the URL was not in the current map, the DOWNLOADED handler left it
				// pending and the counter is lowered here. If it was in the map, that handler
				// already removed it, so this SAVED reply only broadcasts DOWNLOADED a second
				// time.
				if(isPending(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						AudioCacheService.this.stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, path);
				}
			} else if("com.mimenia.maherz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mimenia.maherz.extra.KEY");
				// Untracked keys are ignored, so each download lowers the counter at most once.
				if(key==null || key.length() <= 0 || !isPending(key)) return;
				if(pendingDownloads != null) {
					pendingDownloads.remove(key);
					if(pendingDownloads.isEmpty()) pendingDownloads = null;
				}
				activeDownloads--;
				if(activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					AudioCacheService.this.stopForeground(true);
				}
			} else if("com.mimenia.maherz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mimenia.maherz.extra.KEY");
				if(key==null || key.length() <= 0 || !isPending(key)) return;
				if(pendingDownloads != null) {
					pendingDownloads.remove(key);
					if(pendingDownloads.isEmpty()) pendingDownloads = null;
				}
				activeDownloads--;
				if(activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					AudioCacheService.this.stopForeground(true);
				}
			}
		}
	}

	private void switchCurrentFile(String filename, boolean merge) {
		AudioCacheMap map = getRegisteredMap(filename);
		// There is no map in memory yet, so a placeholder becomes current at once and the file is
		// loaded: the current map when merging, else an empty one. On LOADED this method runs again
		// with merge set, and whatever the placeholder collected is folded into the map then
		// registered under this name.
		if(map==null) {
			if(!merge || currentMap == null) currentMap = new AudioCacheMap(defaultCapacity(), mapListener);
			currentMap.statusListener = statusListener;
			registerMap(filename, currentMap);
			startLoader(filename);
		} else {
			// A registered map may have been created elsewhere, so this service's listeners are
			// attached before it becomes current.
			map.deleteListener = mapListener;
			map.statusListener = statusListener;
			if(merge && currentMap != null && map != currentMap) map.mergeFrom(currentMap);
			currentMap = map;
		}
		// The name changes only after the map does. The loader reply compares against this name
		// when it arrives, so the LOADED reply for this load is accepted.
		currentFileName = filename;
	}

	// Merges the current map into the one loaded from the given file, makes it current
	// under the current file name, then deletes the loaded file and forgets it.
	private boolean mergeLoadedMap(String filename) {
		// Refuses the current file's own name and any name without a registered map. Returns true
		// only when a merge happened.
		if(filename == null || filename.length() <= 0 || filename.equals(currentFileName)) return false;
		AudioCacheMap map = getRegisteredMap(filename);
		if(map == null) return false;
		map.deleteListener = mapListener;
		map.statusListener = statusListener;
		if(map != currentMap && currentMap != null) map.mergeFrom(currentMap);
		currentMap = map;
		// With no current name, registerMap ignores this call and the merged map stays
		// unregistered.
		registerMap(currentFileName, currentMap);
		// getFileStreamPath resolves the name inside the app's private files directory. The delete
		// runs asynchronously, and its result is not used.
		File file = getFileStreamPath(filename);
		String path = file.getAbsolutePath();
		if(file.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override public void onDeleted(boolean success) {
				}
			}).execute(path);
		}
		// Marks the name as not found so that mergeAndDelete never requests the merged file again.
		markNotFound(this, filename);
		if(cacheMaps != null) cacheMaps.remove(filename);
		return true;
	}

	@Override public boolean containsItem(String key) {
		return currentMap!=null && currentMap.containsItem(key);
	}

	@Override public void setItemState(String key, CacheItem.CacheState state) {
		if(currentMap != null) currentMap.setState(key, state);
	}

	@Override public void setItemFlag(String key, boolean flag) {
		if(currentMap != null) currentMap.setFlag(key, flag);
	}

	@Override public void setItemProgress(String key, int progress) {
		if(currentMap != null) currentMap.setProgress(key, progress);
	}

	@Override public void setItemProgressState(String key, int progress, CacheItem.CacheState state) {
		if(currentMap != null) currentMap.setProgressState(key, progress, state);
	}

	@Override public CacheItem getCacheItem(String key) {
		// Returns CacheItem.empty() rather than null when there is no map, and empty strings for
		// paths; the boolean queries return false.
		return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
	}

	@Override public boolean hasFile(String key) {
		return currentMap != null && currentMap.hasFile(key);
	}

	@Override public String getFilePath(String key) {
		return currentMap != null ? currentMap.getFilePath(key) : "";
	}

	@Override public String getPartialPath(String key) {
		return currentMap != null ? currentMap.getPartialPath(key) : "";
	}

	/**
	 * Each broadcast carries CATEGORY_DEFAULT, which every receiver filter in this service also
	 * declares.
	 */
	private void broadcastDownloading(String fromUrl, String toFile) {
		Intent	intent = new Intent();
		intent.setAction("com.mimenia.maherz.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mimenia.maherz.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mimenia.maherz.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUrl, String toPath) {
		Intent	intent = new Intent();
		intent.setAction("com.mimenia.maherz.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mimenia.maherz.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mimenia.maherz.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUrl, String toPath) {
		Intent	intent = new Intent();
		intent.setAction("com.mimenia.maherz.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mimenia.maherz.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mimenia.maherz.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastError() {
		Intent	intent = new Intent();
		intent.setAction("com.mimenia.maherz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error carries an empty FILE extra and no message.
		intent.putExtra("com.mimenia.maherz.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mimenia.maherz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mimenia.maherz.extra.ERROR_MESSAGE", errorMessage);
		// Unlike the downloader error path, which puts the message itself in FILE, this sends the
		// message as ERROR_MESSAGE and the item key as FILE.
		intent.putExtra("com.mimenia.maherz.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent	intent = new Intent();
		intent.setAction("com.mimenia.maherz.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mimenia.maherz.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent	intent = new Intent();
		intent.setAction("com.mimenia.maherz.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mimenia.maherz.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent	intent = new Intent();
		intent.setAction("com.mimenia.maherz.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mimenia.maherz.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mimenia.maherz.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mimenia.maherz.extra.FROM_URI", key);
		intent.putExtra("com.mimenia.maherz.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Checks run in this order: a URL already pending returns true at once, even with no map. A
	 * cached file that still exists on disk becomes READY with ALREADY_IN_CACHE and no download.
	 * With no network it returns false and changes nothing. Only after that is a download started
	 * and counted.
	 */
	public boolean download(final String fromUrl, boolean overwrite, boolean playWhenReady, PendingIntent intent) {
		if(isPending(fromUrl)) return true;
		if(currentMap == null || fromUrl==null || fromUrl.length() <= 0) return false;
		// overwrite only decides whether this cache check is skipped; the downloader is always
		// sent OVERWRITE false.
		if(!overwrite && currentMap.hasFile(fromUrl)) {
			final String toPath = currentMap.getFilePath(fromUrl);
			final File toFile   = new File(toPath);
			if (toFile.exists()) {
				currentMap.setState(fromUrl, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(fromUrl, toPath);
				return true;
			}
		}
		if(!NetworkUtil.isConnected()) {
			return false;
		}
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Going to the foreground before the download starts also counts it in activeDownloads;
		// the receivers undo that count when the download ends.
		showForegroundNotification(notification);
		currentMap.setState(fromUrl, CacheItem.CacheState.QUEUED);
		File dir = new File(currentMap.getDirectory());
		dir.mkdirs();
		String toFile = currentMap.getDownloadPath(fromUrl);
		// The path is stored first, so getFilePath below reads the path just set.
		currentMap.setPath(fromUrl, toFile);
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.mimenia.maherz.extra.FROM_URI", fromUrl);
		i.putExtra("com.mimenia.maherz.extra.TO_PATH", currentMap.getFilePath(fromUrl));
		i.putExtra("com.mimenia.maherz.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.mimenia.maherz.extra.AUTOPLAY", playWhenReady);
		i.putExtra("com.mimenia.maherz.extra.AUDIO_CACHE_FILENAME", currentFileName);
		i.putExtra("com.mimenia.maherz.extra.TIMESTAMP", System.currentTimeMillis());
		if(intent!=null) i.putExtra("com.mimenia.maherz.extra.AUTOPLAY_INTENT", intent);
		i.putExtra("com.mimenia.maherz.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypesList = new ArrayList<>();
		unacceptableMimeTypesList.add("text/html");
		i.putStringArrayListExtra("com.mimenia.maherz.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypesList);
		startService(i);
		// Pending is recorded after the downloader is started; its DOWNLOADING broadcast adds the
		// same URL again with no effect.
		addPending(fromUrl);
		return true;
	}

	public boolean requestDownload(String fromUrl) {
		// A plain request: cached files are reused, nothing is played, and no autoplay intent is
		// sent.
		return download(fromUrl, false, false, null);
	}

	public boolean deleteCachedFile(final String fromUrl) {
		// Returns false unless the current map marks a file for the URL. true means either the
		// delete was started or the flag was cleared.
		if(currentMap == null || fromUrl==null || fromUrl.length() <= 0 || !currentMap.hasFile(fromUrl)) return false;
		final String path = currentMap.getFilePath(fromUrl);
		if(path!=null && path.length() > 0) {
			File file = new File(path);
			if(file.exists()) {
				// The callback runs after the delete finishes and acts on whichever map is current
				// at that time, if any: the service may have been destroyed by then.
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override public void onDeleted(boolean success) {
						if (success) {
							if (currentMap != null) {
								currentMap.setFlag(fromUrl, false);
								currentMap.setState(fromUrl, CacheItem.CacheState.READY);
							}
							broadcastDeleted(fromUrl, path);
						} else {
							AudioCacheService.this.broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				// The file is already gone, so only the item's flag and state are reset, and no
				// DELETED broadcast is sent.
				currentMap.setFlag(fromUrl, false);
				currentMap.setState(fromUrl, CacheItem.CacheState.READY);
			}
		}
		return true;
	}

	public void cancelDownload(String fromUrl) {
		if(currentMap == null || fromUrl==null || fromUrl.length() <= 0) return;
		CacheItem.CacheState state = currentMap.getState(fromUrl);
		// Only queued or running downloads can be cancelled. The state and counters change when
		// the downloader's CANCELLED broadcast arrives, not here.
		if(state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) return;
		Intent intent = new Intent("com.mimenia.maherz.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
		intent.putExtra("com.mimenia.maherz.extra.FROM_URI", fromUrl);
		intent.putExtra("com.mimenia.maherz.extra.TIMESTAMP", System.currentTimeMillis());
		intent.putExtra("com.mimenia.maherz.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(intent);
	}

	private void addPending(String fromUrl) {
		// ArraySet is created on first use and suits the small number of downloads tracked at
		// once.
		if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUrl);
	}

	boolean isPending(String fromUrl) {
		return pendingDownloads!=null && fromUrl!=null && pendingDownloads.contains(fromUrl);
	}

	private void showForegroundNotification(Notification notification) {
		// Each call counts as one active download, so it is made only once a download is really
		// started: each is matched by one decrement in a receiver. Otherwise the service stays in
		// the foreground and the batch save never happens.
		activeDownloads++;
		// Calling startForeground for each download with the same id replaces the one notification
		// rather than adding another.
		startForeground(R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and shared, so setters applied for one notification, such as progress, carry
		// over into later builds until they are overwritten. The channel id matches the one
		// created in onCreate.
		if(notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Static and given a Context, so it works the same from receivers and from instance methods.
	 * apply writes the marker asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename==null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if(prefs == null) return;
		SharedPreferences.Editor edit = prefs.edit();
		if(edit == null) return;
		edit.putBoolean("notfound_" + filename, true);
		edit.apply();
	}

	public void mergeAndDelete(String filename) {
		// filename must be non-null. Names marked not found and the current name are skipped; the
		// marker is never cleared in this class, so once a name is merged or found missing, later
		// calls for it do nothing.
		if(filename.length() <= 0) return;
		boolean notFound	= false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if(prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
		if(notFound || filename.equals(currentFileName)) return;
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.mimenia.maherz.extra.FILENAME", filename);
		i.putExtra("com.mimenia.maherz.extra.MERGE_AND_DELETE", true);
		// The loader's reply is flagged MERGE_AND_DELETE and handled through mergeLoadedMap or
		// markNotFound.
		startService(i);
	}

	private class AudioCacheMapStatusListener implements StatusListener {
		/**
		 * Every state change counts as unsaved because it stamps lastChangeTime. The broadcast
		 * carries the state's enum name and the item key in FILE.
		 */
		@Override public void onStatusChanged(String key, CacheItem.CacheState newState) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mimenia.maherz.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mimenia.maherz.extra.STATUS", newState.name());
			intent.putExtra("com.mimenia.maherz.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if(listener != null) listener.onStatusChanged(key, newState);
		}
	}
}

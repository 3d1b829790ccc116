/*
 * Handles one load request at a time on the service's worker thread. The named private file is
 * read into a fresh map of default capacity, and the map is registered under that name. A LOADED,
 * FILE_NOT_FOUND or ERROR broadcast then goes out, carrying the request's extras.
 */
package com.mimenia.maherz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app's file FILENAME into a new map and registers it under that name.
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
		String action = "com.mimenia.maherz.AudioCacheLoader.broadcast.LOADED";
		try {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
			map.read(getFileStreamPath(filename));
			AudioCacheService.registerMap(filename, map);
		} catch (FileNotFoundException e) {
			action = "com.mimenia.maherz.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			action = "com.mimenia.maherz.AudioCacheLoader.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
	}
}

package com.mimenia.maherz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// Records a finished download in a cache file other than the current one, and saves that file.
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.enterForeground(this);
		if(!"com.mimenia.maherz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.mimenia.maherz.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mimenia.maherz.extra.KEY");
		String action = "com.mimenia.maherz.AudioCacheUpdater.broadcast.SAVED";
		try {
			File file = getFileStreamPath(filename);
			// The map in memory, if the file has one, else the file itself.
			AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
			if(map == null) {
				map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				if(file.exists()) map.read(file);
			}
			map.setPath(key, intent.getStringExtra("com.mimenia.maherz.extra.PATH"));
			map.setFlag(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.write(file);
		} catch (IOException | RuntimeException e) {
			action = "com.mimenia.maherz.AudioCacheUpdater.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
	}
}

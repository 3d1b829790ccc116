package com.mimenia.maherz;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the map registered under FILENAME to the app's file of that name.
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Started with startForegroundService, the service must enter the foreground soon.
	static void enterForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build());
	}

	@Override protected void onHandleIntent(Intent intent) {
		enterForeground(this);
		String filename = intent.getStringExtra("com.mimenia.maherz.extra.FILENAME");
		String action = "com.mimenia.maherz.AudioCacheSaver.broadcast.SAVED";
		try {
			// No map registered, or a name that is not a plain file name, ends in ERROR too.
			AudioCacheService.getRegisteredMap(filename).write(getFileStreamPath(filename));
		} catch (IOException | RuntimeException e) {
			action = "com.mimenia.maherz.AudioCacheSaver.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
	}
}

/*
 * Download requests carry no action and are queued for the worker thread. A CANCEL intent is
 * recorded in onStartCommand as a time per URL, so a running download's loop sees it between
 * reads. isCancelled compares that time with the request's TIMESTAMP. Every outcome is broadcast
 * through reply: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.mimenia.maherz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH, one request at a time, through the partial file beside it.
// Each broadcast echoes the request's extras.
public class FileDownloader extends IntentService {
	// The time of the last cancel of each URL: a request sent before it is cancelled.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Copies every extra of the request, so a receiver can tell which request a reply answers.
	 * Because of the DEFAULT category, a receiver's filter must list CATEGORY_DEFAULT to match.
	 */
	static Intent reply(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(String action, Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply("com.mimenia.maherz.FileDownloader.broadcast." + action, request));
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.mimenia.maherz.extra.FROM_URI"));
		// A request without TIMESTAMP counts as 0, so any recorded cancel of its URL stops it. For
		// example, a cancel at 1000 stops requests stamped 1000 or earlier, but not one stamped
		// 1100.
		return cancelTime != null && cancelTime >= request.getLongExtra("com.mimenia.maherz.extra.TIMESTAMP", 0);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is taken here, on the main thread, so that it reaches a download already running.
		if(intent != null && "com.mimenia.maherz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUrl = intent.getStringExtra("com.mimenia.maherz.extra.FROM_URI");
			// A cancel without TIMESTAMP is taken as now, which stops every request for that URL
			// already sent.
			if(fromUrl != null) cancelTimes.put(fromUrl, intent.getLongExtra("com.mimenia.maherz.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		// Only action-less intents are downloads, so the CANCEL intent queued by super ends here.
		if(intent == null || intent.getAction() != null) return;
		String fromUrl = intent.getStringExtra("com.mimenia.maherz.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mimenia.maherz.extra.TO_PATH");
		File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
		HttpURLConnection connection = null;
		// This is checked before connecting, so a request cancelled while queued opens no
		// connection and goes straight to CANCELLED.
		boolean cancelled = isCancelled(intent);
		try {
			if(!cancelled) {
				broadcast("DOWNLOADING", intent);
				connection = (HttpURLConnection) new URL(fromUrl).openConnection();
				String accept = intent.getStringExtra("com.mimenia.maherz.extra.ACCEPT_HEADER");
				if(accept != null) connection.setRequestProperty("Accept", accept);
				if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.mimenia.maherz.extra.UNACCEPTABLE_MIME_TYPES");
				if(type != null && unacceptable != null) for(String mimeType : unacceptable) {
					// This is a prefix match, so an entry text/html also refuses "text/html;
					// charset=utf-8".
					if(type.startsWith(mimeType)) throw new IOException("Unacceptable type " + type);
				}
				// total is -1 when the server sends no length, and PROGRESS reports it as is.
				long total = connection.getContentLengthLong(), done = 0, lastProgress = 0;
				try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
					byte[] buffer = new byte[8192];
					int count;
					// The result is kept in cancelled so the branch after the loop knows why the
					// loop stopped. A cancel takes effect within one 8192-byte buffer.
					while(!(cancelled = isCancelled(intent)) && (count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
						done += count;
						// At most four progress reports a second.
						if(System.currentTimeMillis() - lastProgress >= 250) {
							lastProgress = System.currentTimeMillis();
							broadcast("PROGRESS", new Intent(intent).putExtra("com.mimenia.maherz.extra.PROGRESS_BYTES", done).putExtra("com.mimenia.maherz.extra.TOTAL_BYTES", total));
						}
					}
				}
			}
			if(cancelled) {
				partial.delete();
				broadcast("CANCELLED", intent);
			} else {
				// Renaming only after the last byte means TO_PATH never holds a partial download;
				// a failed rename ends in ERROR.
				if(!partial.renameTo(new File(toPath))) throw new IOException("Cannot rename " + partial);
				broadcast("DOWNLOADED", intent);
			}
		} catch (IOException | RuntimeException e) {
			// Any failure, including a non-200 status or a refused type, removes the partial file.
			partial.delete();
			broadcast("ERROR", new Intent(intent).putExtra("com.mimenia.maherz.extra.ERROR_MESSAGE", e.toString()));
		} finally {
			if(connection != null) connection.disconnect();
		}
	}
}

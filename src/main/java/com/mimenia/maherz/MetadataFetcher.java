package com.mimenia.maherz;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads a track's tags off the main thread. The listener gets onMetadata with the tags, or with
// null after onStatus when they can't be read: code -3 when the track has no address, -1 when
// its source can't be read. Nothing reaches it after cancel().
public class MetadataFetcher {
	public interface Listener {
		void onMetadata(Metadata metadata);
		void onStatus(String message, int code);
	}

	private final Listener listener;
	private volatile boolean cancelled;

	public MetadataFetcher(Listener listener) {
		this.listener = listener;
	}

	public void cancel() {
		cancelled = true;
	}

	public void fetch(final String url) {
		new Thread(new Runnable() {
			@Override public void run() {
				Metadata metadata = null;
				if(url == null || url.length() == 0) {
					status("no address", -3);
				} else {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(url, new HashMap<String, String>());
						metadata = new Metadata();
						metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
						metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
						metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					} catch (RuntimeException e) {
						metadata = null;
						status(e.toString(), -1);
					} finally {
						try {
							retriever.release();
						} catch (IOException ignored) { }
					}
				}
				if(!cancelled) listener.onMetadata(metadata);
			}
		}).start();
	}

	private void status(String message, int code) {
		if(!cancelled) listener.onStatus(message, code);
	}
}

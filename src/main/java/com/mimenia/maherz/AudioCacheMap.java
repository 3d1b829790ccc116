package com.mimenia.maherz;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

// The URL -> item map of one cache file. It keeps at most capacity items: past that the least
// recently used one is dropped, and its cached file is deleted and reported to deleteListener.
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	// A download is written to its path plus this suffix, and renamed to its path when complete.
	static final String PARTIAL_SUFFIX = ".part";

	public StatusListener statusListener;
	public DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if(size() <= capacity) return false;
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(final String key, CacheItem item) {
		final String path = item.path;
		if(!item.flag || !new File(path).exists()) return;
		new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
			@Override public void onDeleted(boolean success) {
				DeleteListener listener = deleteListener;
				if(listener != null) listener.onDelete(key, path, success);
			}
		}).execute(path);
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = item(key);
		if(item.state == state) return;
		item.state = state;
		StatusListener listener = statusListener;
		if(listener != null) listener.onStatusChanged(key, state);
	}

	public synchronized void setFlag(String key, boolean flag) {
		item(key).flag = flag;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
		setProgress(key, progress);
		setState(key, state);
	}

	public synchronized void setPath(String key, String path) {
		item(key).path = path;
	}

	public synchronized boolean hasFile(String key) {
		return getItem(key).flag;
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).path;
	}

	public synchronized String getPartialPath(String key) {
		String path = getFilePath(key);
		return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
	}

	// The file for a URL: its hash, then its last path segment, in the cache directory.
	public String getDownloadPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getAbsolutePath();
	}

	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	// Items of the other map replace those of this one under the same key.
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized(other) {
			items.putAll(other.items);
		}
	}

	// The map file: a line an item, its key, state, flag, progress and path separated by tabs.
	synchronized void write(File file) throws IOException {
		try(Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.flag + "\t" + item.progress + "\t" + item.path + "\n");
			}
		}
	}

	synchronized void read(File file) throws IOException {
		try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			String line;
			while((line = in.readLine()) != null) {
				String[] fields = line.split("\t", -1);
				if(fields.length != 5) throw new IOException("Bad line in " + file + ": " + line);
				CacheItem item = item(fields[0]);
				item.state = CacheItem.CacheState.valueOf(fields[1]);
				item.flag = Boolean.parseBoolean(fields[2]);
				item.progress = Integer.parseInt(fields[3]);
				item.path = fields[4];
			}
		}
	}
}

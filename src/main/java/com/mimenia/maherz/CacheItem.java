package com.mimenia.maherz;

// One cached URL: its state, whether its file is cached (flag), the download progress and the file's path.
public class CacheItem {
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public CacheState state = CacheState.READY;
	public boolean flag;
	public int progress;
	public String path = "";

	public static CacheItem empty() {
		return new CacheItem();
	}
}

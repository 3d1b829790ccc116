package com.mimenia.maherz;

// What a client bound to AudioCacheService reads and sets of the current cache map.
public interface CacheManager {
	boolean containsItem(String key);
	void setItemState(String key, CacheItem.CacheState state);
	void setItemFlag(String key, boolean flag);
	void setItemProgress(String key, int progress);
	void setItemProgressState(String key, int progress, CacheItem.CacheState state);
	CacheItem getCacheItem(String key);
	boolean hasFile(String key);
	String getFilePath(String key);
	String getPartialPath(String key);
}

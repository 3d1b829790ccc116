/*
 * Told by AudioCacheMap.setState of a key's new state, only when it changes.
 */
package com.mimenia.maherz;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}

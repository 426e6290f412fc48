/*
 * Keeps at most maxEntries values in a LinkedHashMap in access order, so reads count as use and
 * each put drops the entry touched longest ago; with maxEntries 2, put a, put b, get a, put c
 * evicts b.
 */
package de.renberel.app.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache keyed by String that drops the least recently used entry once it holds
 * more than maxEntries.
 */
public class LRUCache<T> {

	private final LinkedHashMap<String, T> mMap;

	public LRUCache(final int maxEntries) {
		mMap = new LinkedHashMap<String, T>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
				return size() > maxEntries;
			}
		};
	}

	/**
	 * Every method locks, because an access-order get reorders the map.
	 */
	public synchronized T get(String key) {
		return key == null ? null : mMap.get(key);
	}

	public synchronized void put(String key, T value) {
		mMap.put(key, value);
	}

	public synchronized T remove(String key) {
		return mMap.remove(key);
	}
}

/*
 * Counts occurrences per key, with unseen keys starting at zero. The counts can be read as a live
 * map or as a snapshot sorted by count.
 */
package de.melnoto.pcontrol.utils;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class OccurenceCounter<C> {

	private LoadingCache<C, Integer> counterCache = Caffeine.newBuilder()
			  .build(new CacheLoader<C, Integer>() {
				@Override
				public Integer load(C key) throws Exception {
					// With this loader, increment("a", 3) called twice leaves "a" at 6.
					return 0;
				}
			  
			});
	
	public void increment(C category, int increment) {
		int count = counterCache.get(category);
		count = count + increment;
		counterCache.put(category, count);
	}
	
	public void increment(C category) {
		increment(category, 1);
	}

	public Map<C, Integer> asMap() {
		// Returns the cache's live view, so later increments show up in it.
		return counterCache.asMap();
	}
	
	public Map<C, Integer> asMapByCount() {
		Map<C, Integer> counterMap = counterCache.asMap();

		// The LinkedHashMap keeps the order of descending count; the merge function never runs
		// because the entry keys are already unique.
		return counterMap.entrySet().stream()
				  .sorted(Map.Entry.<C, Integer>comparingByValue(Comparator.<Integer>reverseOrder()))
				  .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
				    (integer, integer2) -> { throw new AssertionError(); },
				    LinkedHashMap::new));
	}
	
}

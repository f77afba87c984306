/*
 * Serves as both the weigher and the stats counter of a cache:
 * CacheManager.createCacheWithRecordStats passes one instance as both. Subclasses only supply
 * weigh. Caffeine calls the record methods as entries are read, loaded and removed, and snapshot
 * and the getters read the counters.
 */
package com.zoho.waf.util.cache;

import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Weigher;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.github.benmanes.caffeine.cache.stats.StatsCounter;

import java.util.concurrent.atomic.LongAdder;

/**
 * Weighs the entries of a cache and counts what happens to them: the entries loaded, the loads that failed and the entries removed.
 */
public abstract class CacheMetric<K, V> implements Weigher<K, V>, StatsCounter
{
	/**
	 * LongAdder counters accept concurrent updates from cache threads without locking.
	 */
	private final LongAdder hitCount = new LongAdder();
	private final LongAdder missCount = new LongAdder();
	private final LongAdder loadSuccessCount = new LongAdder();
	private final LongAdder loadFailureCount = new LongAdder();
	private final LongAdder totalLoadTime = new LongAdder();
	private final LongAdder removedCount = new LongAdder();
	private final LongAdder removedWeight = new LongAdder();

	@Override
	public abstract int weigh(K key, V value);

	@Override
	public void recordHits(int count)
	{
		hitCount.add(count);
	}

	@Override
	public void recordMisses(int count)
	{
		missCount.add(count);
	}

	@Override
	public void recordLoadSuccess(long loadTime)
	{
		// Each successful load counts once, and loadTime is Caffeine's load duration in
		// nanoseconds.
		loadSuccessCount.increment();
		totalLoadTime.add(loadTime);
	}

	@Override
	public void recordLoadFailure(long loadTime)
	{
		loadFailureCount.increment();
		// Failed loads add their time too, so totalLoadTime covers both outcomes.
		totalLoadTime.add(loadTime);
	}

	@Override
	public void recordEviction(int weight, RemovalCause cause)
	{
		// Every eviction counts whatever its cause, and weight is the value weigh gave that entry.
		removedCount.increment();
		removedWeight.add(weight);
	}

	@Override
	public CacheStats snapshot()
	{
		// The arguments follow CacheStats.of order: hits, misses, load successes, load failures,
		// load time, evictions and eviction weight.
		return CacheStats.of(hitCount.sum(), missCount.sum(), loadSuccessCount.sum(), loadFailureCount.sum(), totalLoadTime.sum(), removedCount.sum(), removedWeight.sum());
	}

	/** The entries loaded into the cache */
	public long getTotalCacheCount()
	{
		// An entry removed and loaded again counts twice.
		return loadSuccessCount.sum();
	}

	public long getTotalLoadFailureCount()
	{
		return loadFailureCount.sum();
	}

	public long getTotalRemovedCount()
	{
		return removedCount.sum();
	}
}

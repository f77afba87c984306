package com.zoho.waf.util.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.cache.CaffeineCacheMetrics;

import java.util.concurrent.TimeUnit;

/**
 * Creates the agent's Caffeine caches and registers them with the global Micrometer registry under a name and a tag.
 */
public final class CacheManager
{
	private CacheManager()
	{
	}

	/** An unbounded cache whose entries live until they are removed. */
	public static <K, V> Cache<K, V> createCache(String name, String tagKey, String tagValue)
	{
		return monitor(Caffeine.newBuilder().recordStats().build(), name, tagKey, tagValue);
	}

	public static <K, V> Cache<K, V> createCache(String name, long maxSize, long expire, TimeUnit unit, String tagKey, String tagValue)
	{
		return monitor(Caffeine.newBuilder().maximumSize(maxSize).expireAfterWrite(expire, unit).recordStats().build(), name, tagKey, tagValue);
	}

	/** A loading cache that the metric weighs and whose statistics it records. */
	public static <K, V> LoadingCache<K, V> createCacheWithRecordStats(String name, CacheMetric<K, V> metric, CacheLoader<K, V> loader, String tagKey, String tagValue)
	{
		return monitor(Caffeine.newBuilder().maximumWeight(Long.MAX_VALUE).weigher(metric).recordStats(() -> metric).build(loader), name, tagKey, tagValue);
	}

	private static <K, V, C extends Cache<K, V>> C monitor(C cache, String name, String tagKey, String tagValue)
	{
		return CaffeineCacheMetrics.monitor(Metrics.globalRegistry, cache, name, tagKey, tagValue);
	}
}

/*
 * Weighs a stats cache entry by the current value of its first counter.
 */
package com.zoho.waf.util.stats;

import com.zoho.waf.util.cache.CacheMetric;

public class StatAccumulatorMetric extends CacheMetric<StatsKeyBase, IntWrapper[]> {

    @Override
    public int weigh(StatsKeyBase key, IntWrapper[] value) {
	return value[0].get();
    }

}

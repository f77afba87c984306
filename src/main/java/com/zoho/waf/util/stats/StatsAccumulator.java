/*
 * Counts occurrences per stats key in a loading cache. accumulate looks the key up, and the loader
 * creates one counter per measurement field while the key's window is still open. Each accumulate
 * call then adds to those counters. Keys of another measurement are ignored, and getAsMap exposes
 * the live cache entries.
 */
package com.zoho.waf.util.stats;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zoho.waf.util.cache.CacheManager;

import java.util.concurrent.ConcurrentMap;
import java.util.logging.Logger;

public class StatsAccumulator {
    
    public static final Logger LOGGER = Logger.getLogger(StatsAccumulator.class.getName());
    
    private final LoadingCache<StatsKeyBase, IntWrapper[]> statsCache;
    private final StatsManager.Measurement measurement;
    private StatAccumulatorMetric statsMetric;
    
    StatsAccumulator(StatsManager.Measurement measurement, boolean atomic) {
	this.measurement = measurement;
	this.statsMetric = new StatAccumulatorMetric();
	// keys whose window has already ended get no entry
	this.statsCache = CacheManager.createCacheWithRecordStats("stats-accumulator", statsMetric, key -> {
	    StatsKeyBase statsKey = (StatsKeyBase) key;
	    // Example: a five-minute window starting at 10:00 gets an entry only until 10:05; after
	    // that the loader returns null, no entry is cached and the update is dropped.
	    if(statsKey.startTimestamp + statsKey.getMeasurement().windowDuration.toMillis() > System.currentTimeMillis()) {
		IntWrapper[] integerArray = IntWrapper.getWrapper(atomic, measurement.fields.size());	
		return integerArray; 
	    }
	    return null;
	}, "measurement", this.measurement.name()); 
    }
    
    public void accumulate(StatsKeyBase key) {
	if(key.getMeasurement()==this.measurement) {
	    IntWrapper[] intWrappers = statsCache.get(key);
	    if(intWrappers != null) {
		for(IntWrapper intWrapper : intWrappers) {
		    intWrapper.add(1);
		}
	    }
	}
    }

    /**
     * Adds value[idx] to the counter of field idx, so values must follow the order of the
     * measurement's fields; fewer values than fields throws ArrayIndexOutOfBoundsException, and
     * extra values are ignored.
     */
    public void accumulate(StatsKeyBase key, int...value) {
	if(key.getMeasurement()==this.measurement) {
	    IntWrapper[] intWrappers = statsCache.get(key);
	    if(intWrappers != null) {
		for(int idx=0;idx<intWrappers.length;idx++) {
		    intWrappers[idx].add(value[(idx)]);
		}
	    }	
	}
    }

    public StatsManager.Measurement getMeasurement() {
	return measurement;
    }

    public ConcurrentMap<StatsKeyBase, IntWrapper[]> getAsMap() {
	return statsCache.asMap();
    }

    public StatAccumulatorMetric getStatsMetric() {
        return statsMetric;
    }

}

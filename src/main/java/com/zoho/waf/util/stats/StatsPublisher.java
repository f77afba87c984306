/*
 * Publishes an accumulator's stats and reports how many have been published.
 */
package com.zoho.waf.util.stats;

import com.zoho.waf.util.error.GeneralException;

public interface StatsPublisher {
    void publish(StatsAccumulator accumulator) throws GeneralException;
    
    long getPublishedCount();
}

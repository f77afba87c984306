/*
 * Buffers the stats accumulators handed to publish, keeping only those whose map is non-empty, and
 * keeps a running total of published requests. A caller can check hasStats, read getCollectedStats
 * and then clear to start a new batch. The request total is never reset by clear.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.stats.StatsAccumulator;
import com.zoho.waf.util.stats.StatsPublisher;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class AgentStatsCollector implements StatsPublisher
{
  private static final Logger LOGGER = Logger.getLogger(AgentStatsCollector.class.getName());

  private Set<StatsAccumulator> collectedStats = new HashSet<StatsAccumulator>();
  private long publishedCount;
  
  @Override
  public void publish(StatsAccumulator statsAccumlator) throws GeneralException
  {
    // An accumulator with an empty map is dropped, so hasStats stays false until real data
    // arrives.
    if (!statsAccumlator.getAsMap().isEmpty())
    {
      collectedStats.add(statsAccumlator);
    }
  }
  
  public boolean hasStats()
  {
    return !collectedStats.isEmpty();
  }
  
  public Collection<StatsAccumulator> getCollectedStats()
  {
    return collectedStats;
  }
  
  public void clear()
  {
    // Clear swaps in a new set instead of emptying the old one, so a collection returned earlier
    // by getCollectedStats keeps its entries.
    collectedStats = new HashSet<StatsAccumulator>();
  }
  
  void recordPublishedRequestCount(int publishedRequestCount)
  {
    // Counts from every call add up here, for example 3 then 5 gives 8.
    publishedCount += publishedRequestCount;
  }
  
  @Override
  public long getPublishedCount()
  {
    return publishedCount;
  }
}

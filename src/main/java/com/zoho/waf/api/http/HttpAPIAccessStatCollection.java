/*
 * Turns each HTTP API access into a stat entry in one accumulator made for the HTTP_API
 * measurement, counting one hit, the access's time taken and its uploaded file count. flush hands
 * that accumulator to the publisher given at construction, and logMetric reports the accumulator's
 * counters with the publisher's published count.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.stats.StatAccumulatorMetric;
import com.zoho.waf.util.stats.StatsAccumulator;
import com.zoho.waf.util.stats.StatsManager;
import com.zoho.waf.util.stats.StatsPublisher;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPIAccessStatCollection extends HttpAPIAccessCollection {
    private static final Logger LOGGER = Logger.getLogger(HttpAPIAccessStatCollection.class.getName());
    /**
     * One accumulator per instance, shared by every addAPIAccess call and every flush.
     */
    private StatsAccumulator statsAccumlator = StatsManager.newAccumulator(StatsManager.Measurement.HTTP_API);
    private StatsPublisher statsPublisher;

    public HttpAPIAccessStatCollection(StatsPublisher statsPublisher) {
        this.statsPublisher = statsPublisher;
    }
    @Override
    public void addAPIAccess(HttpAPIAccess httpAPIAccess) {
        HttpAPIAccessStat httpAPIAccessStat = new HttpAPIAccessStat(httpAPIAccess);
        Long timeTaken = httpAPIAccess.getTimeTaken();
        // An access with no upload list counts as zero files rather than failing.
        int fileCount = 0;
        if (httpAPIAccess.getFileUploads() != null) {
            fileCount = httpAPIAccess.getFileUploads().size();
        }
        // getTimeTaken must be non-null here, since intValue is called on it; values beyond int
        // range are narrowed by intValue.
        statsAccumlator.accumulate(httpAPIAccessStat, 1, timeTaken.intValue(), fileCount);
    }

    public void flush() throws GeneralException {
        statsPublisher.publish(statsAccumlator);
    }

    public void logMetric() {
        StatAccumulatorMetric metric = statsAccumlator.getStatsMetric();
        // Logged at FINE, so it only shows when that level is enabled for this logger.
        LOGGER.log(Level.FINE, "Stats Metric :: Measurement Name: {0}, Total Cache Count: {1}, Total Load Failure Count: {2}, Total Removed Count: {3}, Total Published Count: {4}", new Object[] {statsAccumlator.getMeasurement().measurementName, metric.getTotalCacheCount(), metric.getTotalLoadFailureCount(), metric.getTotalRemovedCount(), statsPublisher.getPublishedCount()});
    }
}

package com.zoho.waf.util.stats;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.zoho.waf.util.json.ClassFieldNamingStrategy;
import com.zoho.waf.util.wrapper.KeyBase;

/**
 * Generic Stats Key class. <br>
 * This is the base class for all stats keys. <br>
 */	
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonNaming(ClassFieldNamingStrategy.class)
public abstract class StatsKeyBase extends KeyBase {

    public StatsKeyBase() {
	this(System.currentTimeMillis());
    }

    /**
     * getMeasurement is called here, before subclass fields are assigned, so it must not rely on
     * them. With a 300000 ms window, 1000123 becomes 900000, so all keys in one window share a
     * start.
     */
    public StatsKeyBase(long timestamp) {
	// align the timestamp to the start of its measurement window
	startTimestamp = timestamp - timestamp % this.getMeasurement().windowDuration.toMillis(); 
    }

    public final long startTimestamp;
     
    @JsonIgnore
    abstract public StatsManager.Measurement getMeasurement();
}

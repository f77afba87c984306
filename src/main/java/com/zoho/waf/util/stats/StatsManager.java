/*
 * Defines the measurements that stats are grouped by. Each Measurement fixes its window length,
 * key class and counter field names, and derives its tag names by reflection over the key class.
 * Accumulators built for a measurement hold one counter per field. Jackson writes a measurement as
 * an object that includes NAME, FIELD and TAG.
 */
package com.zoho.waf.util.stats;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.zoho.waf.api.http.HttpAPIAccessStat;
import com.zoho.waf.util.ConverterUtil;
import com.zoho.waf.util.json.DurationSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StatsManager {
         
    public static final String COUNT = "count";
    
    @JsonFormat(shape = JsonFormat.Shape.OBJECT)
    @JsonNaming(PropertyNamingStrategies.UpperSnakeCaseStrategy.class)
    public enum Measurement {
	/**
	 * Counters for count, time_taken and file_count over five-minute windows, keyed by
	 * HttpAPIAccessStat.
	 */
	HTTP_API(
		"HTTP_API",
		Duration.ofMinutes(5),
		HttpAPIAccessStat.class,
		ImmutableList.of(COUNT, "time_taken", "file_count")
	),
	;
	
	@JsonProperty("NAME")
	public final String measurementName;

	@JsonProperty("FIELD")
	public final List<String> fields;
	
	@JsonSerialize(using = DurationSerializer.class)
	public final Duration windowDuration;
	public final Class<? extends StatsKeyBase> clazz;
	
	/**
	 * Set lazily by getAccumulatorWithInit; volatile so that the double-checked lock publishes a
	 * fully built accumulator to other threads.
	 */
	private volatile StatsAccumulator accumulator;
	
	@JsonProperty("TAG") 
	private Set<String> allFields;
	
	Measurement(String measurementName, Duration windowDuration, Class<? extends StatsKeyBase> clazz, List<String> fields){
	    this.measurementName = measurementName;
	    this.windowDuration = windowDuration;
	    this.clazz = clazz;
	    this.fields = fields;
	    this.allFields = getFields();
	}

	/**
	 * Returns null until getAccumulatorWithInit has created the accumulator.
	 */
	StatsAccumulator getAccumulator() {
	    return this.accumulator;
	}
	
	private StatsAccumulator getAccumulatorWithInit() {
	    if(this.accumulator == null) { 
		synchronized(this) {
		    if(accumulator == null) {
			accumulator = new StatsAccumulator(this, true);
		    }
		}
	    }
	    return accumulator;
	}
	
	/**
	 * Tag names are the non-static, non-private fields declared directly on the key class,
	 * excluding startTimestamp, converted from lowerCamel to lower_underscore; inherited fields
	 * are not included.
	 */
	private ImmutableSet<String> getFields() {
	    Set<String> fields = new HashSet<String>();
	    for(Field field : clazz.getDeclaredFields()) {
		if(!Modifier.isStatic(field.getModifiers()) && !Modifier.isPrivate(field.getModifiers()) && !field.getName().equals("startTimestamp")) {
		    fields.add(ConverterUtil.LOWER_CAMEL_TO_LOWER_UNDERSCORE.convert(field.getName()));
		}
	    }
	    return ImmutableSet.copyOf(fields);
	}

	/**
	 * Checks whether the given name is one of the tag fields of this Measurement's key class. 
	 * @return true if the field is known
	 */
	public boolean isValidField(String field) {
	    if(allFields.contains(field)) {
		return true;
	    }
	    return false;
	}
    }
    
    /**
     * An accumulator is a container for stats. <br> 
     * One can call {@link StatsAccumulator#accumulate(StatsKeyBase)} to put a value. 
     */
    public static StatsAccumulator newAccumulator(Measurement measurement) {
	// Each call builds a new, separate accumulator with atomic counters, independent of the one
	// cached on the measurement.
	return new StatsAccumulator(measurement, true);
    }
}

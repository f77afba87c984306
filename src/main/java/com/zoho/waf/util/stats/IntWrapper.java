/*
 * Holds per-field integer counters for stats entries: getWrapper builds an array of size counters,
 * either all atomic or all unsynchronized, and each counter supports add, get and reset. Jackson
 * serializes a counter as the plain int returned by get.
 */
package com.zoho.waf.util.stats;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Interface use to hold raw values of the StatsKeyBase.<br>
 * Can be {@link AtomicInteger} or {@link MutableInt} based on the atomic argument.
 */
public interface IntWrapper {
    void add(int count);

    @JsonValue
    int get();

    void reset();
 
    /**
     * With atomic false the counters wrap MutableInt, which has no synchronization, so they suit
     * only single-threaded updates; a size of 0 yields an empty array.
     */
    static IntWrapper[] getWrapper(boolean atomic, int size) { 
	IntWrapper[] wrapper =  new IntWrapper[size];
	if(atomic) {
	    for(int i=0; i<size; i++) {
		wrapper[i] = new AtomicIntWrapper();
	    }
	}
	else {
	    for(int i=0; i<size; i++) {
		wrapper[i] = new MutableIntWrapper();
	    }
	}
	return wrapper;
    }
    
    class MutableIntWrapper implements IntWrapper {
	private MutableInt count = new MutableInt(); 

	@Override
	public void add(int count) {
	    this.count.add(count);
	}

	@Override
	public int get() {
	    return count.intValue();
	}

	@Override
	public void reset() { 
	    count.setValue(0);
	}
    }
    
    class AtomicIntWrapper implements IntWrapper {
	private AtomicInteger count = new AtomicInteger();
	
	@Override
	public void add(int count) {
	    this.count.addAndGet(count);
	}
	
	@Override
	public int get() {
	    return count.get();
	}

	@Override
	public void reset() {
	    count.set(0);
	}
    }
}

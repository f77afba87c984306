/*
 * Wraps an Iterator and maps each element lazily through a function that may throw a checked
 * exception, which a plain Iterator cannot declare; it is not itself an Iterator.
 */
package com.zoho.waf.util.function;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class CheckedMappingIterator<T, R, E extends Exception> {
	
	private final Iterator<T> inputIterator;
	
	private FunctionWithException<T, R, E> mappingFunction;
	
	public CheckedMappingIterator( Iterator<T> originalIterator, FunctionWithException<T, R, E> mappingFunction ) {
		this.inputIterator = originalIterator;
		this.mappingFunction = mappingFunction;
	}
	
	public boolean hasNext() {
		return this.inputIterator.hasNext();
	}
	
	/**
	 * The input element is taken before mapping, so if the function throws, that element is
	 * consumed and the next call moves on.
	 */
	public R next() throws E {
		if( !hasNext() ) {
			throw new NoSuchElementException();
		}
		T nextItem = this.inputIterator.next();
		return this.mappingFunction.apply(nextItem);
	}
	
}

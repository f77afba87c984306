/*
 * Holds two limits and the separator used to print them. contains and RangeUtil rely on compare,
 * which treats numbers of different classes by value.
 */
package com.zoho.waf.util;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A closed range of comparable values, lower and upper limit included.
 */
public class Range<T extends Comparable>
{
	public static final String DEFAULT_SEPARATOR = "-";

	private final T lowerLimit;
	private final T upperLimit;
	private final String separator;

	protected Range(T lowerLimit, T upperLimit, String separator)
	{
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		// A null separator falls back to "-"; the separator only affects toString.
		this.separator = separator == null ? DEFAULT_SEPARATOR : separator;
	}

	public static <T extends Comparable> Range<T> createRange(T lowerLimit, T upperLimit, String separator)
	{
		return new Range<>(lowerLimit, upperLimit, separator);
	}

	public T getLowerLimit()
	{
		return lowerLimit;
	}

	public T getUpperLimit()
	{
		return upperLimit;
	}

	public boolean contains(Comparable value)
	{
		// Both ends are inclusive, so 1-10 contains 1 and 10, and a null value is never contained.
		return value != null && compare(lowerLimit, value) <= 0 && compare(value, upperLimit) <= 0;
	}

	/** Numbers of different classes are compared by value. */
	@SuppressWarnings("unchecked")
	static int compare(Comparable a, Comparable b)
	{
		// Same-class values use their natural order; otherwise Integer 5 and Long 7L become
		// BigDecimal 5 and 7 and compare as -1.
		if(a instanceof Number && b instanceof Number && a.getClass() != b.getClass())
		{
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		return a.compareTo(b);
	}

	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Range))
		{
			return false;
		}
		Range<?> other = (Range<?>) obj;
		// The separator is left out, and Integer 5 and Long 5L are not equal here, unlike in
		// compare.
		return Objects.equals(lowerLimit, other.lowerLimit) && Objects.equals(upperLimit, other.upperLimit);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(lowerLimit, upperLimit);
	}

	@Override
	public String toString()
	{
		// Equal limits print one value, such as "5"; otherwise the output looks like "1-10".
		return lowerLimit.equals(upperLimit) ? String.valueOf(lowerLimit) : lowerLimit + separator + upperLimit;
	}
}

package com.zoho.waf.util;

import com.zoho.waf.core.type.def.TypeDefinition;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Parses "lower-upper" (or a single value) into a {@link Range} and merges ranges.
 */
public final class RangeUtil
{
	private RangeUtil()
	{
	}

	/** A range of the given numeric type from "lower-upper" or a single value; a negative lower limit is written with a leading "-". */
	public static Range<?> createRange(String range, TypeDefinition.TYPE type)
	{
		String[] limits = split(range);
		return Range.createRange(parse(limits[0], type), parse(limits[1].isEmpty() ? limits[0] : limits[1], type), null);
	}

	/**
	 * An integer range from "lower-upper" or a single value; an open range "lower-" ends at lower + extension,
	 * or at Integer.MAX_VALUE when unbounded is true. A bad value throws IllegalArgumentException naming the field.
	 */
	public static Range<Integer> createFixedRangeForInteger(String name, String value, int extension, boolean unbounded)
	{
		try
		{
			String[] limits = split(value);
			int lower = Integer.parseInt(limits[0]);
			int upper;
			if(limits[1].isEmpty())
			{
				upper = value.trim().endsWith(Range.DEFAULT_SEPARATOR) ? (unbounded ? Integer.MAX_VALUE : lower + extension) : lower;
			}
			else
			{
				upper = Integer.parseInt(limits[1]);
			}
			if(upper < lower)
			{
				throw new IllegalArgumentException("Invalid range for " + name + ": " + value);
			}
			return Range.createRange(lower, upper, null);
		}
		catch(NumberFormatException ex)
		{
			throw new IllegalArgumentException("Invalid range for " + name + ": " + value, ex);
		}
	}

	public static String convertRangeToString(List<Range<?>> ranges)
	{
		return ranges.stream().map(Range::toString).collect(Collectors.joining(","));
	}

	/** The ranges sorted by lower limit, with overlapping ranges merged into one. */
	public static List<Range<?>> removeOverlappingRange(List<Range<?>> ranges)
	{
		List<Range<?>> sorted = new ArrayList<>(ranges);
		sorted.sort(Comparator.comparing(range -> (Comparable) range.getLowerLimit(), Range::compare));
		List<Range<?>> merged = new ArrayList<>();
		for(Range<?> range : sorted)
		{
			Range<?> last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			if(last != null && Range.compare(range.getLowerLimit(), last.getUpperLimit()) <= 0)
			{
				if(Range.compare(range.getUpperLimit(), last.getUpperLimit()) > 0)
				{
					merged.set(merged.size() - 1, Range.createRange((Comparable) last.getLowerLimit(), (Comparable) range.getUpperLimit(), null));
				}
			}
			else
			{
				merged.add(range);
			}
		}
		return merged;
	}

	/** The lower and upper text of "lower-upper"; the upper is empty for a single value or an open range. */
	private static String[] split(String range)
	{
		String value = range.trim();
		int index = value.indexOf(Range.DEFAULT_SEPARATOR, 1);
		if(index == -1)
		{
			return new String[] { value, "" };
		}
		return new String[] { value.substring(0, index).trim(), value.substring(index + 1).trim() };
	}

	private static Comparable parse(String value, TypeDefinition.TYPE type)
	{
		switch(type)
		{
		case SHORT:
			return Short.valueOf(value);
		case INT:
			return Integer.valueOf(value);
		case LONG:
			return Long.valueOf(value);
		case FLOAT:
			return Float.valueOf(value);
		case DOUBLE:
			return Double.valueOf(value);
		case BIGINT:
			return new BigInteger(value);
		default:
			return value;
		}
	}
}

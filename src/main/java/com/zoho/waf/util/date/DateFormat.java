package com.zoho.waf.util.date;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Thread-safe date formats.
 */
public enum DateFormat
{
	/** RFC 7231 HTTP date, in GMT */
	IMF_FIX_DATE("EEE, dd MMM yyyy HH:mm:ss 'GMT'", ZoneOffset.UTC),
	yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_dot_S("yyyy-MM-dd HH:mm:ss.S", ZoneId.systemDefault());

	private final DateTimeFormatter formatter;
	private final ZoneId zone;

	DateFormat(String pattern, ZoneId zone)
	{
		this.formatter = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).withZone(zone);
		this.zone = zone;
	}

	public String format(long epochMillis)
	{
		return formatter.format(Instant.ofEpochMilli(epochMillis));
	}

	/** The epoch milliseconds of the text; text that does not fit the format throws IllegalArgumentException. */
	public long parse(String text)
	{
		try
		{
			return LocalDateTime.parse(text, formatter).atZone(zone).toInstant().toEpochMilli();
		}
		catch(DateTimeParseException ex)
		{
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
}

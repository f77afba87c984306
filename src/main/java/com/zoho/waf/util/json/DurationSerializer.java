/*
 * A Jackson serializer for Duration values that emits a bare JSON number.
 */
package com.zoho.waf.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Duration;

/**
 * Writes a {@link Duration} as its length in milliseconds.
 */
public class DurationSerializer extends JsonSerializer<Duration>
{
	@Override
	public void serialize(Duration value, JsonGenerator generator, SerializerProvider serializers) throws IOException
	{
		// toMillis truncates, so 1,500,000 nanoseconds (1.5 ms) is written as 1.
		generator.writeNumber(value.toMillis());
	}
}

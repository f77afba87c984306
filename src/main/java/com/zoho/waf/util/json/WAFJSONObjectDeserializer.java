/*
 * deserialize reads field tokens into a JSONObject and hands each value to readValue. readValue
 * works on the parser's current token: it recurses into deserialize for nested objects and loops
 * for arrays. Every branch leaves the parser on the value's last token.
 */
package com.zoho.waf.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads an org.json JSONObject through Jackson the way org.json's own parser does: a key that appears twice
 * in one object is refused, at any depth, so both JSON libraries accept the same documents.
 */
public class WAFJSONObjectDeserializer extends JsonDeserializer<JSONObject>
{
	@Override
	public JSONObject deserialize(JsonParser parser, DeserializationContext context) throws IOException
	{
		JSONObject object = new JSONObject();
		JsonToken token = parser.currentToken();
		// Handles being entered either at START_OBJECT or already at the first FIELD_NAME; for
		// "{}" the loop is skipped and an empty object is returned.
		if(token == JsonToken.START_OBJECT)
		{
			token = parser.nextToken();
		}
		for(; token == JsonToken.FIELD_NAME; token = parser.nextToken())
		{
			String name = parser.currentName();
			// For {"a":1,"a":2} the second "a" is refused before put.
			if(object.has(name))
			{
				return context.reportInputMismatch(this, "Duplicate key \"%s\"", name);
			}
			// Moves from the field name to the value's first token, which readValue expects to be
			// current.
			parser.nextToken();
			object.put(name, readValue(parser, context));
		}
		// The loop stops at any non-field token, and only END_OBJECT is a proper end.
		if(token != JsonToken.END_OBJECT)
		{
			return (JSONObject) context.handleUnexpectedToken(JSONObject.class, parser);
		}
		return object;
	}

	private Object readValue(JsonParser parser, DeserializationContext context) throws IOException
	{
		switch(parser.currentToken())
		{
		case START_OBJECT:
			return deserialize(parser, context);
		case START_ARRAY:
			JSONArray array = new JSONArray();
			// Each nested value consumes up to its own closing token, so the next nextToken lands
			// on the following element or on END_ARRAY.
			while(parser.nextToken() != JsonToken.END_ARRAY)
			{
				array.put(readValue(parser, context));
			}
			return array;
		case VALUE_STRING:
			return parser.getText();
		case VALUE_NUMBER_INT:
		case VALUE_NUMBER_FLOAT:
			return parser.getNumberValue();
		case VALUE_TRUE:
			return Boolean.TRUE;
		case VALUE_FALSE:
			return Boolean.FALSE;
		case VALUE_NULL:
			// JSONObject.NULL stands for JSON null because put with Java null removes the key, and
			// a later duplicate would then pass the has check.
			return JSONObject.NULL;
		default:
			return context.handleUnexpectedToken(Object.class, parser);
		}
	}
}

/*
 * Implements JSONLibrary on top of a Jackson mapper carrying the org.json datatype module, so
 * org.json values are read and written by Jackson. The static block builds one mapper and derives
 * a reader and a writer for JSONObject and for JSONArray; every method forwards to one of those
 * four shared objects. initFailed tells JSONFactory whether setup completed; when it did not, the
 * readers and writers stay null and these methods cannot be used.
 */
package com.zoho.waf.util.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.fasterxml.jackson.module.blackbird.BlackbirdModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class JacksonLibrary implements JSONLibrary{
	private static final Logger LOGGER = Logger.getLogger(JacksonLibrary.class.getName());
	/**
	 * Starts true and turns false only at the end of a complete setup; it must stay above the
	 * static block, since static initializers run in text order and one placed after would reset
	 * the flag.
	 */
	public static boolean initFailed = true;

	/**
	 * Holds the built mapper, or null when setup failed; assigned after the try so the final field
	 * is set on every path.
	 */
	public static final ObjectMapper MAPPER;
	
	/**
	 * Readers and writers are immutable once built, so one of each serves all calls.
	 */
	private static ObjectReader jsonObjReader;
	
	public static ObjectWriter jsonObjWriter;
	
	private static ObjectReader jsonArrReader;
	
	public static ObjectWriter jsonArrWriter;
	
	/**
	 * Created before the static block runs; the implicit constructor does no work, so it does not
	 * need the mapper yet.
	 */
	public static final JacksonLibrary INSTANCE = new JacksonLibrary();
	
	static {
		ObjectMapper mapper = null;
		try {
	    	// JsonOrgModule lets Jackson bind org.json types, with JSONObject parsing handed to
	    	// WAFJSONObjectDeserializer; BlackbirdModule speeds up Jackson's bean property access.
	    	JsonMapper.Builder builder = JsonMapper.builder().addModules(new Module[] {new JsonOrgModule().addDeserializer(JSONObject.class, new WAFJSONObjectDeserializer()),new BlackbirdModule()});
	    	// Map entries with null values are left out when serializing.
	    	builder.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
			// Unknown JSON properties do not fail binding to Java classes through this mapper.
			builder.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			
			mapper = builder.build();
			jsonObjReader = mapper.readerFor(JSONObject.class);
			jsonObjWriter = mapper.writerFor(JSONObject.class);
			jsonArrReader = mapper.readerFor(JSONArray.class);
			jsonArrWriter = mapper.writerFor(JSONArray.class);
			
			// Reached only when every step above succeeded, so a partial setup leaves the flag
			// true.
			initFailed = false;
		} catch (Throwable t) {
			// Catching Throwable keeps class initialization from failing, such as when a module
			// class cannot be loaded, so JSONFactory can still fall back.
			LOGGER.log(Level.WARNING, "Error initializing Jackson Library due to ", t);
		}
		MAPPER = mapper;
	}

	/**
	 * Each overload passes the target type with its source kind to the matching
	 * ObjectReader.readValue overload.
	 */
	private static <T> T deserialize(Class<T> valueType, ObjectReader reader, String source) throws IOException {
		return reader.readValue(source, valueType);
	}

	private static <T> T deserialize(Class<T> valueType, ObjectReader reader, byte[] source) throws IOException {
		return reader.readValue(source, valueType);
	}

	private static <T> T deserialize(Class<T> valueType, ObjectReader reader, byte[] source, int offset, int length) throws IOException {
		return reader.readValue(source, offset, length, valueType);
	}

	private static <T> T deserialize(Class<T> valueType, ObjectReader reader, InputStream source) throws IOException {
		return reader.readValue(source, valueType);
	}

	private static <T> T deserialize(Class<T> valueType, ObjectReader reader, File source) throws IOException {
		return reader.readValue(source, valueType);
	}
	
	@Override
	public JSONObject desJSONObject(String jsonObjStr) throws IOException {
		return deserialize(JSONObject.class, jsonObjReader, jsonObjStr);
	}
	
	@Override
	public JSONObject desJSONObject(byte[] jsonObjBA) throws IOException {
		return deserialize(JSONObject.class, jsonObjReader, jsonObjBA);
	}
	
	@Override
	public JSONObject desJSONObject(byte[] jsonObjBA, int offset, int length) throws IOException {
		return deserialize(JSONObject.class, jsonObjReader, jsonObjBA, offset, length);
	}
	
	@Override
	public JSONObject desJSONObject(InputStream src) throws IOException {
		return deserialize(JSONObject.class, jsonObjReader, src);
	}
	
	@Override
	public JSONObject desJSONObject(File src) throws IOException {
		return deserialize(JSONObject.class, jsonObjReader, src);
	}
	
	@Override
	public JSONArray desJSONArray(String jsonArrStr) throws IOException {
		return deserialize(JSONArray.class, jsonArrReader, jsonArrStr);
	}
	
	@Override
	public JSONArray desJSONArray(byte[] jsonArrBA) throws IOException {
		return deserialize(JSONArray.class, jsonArrReader, jsonArrBA);
	}
	
	@Override
	public JSONArray desJSONArray(byte[] jsonArrBA, int offset, int length) throws IOException {
		return deserialize(JSONArray.class, jsonArrReader, jsonArrBA, offset, length);
	}
	
	@Override
	public JSONArray desJSONArray(InputStream src) throws IOException {
		return deserialize(JSONArray.class, jsonArrReader, src);
	}
	
	@Override
	public JSONArray desJSONArray(File src) throws IOException {
		return deserialize(JSONArray.class, jsonArrReader, src);
	}
	
	/**
	 * Writing uses the mapper's settings, so output is compact with no added indentation.
	 */
	@Override
	public String serToString(JSONObject jsonObj) throws IOException {
		return jsonObjWriter.writeValueAsString(jsonObj);
	}
	
	@Override
	public byte[] serToByteArray(JSONObject jsonObj) throws IOException {
		return jsonObjWriter.writeValueAsBytes(jsonObj);
	}
	
	@Override
	public void serToWriter(Writer writer, JSONObject jsonObj) throws IOException {
		jsonObjWriter.writeValue(writer, jsonObj);
	}
	
	@Override
	public String serToString(JSONArray jsonArr) throws IOException {
		return jsonArrWriter.writeValueAsString(jsonArr);
	}
	
	@Override
	public byte[] serToByteArray(JSONArray jsonArr) throws IOException {
		return jsonArrWriter.writeValueAsBytes(jsonArr);
	}
	
	@Override
	public void serToWriter(Writer writer, JSONArray jsonArr) throws IOException {
		jsonArrWriter.writeValue(writer, jsonArr);
	}

}

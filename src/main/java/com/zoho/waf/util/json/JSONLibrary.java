/*
 * Contract for turning JSON text into org.json JSONObject and JSONArray values and back, from and
 * to strings, bytes, streams, files and writers; JacksonLibrary and JsonOrgLibrary implement it,
 * and JSONFactory.library() picks one.
 */
package com.zoho.waf.util.json;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JSONLibrary {
	JSONObject desJSONObject(String jsonObjStr) throws IOException;

	JSONObject desJSONObject(byte[] jsonObjStr) throws IOException;

	/**
	 * Parses only the bytes from offset to offset + length - 1; for example, offset 4 and length
	 * 10 reads indices 4 through 13.
	 */
	JSONObject desJSONObject(byte[] jsonObjStr, int offset, int length) throws IOException;

	JSONObject desJSONObject(InputStream src) throws IOException;

	JSONObject desJSONObject(File src) throws IOException;

	JSONArray desJSONArray(String jsonArrStr) throws IOException;

	JSONArray desJSONArray(byte[] jsonArrBA) throws IOException;

	JSONArray desJSONArray(byte[] jsonArrBA, int offset, int length) throws IOException;

	JSONArray desJSONArray(InputStream src) throws IOException;

	JSONArray desJSONArray(File src) throws IOException;

	String serToString(JSONObject jsonObj) throws IOException;

	byte[] serToByteArray(JSONObject jsonObj) throws IOException;

	void serToWriter(Writer writer, JSONObject jsonObj) throws IOException;

	String serToString(JSONArray jsonArr) throws IOException;

	byte[] serToByteArray(JSONArray jsonArr) throws IOException;

	void serToWriter(Writer writer, JSONArray jsonArr) throws IOException;

}

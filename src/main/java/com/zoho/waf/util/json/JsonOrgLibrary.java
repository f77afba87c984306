/*
 * Implements JSONLibrary with org.json alone, the library JSONFactory falls back to when Jackson
 * cannot be set up. Byte input is decoded as UTF-8 into a String and parsed by the string methods;
 * streams go through a JSONTokener, and files are opened, parsed as streams and closed. Output
 * comes from toString and becomes UTF-8 bytes or is written to a Writer.
 */
package com.zoho.waf.util.json;

import com.zoho.waf.util.WAFCommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonOrgLibrary implements JSONLibrary {

	public static final JsonOrgLibrary INSTANCE = new JsonOrgLibrary();

	@Override
	public JSONObject desJSONObject(String jsonObjStr) throws IOException {
		// Malformed text makes org.json throw its unchecked JSONException, not the declared
		// IOException.
		return new JSONObject(jsonObjStr);
	}

	@Override
	public JSONObject desJSONObject(byte[] jsonObjBA) throws IOException {
		return desJSONObject(new String(jsonObjBA, StandardCharsets.UTF_8));
	}

	@Override
	public JSONObject desJSONObject(byte[] jsonObjBA, int offset, int length) throws IOException {
		// The String constructor decodes just the requested slice.
		return desJSONObject(new String(jsonObjBA, offset, length, StandardCharsets.UTF_8));
	}

	@Override
	public JSONObject desJSONObject(InputStream src) throws IOException {
		return new JSONObject(new JSONTokener(src));
	}

	@Override
	public JSONObject desJSONObject(File src) throws IOException {
		// Opened before the try, so a missing file throws here with nothing to close; once open,
		// the stream is closed through WAFCommonUtil.safeClose even when parsing throws.
		FileInputStream fis = new FileInputStream(src);
		try {
			return desJSONObject(fis);
		} finally {
			WAFCommonUtil.safeClose(fis);
		}
	}

	@Override
	public JSONArray desJSONArray(String jsonArrStr) throws IOException {
		return new JSONArray(jsonArrStr);
	}

	@Override
	public JSONArray desJSONArray(byte[] jsonArrBA) throws IOException {
		return desJSONArray(new String(jsonArrBA, StandardCharsets.UTF_8));
	}

	@Override
	public JSONArray desJSONArray(byte[] jsonArrBA, int offset, int length) throws IOException {
		return desJSONArray(new String(jsonArrBA, offset, length, StandardCharsets.UTF_8));
	}

	@Override
	public JSONArray desJSONArray(InputStream src) throws IOException {
		return new JSONArray(new JSONTokener(src));
	}

	@Override
	public JSONArray desJSONArray(File src) throws IOException {
		FileInputStream fis = new FileInputStream(src);
		try {
			return desJSONArray(fis);
		} finally {
			WAFCommonUtil.safeClose(fis);
		}
	}

	@Override
	public String serToString(JSONObject jsonObj) throws IOException {
		// An indent factor of 0 yields output with no added line breaks or indentation.
		return jsonObj.toString(0);
	}

	@Override
	public byte[] serToByteArray(JSONObject jsonObj) throws IOException {
		return serToString(jsonObj).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void serToWriter(Writer writer, JSONObject jsonObj) throws IOException {
		// The whole text is built in memory first; the writer is neither flushed nor closed here.
		writer.write(serToString(jsonObj));
	}

	@Override
	public String serToString(JSONArray jsonArr) throws IOException {
		return jsonArr.toString(0);
	}

	@Override
	public byte[] serToByteArray(JSONArray jsonArr) throws IOException {
		return serToString(jsonArr).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void serToWriter(Writer writer, JSONArray jsonArr) throws IOException {
		writer.write(serToString(jsonArr));
	}

}

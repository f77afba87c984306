package com.zoho.waf.core.type.util;

import com.zoho.waf.core.type.FormData;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Rebuilds typed values from their serialised DataFormat.
 */
public final class TypeInstanceUtil {

	private static final String TYPE = "TYPE";

	private TypeInstanceUtil() {
	}

	/**
	 * The value that the data stands for: the form data parts of a multipart body (TYPE form_data, one FORM_DATA
	 * child per part) as a collection, anything else as the data's original object.
	 */
	public static Object getInstance(DataFormat data) {
		if (TypeDefinition.TYPE.FORM_DATA.getName().equalsIgnoreCase(data.getString(TYPE))) {
			Collection<FormDataDefinition> parts = new ArrayList<>();
			Collection<DataFormat> partsData = data.getAllChildAsFormat(TypeDefinition.TYPE.FORM_DATA.name());
			if (partsData != null) {
				for (DataFormat partData : partsData) {
					try {
						parts.add(new FormData(partData));
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
			}
			return parts;
		}
		return data.getOriginal();
	}

	/** The keys of the data with their values; a value that is an array gives all its items. Empty for no data. */
	public static Map<String, String[]> newMap(DataFormat data) {
		Map<String, String[]> map = new HashMap<>();
		if (data != null) {
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = data.get(key);
				if (value instanceof JSONArray) {
					List<String> values = new ArrayList<>();
					((JSONArray) value).forEach(item -> values.add(String.valueOf(item)));
					map.put(key, values.toArray(new String[0]));
				} else if (value != null) {
					map.put(key, new String[] { String.valueOf(value) });
				}
			}
		}
		return map;
	}
}

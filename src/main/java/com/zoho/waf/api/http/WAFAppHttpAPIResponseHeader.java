package com.zoho.waf.api.http;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A response header configured for an API. Its tag says what it is for: CORS headers answer cross-origin requests,
 * SECURE headers are set on every response of the API.
 */
public class WAFAppHttpAPIResponseHeader implements DataFormattable {

	private static final String NAME = "NAME";
	private static final String VALUE = "VALUE";
	private static final String TAG = "TAG";

	private final String name;
	private final String value;
	private final String tag;

	public WAFAppHttpAPIResponseHeader(DataFormat data) {
		this.name = data.getString(NAME);
		this.value = data.getString(VALUE);
		this.tag = data.getString(TAG);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		data.put(VALUE, value);
		if (tag != null) {
			data.put(TAG, tag);
		}
		return data;
	}
}

package com.zoho.waf.core.attack;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

/**
 * One attack found in a request: its type and the payload that carries it.
 */
public abstract class AbstractAttack implements DataFormattable {

	private static final String TYPE = "TYPE";
	private static final String PAYLOAD = "PAYLOAD";

	private final Attack type;
	private final String payload;

	protected AbstractAttack(Attack type, String payload) {
		this.type = type;
		this.payload = payload;
	}

	protected AbstractAttack(DataFormat data) {
		this(Attack.valueOf(data.getString(TYPE)), data.getString(PAYLOAD));
	}

	public Attack getType() {
		return type;
	}

	public String getPayload() {
		return payload;
	}

	/** Where in the request the payload was found */
	public abstract String getPayloadCarrier();

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(TYPE, type.name());
		if (payload != null) {
			data.put(PAYLOAD, payload);
		}
		return data;
	}
}

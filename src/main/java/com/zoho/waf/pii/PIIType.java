package com.zoho.waf.pii;

import com.zoho.waf.pii.PIIException.PIIErrorCode;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A kind of personal data (an email address, a phone number, ...), named in a portal's PIICATEGORY and recognised by
 * its regex.
 */
public class PIIType implements DataFormattable {

	private static final String NAME = "NAME";
	private static final String REGEX = "REGEX";

	private final String name;
	private final Pattern pattern;

	public PIIType(DataFormat data) throws PIIException {
		this.name = data.getString(NAME);
		String regex = data.getString(REGEX);
		if (name == null || regex == null) {
			throw new PIIException(PIIErrorCode.INVALID_PII_TYPE);
		}
		try {
			this.pattern = Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new PIIException(PIIErrorCode.INVALID_PII_TYPE);
		}
	}

	public String getName() {
		return name;
	}

	/** Whether the whole value is of this type */
	public boolean matches(String value) {
		return pattern.matcher(value).matches();
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		data.put(REGEX, pattern.pattern());
		return data;
	}
}

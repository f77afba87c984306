/*
 * Builds a category from a DataFormat node: it needs a NAME and turns each PIITYPE child into a
 * PIIType, keyed by that type's name. getData writes the same NAME and PIITYPE layout back, so a
 * category can be rebuilt from its own output.
 */
package com.zoho.waf.pii;

import com.zoho.waf.pii.PIIException.PIIErrorCode;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A group of PII types (a portal's PIICATEGORY), its types by name.
 */
public class PIICategory implements DataFormattable {

	private static final String NAME = "NAME";
	private static final String PIITYPE = "PIITYPE";

	private final String name;
	/**
	 * Keeps the types in the order they were read. Two types with the same name keep the first
	 * one's position but the later one's value.
	 */
	private final Map<String, PIIType> piiTypes = new LinkedHashMap<>();

	public PIICategory(DataFormat data) throws PIIException {
		this.name = data.getString(NAME);
		if (name == null) {
			throw new PIIException(PIIErrorCode.INVALID_PII_CATEGORY);
		}
		// A category with no PIITYPE children is accepted and simply holds no types.
		Collection<DataFormat> types = data.getAllChildAsFormat(PIITYPE);
		if (types != null) {
			for (DataFormat typeData : types) {
				// An invalid type throws PIIException out of this constructor, so the whole
				// category fails.
				PIIType type = new PIIType(typeData);
				piiTypes.put(type.getName(), type);
			}
		}
	}

	/**
	 * Returns the live map, not a copy; changes made through it change this category.
	 */
	public Map<String, PIIType> getPIITypes() {
		return piiTypes;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		Collection<DataFormat> types = new ArrayList<>();
		for (PIIType type : piiTypes.values()) {
			types.add(type.getData(formatter));
		}
		data.putChildViaFormat(PIITYPE, types);
		return data;
	}
}

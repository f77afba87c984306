package com.zoho.waf.pii;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Tags values with the PII types (of the portal's PII categories) whose regex they match.
 */
public class PIIDetector {

	private final Collection<PIICategory> piiCategories;

	public PIIDetector(Collection<PIICategory> piiCategories) {
		this.piiCategories = piiCategories;
	}

	/** The PII types that one of the values is; null when none is */
	public Set<PIIType> detectPIITypes(String[] values) throws PIIException {
		Set<PIIType> detectedTypes = null;
		if (values != null && piiCategories != null) {
			for (PIICategory category : piiCategories) {
				for (PIIType type : category.getPIITypes().values()) {
					for (String value : values) {
						if (value != null && type.matches(value)) {
							if (detectedTypes == null) {
								detectedTypes = new LinkedHashSet<>();
							}
							detectedTypes.add(type);
							break;
						}
					}
				}
			}
		}
		return detectedTypes;
	}
}

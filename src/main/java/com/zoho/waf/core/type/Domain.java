/*
 * Holds a domain name with optional TLD, SLD and LLD strings supplied by the caller, and answers
 * internal, trusted and malicious checks; parsed components are kept in a map created on first
 * use.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.DomainDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.DomainUtil;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class Domain implements DomainDefinition {
	
	protected Map<Component, ParsedObject> parsedComponents;

	protected final String domain;

	private String tld;

	private String sld;
	
	private String lld;
	
	private Boolean isInternal;
	
	private Boolean isTrusted;
	
	public Domain(String domain) {
		this.domain = domain;
	}

	public Domain(String domain, String tld, String sld, String lld) {
		this.domain = domain;
		this.tld = tld;
		this.sld = sld;
		this.lld = lld;
	}
	@Override
	public Object getValue() {
		return domain;
	}

	@Override
	public String getTLD() {
		return tld;
	}

	@Override
	public String getSLD() {
		return sld;
	}
	
	@Override
	public String getLLD() {
		return lld;
	}

	@Override
	public boolean isInternal() {
		// The DomainUtil answer is cached after the first successful lookup; an
		// UnknownHostException returns false without caching, so the next call looks it up again.
		if(isInternal == null) {
			try {
				isInternal = DomainUtil.isInternal(domain);
			} catch (UnknownHostException e) {
				return false;
			}
		}
		return isInternal;
	}

	@Override
	public boolean isTrusted() {
		// A null flag counts as not trusted.
		return isTrusted != null && isTrusted;
	}

	@Override
	public boolean isMalicious() {
		return false;
	}

	@Override
	public String toString() {
		// Returns null rather than the text "null" when no domain was given.
		Object value = getValue();
		return value == null ? null : value.toString();
	}
	
	@Override
	public void setParsedComponentValue(Component key, ParsedObject parsedComponent) {
		if (parsedComponents == null) {
			parsedComponents = new HashMap<>();
		}
		parsedComponents.put(key, parsedComponent);
	}

	public String getDomain() {
		return domain;
	}
}

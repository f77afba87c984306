/*
 * Describes one named part of an HTTP API, such as a parameter, header, cookie or uploaded file,
 * together with its value rule, occurrence limits, secret and mandatory flags and PII types. It
 * can be built in two ways. The first reads a stored DataFormat: it resolves a name pattern
 * through the agent rule engine manager, loads the value rule from a child format and looks up PII
 * type names on the app's portal. The second takes just a name, and subclasses then learn a value
 * rule from observed values through initValueRule. getData writes back the same keys the data
 * constructor reads, leaving out flags that are false and counts that are -1.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.pii.PIIType;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public abstract class WAFAppHttpAPIComponent implements DataFormattable {

	private static final Logger LOGGER = Logger.getLogger(WAFAppHttpAPIComponent.class.getName());

	private static final String HTTP_API_COMPONENT_AUTO_ID = "HTTP_API_COMPONENT_AUTO_ID";

	public static final String NAME_REGEX_REFERENCE = "NAME_REGEX_REFERENCE";
	public static final String NAME = "NAME";
	public static final String VALUE_RULE = "VALUE_RULE";
	public static final String IS_PATTERN = "IS_PATTERN";
	public static final String IS_SECRET = "IS_SECRET";
	public static final String IS_MANDATORY = "IS_MANDATORY";
	public static final String MAX_OCCURRENCE = "MAX_OCCURRENCE";
	public static final String MIN_OCCURRENCE = "MIN_OCCURRENCE";
	public static final String SPLIT_SEPARATOR = "SPLIT_SEPARATOR";
	public static final String PIITYPE = "PIITYPE";

	/**
	 * -1 marks a component with no stored id, and getData then writes no id key; only the data
	 * constructor assigns this field.
	 */
	private long apiComponentAutoId = -1;

	protected String name;

	protected String nameRegexReference;

	protected Pattern namePattern;

	protected boolean isPattern;

	private boolean isSecret;

	private boolean isMandatory;

	/**
	 * -1 marks an unset bound, which getData leaves out; the data constructor overwrites it with
	 * whatever WAFCommonUtil.toInt returns for the stored value.
	 */
	private int minOccurrence = -1;

	private int maxOccurrence = -1;

	private String splitSeparator;

	protected Rule valueRule;

	private Set<PIIType> piiTypes;

	/**
	 * IS_PATTERN is read before NAME_REGEX_REFERENCE because the reference is only required when
	 * the flag is set. A pattern flag without a reference aborts construction with
	 * INVALID_NAME_PATTERN.
	 */
	public WAFAppHttpAPIComponent(WAFApp app, DataFormat data) throws RuleException, APIException {
		apiComponentAutoId = WAFCommonUtil.toLong(data.getString(HTTP_API_COMPONENT_AUTO_ID));
		name = data.getString(NAME);
		isPattern = WAFCommonUtil.toBoolean(data.get(IS_PATTERN));

		if (isPattern) {
			nameRegexReference = data.getString(NAME_REGEX_REFERENCE);
			if (nameRegexReference == null) {
				throw new APIException(APIErrorCode.INVALID_NAME_PATTERN);
			}
			setNamePattern(nameRegexReference);
		}

		isSecret = WAFCommonUtil.toBoolean(data.get(IS_SECRET));

		isMandatory = WAFCommonUtil.toBoolean(data.get(IS_MANDATORY));
		minOccurrence = WAFCommonUtil.toInt(data.get(MIN_OCCURRENCE));
		maxOccurrence = WAFCommonUtil.toInt(data.get(MAX_OCCURRENCE));
		splitSeparator = data.getString(SPLIT_SEPARATOR);

		// initValueRule is overridable and runs here inside the constructor, so a subclass
		// override such as the uploaded-file one decides where the loaded rule is kept.
		DataFormat ruleDataFormat = data.getFirstChildAsFormat(VALUE_RULE);
		if (ruleDataFormat != null) {
			initValueRule(ruleDataFormat);
		}
		// PIITYPE is a comma-separated list of names; "a,b" makes two portal lookups. Any unknown
		// name aborts the whole construction with PII_TYPE_INITIALIZATION_FAILED, and repeated
		// names collapse into one entry of the set.
		String piiTypeNames = data.getString(PIITYPE);
		if (piiTypeNames != null) {
			piiTypes = new HashSet<PIIType>();
			for (String piiTypeName : StringUtil.splitToList(',', piiTypeNames)) {
				PIIType piiType = app.getWAFPortal().getPIIType(piiTypeName);
				if (piiType == null) {
					LOGGER.log(Level.SEVERE, "Invalid PIIType name");
					throw new APIException(APIErrorCode.PII_TYPE_INITIALIZATION_FAILED);
				}
				piiTypes.add(piiType);
			}
		}
	}

	protected void initValueRule(DataFormat ruleDataFormat) throws RuleException {
		valueRule = WAFAgentRuleEngineManager.getInstance().getRuleInstance(ruleDataFormat);
	}

	/**
	 * Used by the learning subclasses: only the name is set, so flags stay false, occurrence
	 * bounds stay -1 and the id stays -1.
	 */
	public WAFAppHttpAPIComponent(String componentName) {
		this.name = componentName;
	}

	public WAFAppHttpAPIComponent(String componentName, Set<PIIType> piiTypes) {
		this.name = componentName;
		this.piiTypes = piiTypes;
	}

	public Pattern getNamePattern() {
		return namePattern;
	}

	/**
	 * The reference is first treated as the name of a regex known to the rule engine manager; only
	 * when that lookup returns null is the reference text itself compiled with Pattern.compile,
	 * which throws on invalid syntax.
	 */
	private void setNamePattern(String name) throws RuleException {
		namePattern = WAFAgentRuleEngineManager.getInstance().getRegex(name);
		if (namePattern == null) {
			namePattern = Pattern.compile(name);
		}
	}

	public long getParamAutoId() {
		return apiComponentAutoId;
	}

	/**
	 * The first value creates a learned rule for this component's name, and every later value
	 * widens it through update. For example, values {"1", "22"} create the rule from "1" and then
	 * update it with "22". A null or empty array leaves valueRule null.
	 */
	protected void initValueRule(String[] values) throws RuleException {
		if (values != null) {
			for (String value : values) {
				if (valueRule == null) {
					RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
					valueRule = ruleEngineManager.getRuleWithLearning(null, name, value);
				}
				else {
					valueRule.update(value);
				}
			}
		}
	}

	public Rule getValueRule() {
		return valueRule;
	}

	public String getName() {
		return name;
	}

	public String getNameRegexReference() {
		return nameRegexReference;
	}

	public boolean isPattern() {
		return isPattern;
	}

	public boolean isSecret() {
		return isSecret;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public int getMaxOccurrence() {
		return maxOccurrence;
	}

	public int getMinOccurrence() {
		return minOccurrence;
	}

	public String getSplitSeparator() {
		return splitSeparator;
	}

	/**
	 * Each optional key is written only when it differs from its default, so an absent key means
	 * false, -1 or null when the data is read back.
	 */
	@Override
	public DataFormat getData(FormatFactory formatter) {

		DataFormat dataFormat = formatter.newInstance();

		if (getParamAutoId() != -1) {
			dataFormat.put(HTTP_API_COMPONENT_AUTO_ID, getParamAutoId());
		}

		dataFormat.put(NAME, getName());

		if (isPattern()) {
			dataFormat.put(IS_PATTERN, isPattern());
			dataFormat.put(NAME_REGEX_REFERENCE, getNameRegexReference());
		}

		if (isSecret()) {
			dataFormat.put(IS_SECRET, isSecret());
		}

		if (getValueRule() != null) {
			// The rule is nested as a child format, which matches the constructor's
			// getFirstChildAsFormat(VALUE_RULE). Because getValueRule is overridable, subclasses
			// decide which rule is written here.
			dataFormat.putChildViaFormat(VALUE_RULE, getValueRule().getData(formatter));
		}

		if (isMandatory) {
			dataFormat.put(IS_MANDATORY, isMandatory());
		}

		if (maxOccurrence != -1) {
			dataFormat.put(MAX_OCCURRENCE, getMaxOccurrence());
		}

		if (minOccurrence != -1) {
			dataFormat.put(MIN_OCCURRENCE, getMinOccurrence());
		}

		if (splitSeparator != null) {
			dataFormat.put(SPLIT_SEPARATOR, getSplitSeparator());
		}

		// Each PII type is written as its own child format through its getData.
		if (piiTypes != null) {
			Collection<DataFormat> piiTypesData = new ArrayList<DataFormat>();
			for (PIIType piiType : piiTypes) {
				piiTypesData.add(piiType.getData(formatter));
			}
			dataFormat.putChildViaFormat(PIITYPE, piiTypesData);
		}

		return dataFormat;
	}
}

package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.FileDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.def.UploadedFileDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A rule over an uploaded file: its size limit (MAX_LENGTH in bytes, -1: none; applied when the agent parses the
 * multipart body itself), and rules over its name, its detected and uploaded content types and its properties.
 */
public class UploadFileRule extends ValueRule {

	private static final String MAX_LENGTH = "MAX_LENGTH";

	// filled by initialize() during Rule's constructor: no initialiser
	private int maxLength;

	public UploadFileRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	/** A rule learned from an uploaded file */
	public UploadFileRule(RuleEngineManager ruleEngineManager, Rule parent, String name, UploadedFileDefinition fileItem) throws RuleException {
		super(ruleEngineManager, parent, name, null, null);
		this.maxLength = -1;
	}

	@Override
	protected void initialize(DataFormat data) throws RuleException {
		super.initialize(data);
		maxLength = WAFCommonUtil.toInt(data.get(MAX_LENGTH));
		initComponentRule(FileDefinition.FILE_COMPONENT.FILE_NAME, data);
		getBooleanPropertyRule(FileDefinition.FILE_PROPERTY.MALICIOUS, data);
	}

	/** A size limit alone is a rule */
	@Override
	public boolean isEmptyRule() {
		return maxLength == -1 && super.isEmptyRule();
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.UPLOADED_FILE;
	}

	public int getMaxLength() {
		return maxLength;
	}

	/** The content of a file is not learned: a learned file rule takes any file */
	@Override
	public void update(Object input) {
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if (maxLength != -1) {
			data.put(MAX_LENGTH, maxLength);
		}
		if (getPropertyRule(FileDefinition.FILE_PROPERTY.MALICIOUS) != null) {
			putBooleanProperty(FileDefinition.FILE_PROPERTY.MALICIOUS, (BooleanRule) getPropertyRule(FileDefinition.FILE_PROPERTY.MALICIOUS), data);
		}
		return data;
	}
}

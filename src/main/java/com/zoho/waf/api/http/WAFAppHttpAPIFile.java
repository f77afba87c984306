/*
 * An uploaded-file component of an HTTP API that keeps its rule in uploadFileRule instead of
 * valueRule. It overrides both the rule loading that the base constructor calls and getValueRule,
 * which getData serializes, so stored data and learned files both flow through the upload rule.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.UploadFileRule;
import com.zoho.waf.core.type.def.UploadedFileDefinition;
import com.zoho.waf.util.format.DataFormat;

import java.util.logging.Logger;

public class WAFAppHttpAPIFile extends WAFAppHttpAPIComponent {

	private static final Logger LOGGER = Logger.getLogger(WAFAppHttpAPIFile.class.getName());

	private UploadFileRule uploadFileRule;

	public WAFAppHttpAPIFile(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
	}

	/**
	 * Learning path: a non-null uploaded file yields an UploadFileRule built for this parameter
	 * name and initialised by create(); a null file leaves no rule.
	 */
	public WAFAppHttpAPIFile(String paramName, UploadedFileDefinition fileItem) throws RuleException {
		super(paramName);
		if (fileItem != null) {
			RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
			uploadFileRule = new UploadFileRule(ruleEngineManager, null, name, fileItem);
			uploadFileRule.create();
		}
	}

	/**
	 * Called from the base data constructor when a VALUE_RULE child exists; the rule instance is
	 * requested explicitly as the UPLOADED_FILE type and cast to UploadFileRule.
	 */
	@Override
	protected void initValueRule(DataFormat fileRuleDataFormat) throws RuleException {
		uploadFileRule = (UploadFileRule) WAFAgentRuleEngineManager.getInstance().getRuleInstance(null, TypeDefinition.TYPE.UPLOADED_FILE, fileRuleDataFormat);
	}

	@Override
	public UploadFileRule getValueRule() {
		return uploadFileRule;
	}

}

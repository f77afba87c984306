/*
 * Protection rule for the remote address of an API request. It holds an optional IP value rule
 * plus three flags: block Tor access, require an internal address and block malicious addresses.
 * The constructor reads these from the rule data and refuses to build a rule that would check
 * nothing. getData writes back only what is set, and RemoteIPProtectionValidator reads the
 * getters.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.IPRule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteIPProtectionRule extends HttpAPIProtectionRule {

	private static final Logger LOGGER = Logger
			.getLogger(RemoteIPProtectionRule.class.getName());

	private static final String REMOTE_IP = "REMOTE_IP";

	private static final String BLOCK_TOR_ACCESS = "BLOCK_TOR_ACCESS";

	private static final String BLOCK_MALICIOUS = "BLOCK_MALICIOUS";

	private ValueRule remoteIpRule;
	private boolean blockTorAccess;
	private boolean isInternal;
	private boolean isBlockMalicious;

	public RemoteIPProtectionRule(WAFApp app, DataFormat ro)
			throws RuleException, APIException {
		super(app, ro);

		// The REMOTE_IP child is optional. When present, the nested rule is built through the rule
		// engine with a null first argument and cast to ValueRule.
		DataFormat ipRuleData = ro.getFirstChildAsFormat(REMOTE_IP);
		if (ipRuleData != null) {
			this.remoteIpRule = (ValueRule) WAFAgentRuleEngineManager
					.getInstance().getRuleInstance(null, ipRuleData);
		}

        this.blockTorAccess = WAFCommonUtil.toBoolean(ro.get(BLOCK_TOR_ACCESS));

		// The internal-only flag reuses the INTERNAL property name from IPDefinition as its data
		// key.
		this.isInternal = WAFCommonUtil.toBoolean(ro.get(IPDefinition.IP_PROPERTY.INTERNAL.name()));
		
		this.isBlockMalicious = WAFCommonUtil.toBoolean(ro.get(BLOCK_MALICIOUS));

		// For example, with no REMOTE_IP child (or an empty rule) and all three flags false, the
		// failure is logged with the rule name and auto ID and RuleException is thrown.
		if ((remoteIpRule == null || remoteIpRule.isEmptyRule()) && !isBlockMalicious && !blockTorAccess && !isInternal) {
			LOGGER.log(
					Level.SEVERE,
					"Remote IP protectionRule \"{0}\" with rule auto ID \"{1}\" is empty",
					new Object[] { this.getName(),
							String.valueOf(getRuleAutoId()) });
			throw new RuleException(RuleErrorCode.RULE_INITIALIZATION_FAILED);
		}

	}

	/**
	 * Replaces the value rule without repeating the constructor's emptiness check.
	 */
	public void setRemoteIPRule(IPRule ipRule) {
		this.remoteIpRule = ipRule;
	}

	public ValueRule getRemoteIPRule() {
		return this.remoteIpRule;
	}

	public boolean isBlockTorAccess() {
		return this.blockTorAccess;
	}

	public boolean isInternal() {
		return this.isInternal;
	}
	
	public boolean isBlockMalicious() {
		return this.isBlockMalicious;
	}
	
	@Override
    public void update(DataFormat data) throws RuleException, APIException {
        // Only base-class state is refreshed here; the IP rule and the three flags keep their
        // constructor values.
        super.update(data);
       
    }
	
	@Override
    public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if(getRemoteIPRule() != null) {
			data.putChildViaFormat(REMOTE_IP, getRemoteIPRule().getData(formatter));	
		}
		// Each flag is written only when true, so false flags are left out of the output.
		if(this.blockTorAccess) {
			data.put(BLOCK_TOR_ACCESS, this.blockTorAccess);}
		if(this.isInternal) {
			data.put(IPDefinition.IP_PROPERTY.INTERNAL.name(), this.isInternal);}
		if(this.isBlockMalicious) {
			data.put(BLOCK_MALICIOUS, this.isBlockMalicious);}
        return data;
	}
}

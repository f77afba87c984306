/*
 * An HTTP API protection rule that ties an attack type to a detection rule and a protection
 * configuration, all read from one DataFormat. The parent constructor parses the shared rule data
 * first. The attack type is then derived from the protection type, and the detection rule is built
 * by the rule engine from the ATTACK_DETECTION_RULE child. Without that child, construction fails
 * with INVALID_RULE. getData writes the detection rule back under the same key and lets
 * AttackProtection add its own fields.
 */
package com.zoho.waf.api.protection.attack;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.AttackDetection;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPIAttackProtection extends HttpAPIProtectionRule implements DataFormattable {

	private static final Logger LOGGER = Logger.getLogger(HttpAPIAttackProtection.class.getName());

	// DataFormat Constants
	private static final String ATTACK_DETECTION_RULE = "ATTACK_DETECTION_RULE";

	/**
	 * Filled lazily from the protection type on the first call to getAttackType.
	 */
	private Attack attackType;

	private AttackDetection attackDetection;
	private AttackProtection attackProtection;

	public HttpAPIAttackProtection(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);

		// getAttackType below depends on super(app, data) having already set the protection type.
		DataFormat detectionRuleData = data.getFirstChildAsFormat(ATTACK_DETECTION_RULE);
		if (detectionRuleData != null) {
			Rule detectionRule = WAFAgentRuleEngineManager.getInstance().getRuleInstance(detectionRuleData);
			this.attackDetection = new AttackDetection(getAttackType(), detectionRule);
			// AttackProtection reads from the whole rule data, not from the detection child.
			this.attackProtection = AttackProtection.newInstance(getAttackType(), data);
		}
		else {
			LOGGER.log(Level.SEVERE, "Attack detection rule must be defined");
			throw new RuleException(RuleErrorCode.INVALID_RULE);
		}
	}

	public Attack getAttackType() {
		// The result is cached once mapped. A protection type with no case here leaves it null, so
		// the switch runs again on every call.
		if (attackType == null) {
			switch (getProtectionType()) {
				case PATH_TRAVERSAL_PROTECTION:
					attackType = Attack.PATH_TRAVERSAL;
					break;
				case SQL_INJECTION_PROTECTION:
					attackType = Attack.SQL_INJECTION;
					break;
				case SSRF_PROTECTION:
					attackType = Attack.SERVER_SIDE_REQUEST_FORGERY;
					break;
				case XSS_PROTECTION:
					attackType = Attack.CROSS_SITE_SCRIPTING;
					break;
				case OS_COMMAND_INJECTION_PROTECTION:
					attackType = Attack.OS_COMMAND_INJECTION;
					break;
				case CODE_INJECTION_PROTECTION:
					attackType = Attack.CODE_INJECTION;
					break;
				default:
					break;
			}
		}
		return attackType;
	}

	public AttackDetection getAttackDetection() {
		return attackDetection;
	}

	public AttackProtection getAttackProtection() {
		return attackProtection;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		// Starts from an empty format, so the output holds only the detection rule and whatever
		// AttackProtection writes.
		DataFormat data = formatter.newInstance();
		if (getAttackDetection() != null) {
			data.putChildViaFormat(ATTACK_DETECTION_RULE, getAttackDetection().getDetectionRule().getData(formatter));
		}
		if (getAttackProtection() != null) {
			// AttackProtection adds its fields into the given data in place rather than returning
			// a new format.
			getAttackProtection().getData(data);
		}
		return data;
	}
}

/*
 * Holds path-traversal settings read from a DataFormat: whether URI inspection is on, and the rule
 * that detects attacks in the URI. The constructor builds the rule through the rule engine
 * manager, and getData writes the settings back under the same keys.
 */
package com.zoho.waf.api.protection.attack.pathtraversal;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PathTraversalProtection extends HttpAPIAttackProtection {

    private static final Logger LOGGER = Logger.getLogger(PathTraversalProtection.class.getName());

    public static final String URI_INSPECT = "URI_INSPECT";
    public static final String URI_ATTACK_DETECTION_RULE = "URI_ATTACK_DETECTION_RULE";

    private boolean uriInspect = true;

    private Rule uriAttackDetectionRule;

    /**
     * Throws INVALID_RULE when inspection is enabled but the URI_ATTACK_DETECTION_RULE child is
     * absent. With inspection disabled, a missing rule is accepted and the rule stays null. A rule
     * that is present is built even when inspection is off.
     */
    public PathTraversalProtection(WAFApp app, DataFormat data) throws RuleException, APIException {
        super(app, data);
        uriInspect = WAFCommonUtil.toBoolean(true, data.get(URI_INSPECT));
        DataFormat attackDetectionRuleData = data.getFirstChildAsFormat(URI_ATTACK_DETECTION_RULE);
        if (attackDetectionRuleData == null && uriInspect) {
            LOGGER.log(Level.SEVERE, "URI Attack signature is missing");
            throw new RuleException(RuleErrorCode.INVALID_RULE);
        }
        if (attackDetectionRuleData != null) {
            uriAttackDetectionRule = WAFAgentRuleEngineManager.getInstance().getRuleInstance(attackDetectionRuleData);
        }
    }

    public boolean isUriInspectEnabled() {
        return uriInspect;
    }

    public Rule getURIAttackDetectionRule() {
        return uriAttackDetectionRule;
    }

    /**
     * URI_INSPECT is written only when false, so the enabled state stays implicit in the output.
     * The rule child is written only when a rule exists.
     */
    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = super.getData(formatter);
        if (!isUriInspectEnabled()) {
            data.put(URI_INSPECT, isUriInspectEnabled());
        }
        if (getURIAttackDetectionRule() != null) {
            data.putChildViaFormat(URI_ATTACK_DETECTION_RULE, getURIAttackDetectionRule().getData(formatter));
        }
        return data;
    }
}

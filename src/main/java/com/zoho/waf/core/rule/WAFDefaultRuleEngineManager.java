/*
 * Provides one shared RuleEngineManager whose regex, list, template and IP group lookups return
 * null for every key.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.type.IPGroup;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class WAFDefaultRuleEngineManager extends RuleEngineManager {

    private static final Logger LOGGER = Logger.getLogger(WAFDefaultRuleEngineManager.class.getName());

    private static final WAFDefaultRuleEngineManager WAF_DEFAULT_RULE_ENGINE_MANAGER;

    static {
        // Any Throwable from construction is logged and the instance stays null. Class loading
        // still succeeds, and the failure shows up only when getInstance is called.
        WAFDefaultRuleEngineManager serverRuleEngineManager = null;
        try {
            serverRuleEngineManager = new WAFDefaultRuleEngineManager();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Exception while loading the DefaultRuleEngineManager :{0}", e);
        }
        WAF_DEFAULT_RULE_ENGINE_MANAGER = serverRuleEngineManager;
    }

    @Override
    public Pattern getRegex(String regexName) {

        return null;
    }

    /**
     * Throws RULE_ENGINE_MANAGER_INITIALIZATION_FAILED on every call if the static initializer
     * could not build the instance.
     */
    public static WAFDefaultRuleEngineManager getInstance() throws RuleException {
        if (WAF_DEFAULT_RULE_ENGINE_MANAGER == null) {
            throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_INITIALIZATION_FAILED);
        }
        return WAF_DEFAULT_RULE_ENGINE_MANAGER;
    }

    @Override
    public List<String> getList(String key) {
        return null;
    }

    @Override
    public Template getTemplate(String templateName) {
        return null;
    }

    @Override
    public IPGroup getIPGroup(long groupID) {
        return null;
    }

}

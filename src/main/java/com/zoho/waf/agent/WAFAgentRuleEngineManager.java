/*
 * Supplies the agent's rule engine with rule managers, actions, regexes, attack-indicator lists,
 * templates and IP groups. Lookups are answered through a WAFAgentProxy, and rule types and action
 * types not handled here fall back to the base RuleEngineManager. The single instance is built by
 * init and kept in a static field. getInstance fails until init has succeeded, and init throws
 * once an instance exists.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.attack_indicators.AttackIndicatorList;
import com.zoho.waf.core.parser.DomainParser;
import com.zoho.waf.core.parser.IPParser;
import com.zoho.waf.agent.core.rule.action.EventAction;
import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.rule.DomainRule;
import com.zoho.waf.core.rule.IPRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleManager;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.AllowAction;
import com.zoho.waf.core.rule.action.BlockAction;
import com.zoho.waf.core.rule.action.CaptchaAction;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.type.IPGroup;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.DomainValidator;
import com.zoho.waf.core.validator.IPValidator;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class WAFAgentRuleEngineManager extends RuleEngineManager {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentRuleEngineManager.class.getName());

	private WAFAgentProxy wafAgentProxy;
	/**
	 * Filled once by the static block below. getRuleManager reads it to pick the agent's own
	 * manager for a type before deferring to the base class.
	 */
	private static final Map<TypeDefinition.TYPE, AGENT_MANAGER> AGENT_TYPE_MANAGER = new HashMap<>();

	static {
		for(AGENT_MANAGER manager : AGENT_MANAGER.values()) {
			AGENT_TYPE_MANAGER.put(manager.getType(), manager);
		}
	}

	/**
	 * Each constant pairs a rule type with the rule, validator and parser classes that the
	 * RuleManager getters return.
	 */
	private enum AGENT_MANAGER implements RuleManager {

		IP(TypeDefinition.TYPE.IP, IPRule.class, IPValidator.class, IPParser.class),
		DOMAIN(TypeDefinition.TYPE.DOMAIN, DomainRule.class, DomainValidator.class, DomainParser.class),

		;

		private TypeDefinition.TYPE type;
		private Class<? extends Rule> rule;
		private Class<? extends Validator> validator;
		private Class<? extends Parser> parser;

		AGENT_MANAGER(TypeDefinition.TYPE type, Class<? extends Rule> rule, Class<? extends Validator> validator, Class<? extends Parser> parser) {
			this.type = type;
			this.rule = rule;
			this.validator = validator;
			this.parser = parser;
		}

		AGENT_MANAGER(TypeDefinition.TYPE type, Class<? extends Rule> rule, Class<? extends Validator> validator) {
			this.type = type;
			this.rule = rule;
			this.validator = validator;
		}

		@Override
		public TypeDefinition.TYPE getType() {
			return type;
		}

		@Override
		public Class<? extends Rule> getRule() {
			return rule;
		}

		@Override
		public Class<? extends Validator> getValidator() {
			return validator;
		}

		@Override
		public Class<? extends Parser> getParser() {
			return parser;
		}
	}

	private WAFAgentRuleEngineManager(WAFAgentProxy wafAgentProxy) {
		this.wafAgentProxy = wafAgentProxy;
	}

	/**
	 * A constructor failure is logged, not rethrown, and leaves the field null. A later
	 * getInstance then reports an initialization failure, and init may be called again.
	 */
	public static void init(WAFAgentProxy wafAgentProxy) throws RuleException {
		if(wafAgentRuleEngineManager == null) {
			WAFAgentRuleEngineManager agentRuleEngineManager = null;
			try {
				agentRuleEngineManager = new WAFAgentRuleEngineManager(wafAgentProxy);
			}
			catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Exception while loading the WAFAgentRuleEngineManager :{0}", e);
			}
			wafAgentRuleEngineManager = agentRuleEngineManager;
		}
		else {
			LOGGER.log(Level.SEVERE, "Agent Rule Engine Manager can be initialized only once");
			throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_ALREADY_INITIALIZED);
		}
	}

	@Override
	protected RuleManager getRuleManager(TypeDefinition.TYPE type) {
		AGENT_MANAGER ruleManager = AGENT_TYPE_MANAGER.get(type);
		// A type missing from the map gets null from get and is passed to the base implementation.
		return ruleManager != null ? ruleManager : super.getRuleManager(type);
	}

	@Override
	public Action getActionInstance(DataFormat actionRO) throws RuleException {
		String actionType = actionRO.getString("TYPE");
		// A missing TYPE skips the switch and hands the whole object to the base class.
		if (actionType != null) {
			// The text is upper-cased first, so "block" becomes BLOCK and yields a BlockAction.
			// valueOf throws IllegalArgumentException for a name that is not an ACTION_TYPE
			// constant.
			Action.ACTION_TYPE type = Action.ACTION_TYPE.valueOf(StringUtil.toUpperCase(actionType));
			switch (type) {
				case BLOCK:
					return new BlockAction(actionRO);
				case ALLOW:
					return new AllowAction(actionRO);
				case CAPTCHA:
					return new CaptchaAction(actionRO);
				case EVENT:
					return new EventAction(wafAgentProxy, actionRO);
			}
		}
		// Reached for a missing TYPE, or for a constant that has no case above.
		return super.getActionInstance(actionRO);
	}

	@Override
	public Pattern getRegex(String regexId) {
		// App patterns are checked before portal patterns, so an app regex shadows a portal regex
		// with the same id. Null is returned when neither has it.
		Pattern pattern = wafAgentProxy.getWAFAppRegex(regexId);
		if(pattern == null) {
			pattern = wafAgentProxy.getWAFPortalRegex(regexId);
		}
		return pattern;
	}

	@Override
	public List<String> getList(String listId) {
		// Null comes back when indicator lists are disabled or the id is unknown.
		if(wafAgentProxy.isAttackIndicatorListsEnabled()) {
			AttackIndicatorList attackIndicatorList = (AttackIndicatorList) wafAgentProxy.getAttackIndicatorLists().get(listId);
			if(attackIndicatorList != null) {
				return attackIndicatorList.getAttackIndicators();
			}
		}
		return null;
	}

	/**
	 * Assigned only by init.
	 */
	private static WAFAgentRuleEngineManager wafAgentRuleEngineManager;

	public static WAFAgentRuleEngineManager getInstance() throws RuleException {
		if(wafAgentRuleEngineManager == null) {
			throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_INITIALIZATION_FAILED);
		}
		return wafAgentRuleEngineManager;
	}

	@Override
	public Template getTemplate(String name) {
		return wafAgentProxy.getWAFApp().getTemplate(name);
	}

	@Override
	public IPGroup getIPGroup(long id) {
		WAFIPGroup wafIPGroup = wafAgentProxy.getIPGroup(id);
		// Each call serializes the proxy's group to JSON data and builds a new IPGroup from it. An
		// unknown id yields null.
		return wafIPGroup != null ? new IPGroup(wafIPGroup.getData(FormatFactory.JSON)) : null;
	}
}

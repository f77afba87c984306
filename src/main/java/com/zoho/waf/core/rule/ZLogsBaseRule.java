/*
 * Rule for values of type ZLOGS_BASE that, on top of ValueRule, keeps two component sub-rules: log
 * type and custom. They are built from the defined condition in initComponentRules, replaced
 * through setComponentRule, read through getComponentRule and written by getData as named children
 * of the parent's data. setComponentRule updates both the local field and the parent's registry
 * through addComponentRule.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.def.ZLogsBaseDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class ZLogsBaseRule extends ValueRule {

	/**
	 * Null means no sub-rule, so getData adds no child for it and getComponentRule returns null.
	 */
	private Rule _logType, _custom;
		
	public ZLogsBaseRule(RuleEngineManager ruleEngineManager, Rule rule, DataFormat definedCondition) throws RuleException {
		super(ruleEngineManager, rule, definedCondition);
	}

	@Override
	protected void initComponentRules(DataFormat definedCondition) throws RuleException {
		super.initComponentRules(definedCondition);
		_logType = initComponentRule(ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT.LOG_TYPE, definedCondition);
		_custom = initComponentRule(ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT.CUSTOM, definedCondition);
	}

	public void setComponentRule(Component component, Rule rule) {
		// Components of another type are ignored, including the registration with the parent.
		if (component instanceof ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT) {
			ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT coordCompoennt = (ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT) component;
			switch (coordCompoennt) {
				case LOG_TYPE:
					_logType = rule;
					break;
				case CUSTOM:
					_custom = rule;
					break;
				default:
					break;
			}
			addComponentRule(coordCompoennt, rule);
		}
	}

	public Rule getComponentRule (Component component) {
		if (component instanceof ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT) {
			ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT coordCompoennt = (ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT) component;
			switch (coordCompoennt) {
			case LOG_TYPE:
				return _logType;
			case CUSTOM:
				return _custom;
			}
		}
		// Also reached by enum constants other than the two handled above.
		return null;
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.ZLOGS_BASE;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat representationObject = super.getData(formatter);
		// Children follow the enum's declaration order. With only a log type set, for example, the
		// output gains a single child named after LOG_TYPE.
		for (ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT component : ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT.values()) {
			switch (component) {
			case LOG_TYPE:
				if (_logType != null) {
					representationObject.putChildViaFormat(ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT.LOG_TYPE.getName(), _logType.getData(formatter));
				}
				break;
			case CUSTOM:
				if (_custom != null) {
					representationObject.putChildViaFormat(ZLogsBaseDefinition.ZLOGS_BASE_COMPONENT.CUSTOM.getName(), _custom.getData(formatter));
				}
				break;
			default:
				break;
			}
		}
		return representationObject;
	}
}

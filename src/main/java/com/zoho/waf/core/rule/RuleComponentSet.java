/*
 * RuleComponentSet is a RuleSet that also indexes each added ValueRule by Component in
 * componentCache. A value rule is filed under its custom-components rule with a null component
 * key, and under one component rule: the first present in customComponentOrder, or else the first
 * entry of its component map. Simple and pattern sub-rules are keyed by their string or regex
 * source in a map of rule sets; other sub-rules go into the plain set. Builder fills one instance
 * through addRule and geComponentRule reads the index back.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.MapAndSet;
import com.zoho.waf.util.MapUtil;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.format.DataFormat;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class RuleComponentSet extends RuleSet {

    /**
     * Created on the first addRule; the null key holds rules filed by their custom-components
     * rule.
     */
    private Map<Component, MapAndSet<String, Set<Rule>, Rule>> componentCache;
    /**
     * Priority order of components; when set, only the first component a rule has in this order is
     * indexed.
     */
    private LinkedHashSet<Component> customComponentOrder;

    public RuleComponentSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat ro) throws RuleException {
        super(ruleEngineManager, parent, ro);
    }

    public RuleComponentSet(RuleEngineManager ruleEngineManager, Collection<DataFormat> ruleDatas) throws RuleException {
        super(ruleEngineManager, ruleDatas);
    }

    private RuleComponentSet(RuleEngineManager ruleEngineManager) throws RuleException {
        super(ruleEngineManager);
    }

    private RuleComponentSet(RuleEngineManager ruleEngineManager, LinkedHashSet<Component> customComponentOrder) throws RuleException {
        super(ruleEngineManager);
        this.customComponentOrder = customComponentOrder;
    }

    @Override
    public void addRule(Rule rule) {
        if (componentCache == null) {
            componentCache = new HashMap<>();
        }
        // Rules that are not ValueRule are neither passed to the parent set nor indexed.
        if (rule instanceof ValueRule) {
            super.addRule(rule);
            ValueRule valueRule = (ValueRule) rule;
            if (valueRule.getCustomComponentsRule() != null) {
                addRuleByComponent(valueRule, valueRule.getCustomComponentsRule(), null);
            }
            Map<Rule, Component> componentRules = valueRule.getComponentRules();
            if (componentRules != null ) {
                if (customComponentOrder != null) {
                    for (Component component : customComponentOrder) {
                        Rule componentRule = MapUtil.getKeyByValue(componentRules, component);
                        if (componentRule != null) {
                            addRuleByComponent(valueRule, componentRule, component);
                            // Returning here indexes a single component; component rules missing
                            // from the order are never indexed.
                            return;
                        }
                    }
                } else {
                    // Without an order, only the first entry in the map's iteration order is
                    // indexed, then the loop breaks.
                    for (Iterator<Map.Entry<Rule, Component>> iterator = componentRules.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry<Rule, Component> componentRuleEntry = iterator.next();
                        Component component = componentRuleEntry.getValue();
                        Rule componentRule = componentRuleEntry.getKey();
                        addRuleByComponent(valueRule, componentRule, component);
                        break;
                    }
                }

            }
        }
    }

    private void addRuleByComponent(Rule rule, Rule subcomponentRule, Component component) {
        // HashMap allows the null key used for custom-components rules.
        if (!componentCache.containsKey(component)) {
            componentCache.put(component, new MapAndSet<>(new StringOrPatternKeyMap<>(), new HashSet<>()));
        }

        MapAndSet<String, Set<Rule>, Rule> flattenedValueMapAndSet = componentCache.get(component);
        if (subcomponentRule instanceof ValueRule) {
            ValueRule valueRule = (ValueRule) subcomponentRule;
            if (valueRule.isSimpleRule() || valueRule.isPatternRule()) {
                StringOrPatternKeyMap<String, Set<Rule>> flattenedValMap = (StringOrPatternKeyMap<String, Set<Rule>>) flattenedValueMapAndSet.getMap();
                // Pattern rules are keyed by their regex source and stored with the pattern flag
                // set; simple rules use their string value as is.
                String value = valueRule.isPatternRule() ? ((Pattern) valueRule.getReference()).pattern() : (String) valueRule.getReference();
                Set<Rule> ruleList = flattenedValMap.get(value);
                if (ruleList == null) {
                    ruleList = new HashSet<>();
                    flattenedValMap.put(value, ruleList, valueRule.isPatternRule());
                }

                // The owning value rule, not the sub-rule, is stored, and the set drops
                // duplicates.
                ruleList.add(rule);
            } else {
                flattenedValueMapAndSet.addEntry(rule);
            }
        } else {
            // Sub-rules that are not value rules go into the set part.
            componentCache.get(component).addEntry(rule);
        }
    }

    /**
     * Returns null when nothing has been indexed yet or when no rule has that component.
     */
    public MapAndSet geComponentRule(Component component) {
        if (componentCache != null && componentCache.containsKey(component)) {
            return componentCache.get(component);
        } else {
            return null;
        }
    }

    @Override
    public TypeDefinition.TYPE getRuleSetType() {
        return TypeDefinition.TYPE.RULE_COMPONENT_SET;
    }

    public static final class Builder {

        /**
         * Every append changes this one instance and build returns it, so appends after build
         * still change the built set.
         */
        private final RuleComponentSet ruleSet;

        public Builder(RuleEngineManager ruleEngineManager) throws RuleException {
            this.ruleSet = new RuleComponentSet(ruleEngineManager);
        }

        public Builder(RuleEngineManager ruleEngineManager, LinkedHashSet<Component> customComponentOrder) throws RuleException {
            this.ruleSet = new RuleComponentSet(ruleEngineManager, customComponentOrder);
        }

        public Builder(RuleEngineManager ruleEngineManager, LogicalOperator logicalOperator) throws RuleException {
            this(ruleEngineManager);
            // Sets the protected field directly, replacing any operator the parent set would use.
            this.ruleSet.logicalOperator = logicalOperator;
        }

        public Builder append(Collection<Rule> rules) {
            rules.forEach(this::append);
            return this;
        }

        public Builder append(Rule rule) {
            ruleSet.addRule(rule);
            return this;
        }

        public RuleComponentSet build() {
            return ruleSet;
        }
    }
}

/*
 * Rule holds one rule's settings (id, name, tag, enabled flag, mode, expression, actions, attacks
 * and expiry) read from a DataFormat record and written back to one by getData. A constructor
 * given a record runs initialize and then initExpression, so the expression is turned into an
 * operator or a parsed LogicalExpression only after the fields are loaded. Child rules are kept by
 * tag in tagToRuleMap, which the expression parser uses to resolve tags. Actions are split into
 * true and false lists by their match criteria, and mode and learning checks can defer to the
 * parent rule.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.condition.parser.ExpressionParser;
import com.zoho.waf.core.condition.parser.StringExpressionParser;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.date.DateFormat;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class Rule implements Condition {

    private static final Logger LOGGER = Logger.getLogger(Rule.class.getName());
    /**
     * Record keys shared by initialize (reading) and getData (writing), so both sides must use the
     * same names.
     */
    public static final String RULE_AUTO_ID = "RULE_AUTO_ID";
    public static final String NAME = "NAME";
    private static final String TAG = "TAG";
    private static final String ENABLED = "ENABLED";
    private static final String MODE = "MODE";
    private static final String EXPRESSION = "EXPRESSION";
    private static final String ACTION = "ACTION";
    private static final String ATTACK = "ATTACK";
    private static final String EXPIRY_TIME = "EXPIRY_TIME";
    protected Rule parent;
    /**
     * -1 means no id; getData leaves the key out in that case.
     */
    protected long ruleAutoId = -1;
    protected String name;
    protected String tag;
    private boolean enabled = true;
    protected Mode mode;
    /**
     * Epoch milliseconds; -1 means the rule never expires.
     */
    private long expiryTime = -1;
    /**
     * Nothing in this class changes it, so it stays BLOCK.
     */
    private VALIDATION_MODE validationMode = VALIDATION_MODE.BLOCK;
    protected List<Action> actions;
    /**
     * trueActions and falseActions together split actions by each action's getMatchCriteria.
     */
    protected List<Action> trueActions;
    protected List<Action> falseActions;
    /**
     * Keyed by getTag, so a second rule with the same tag replaces the first.
     */
    protected Map<String, Rule> tagToRuleMap;
    private String expression;
    /**
     * initExpression sets either logicalExpression or logicalOperator, never both.
     */
    private LogicalExpression logicalExpression;
    protected LogicalOperator logicalOperator;
    private RuleEngineManager ruleEngineManager;
    protected List<Attack> attacks;

    public Rule(RuleEngineManager ruleEngineManager) throws RuleException {
        this.ruleEngineManager = ruleEngineManager;
        // The field is assigned before the check so the log line can print this rule; construction
        // then fails with RuleException.
        if (this.ruleEngineManager == null) {
            LOGGER.log(Level.SEVERE, "Rule Engine Manager Initialization failed for rule:{0}", this);
            throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_INITIALIZATION_FAILED);
        }
    }

    public Rule(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException {
        this(ruleEngineManager);
        this.parent = parent;
        this.name = name;
        // A named rule inherits its parent's mode, or starts in LEARNING when it has no parent.
        mode = parent != null ? parent.getMode() : Mode.LEARNING;
    }

    public Rule(RuleEngineManager ruleEngineManager, Rule parent, String name, DataFormat data) throws RuleException {
        // The record is loaded first; a non-null name then overrides the record's NAME.
        this(ruleEngineManager, parent, data);
        if (name != null) {
            this.name = name;
        }
    }

    public Rule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
        this(ruleEngineManager);
        this.parent = parent;
        // With a null record, initExpression is skipped, so logicalOperator and logicalExpression
        // both stay null.
        if (object != null) {
            initialize(object);
            initExpression();
        }
    }

    protected void initialize(DataFormat object) throws RuleException {

        ruleAutoId = WAFCommonUtil.toLong(object.get(RULE_AUTO_ID));
        name = object.getString(NAME);
        tag = object.getString(TAG);
        Object enabled = object.get(ENABLED);
        // A missing or invalid ENABLED value leaves the rule enabled.
        this.enabled = WAFCommonUtil.isValid(enabled) ? WAFCommonUtil.toBoolean(enabled) : true;
        Collection<DataFormat> actionROs = object.getAllChildAsFormat(ACTION);
        // The three action lists exist only when the record has actions; otherwise all stay null
        // and addAction cannot be used on them.
        if (actionROs != null && !actionROs.isEmpty()) {
            actions = new ArrayList<>(actionROs.size());
            trueActions = new ArrayList<>();
            falseActions = new ArrayList<>();
            for (DataFormat actionRO : actionROs) {
                Action action = ruleEngineManager.getActionInstance(actionRO);
                addAction(action);
            }
        }
        String attackNamesAsString = object.getString(ATTACK);
        if (attackNamesAsString != null) {
            // The comma-separated names must each match an Attack constant exactly, or valueOf
            // throws IllegalArgumentException; two names such as "A,B" give two entries.
            List<String> attackNames = StringUtil.splitToList(",", attackNamesAsString);
            attacks = new ArrayList<>(attackNames.size());

            for (String attackName : attackNames) {
                attacks.add(Attack.valueOf(attackName));
            }

        }
        Object modeStr = object.get(MODE);
        if (modeStr != null) {
            // Upper-casing lets a lower-case mode such as "learning" map to LEARNING; an unknown
            // name throws IllegalArgumentException.
            mode = Mode.valueOf(StringUtil.toUpperCase(modeStr.toString()));
        }
        String expressionStr = object.getString(EXPRESSION);
        if (expressionStr != null) {
            expression = expressionStr;
        }
        Object expiryTime = object.get(EXPIRY_TIME);
        if (expiryTime != null) {
            // The expiry text is parsed with the date-time pattern named by the constant into
            // epoch milliseconds, the same pattern getData formats with.
            this.expiryTime = DateFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_dot_S.parse(String.valueOf(expiryTime));
        }

    }

    public Rule getPropertyRule(Property property) {
        // The base rule keeps no per-property rules, so this always returns null.
        return null;
    }

    public void setPropertyRule(Property property, Rule rule) {
//empty method
    }

    private void initExpression() {
        if (expression != null) {
            // Only an exact, case-sensitive "AND" or "OR" is taken as a bare operator; any other
            // text is parsed as an expression whose tags are looked up in tagToRuleMap, so that
            // map must be set before this runs.
            if (expression.equals(LogicalOperator.AND.name())) {
                logicalOperator = LogicalOperator.AND;
            } else if (expression.equals(LogicalOperator.OR.name())) {
                logicalOperator = LogicalOperator.OR;
            } else {
                ExpressionParser parser = new StringExpressionParser(tagToRuleMap::get);
                try {
                    logicalExpression = parser.parse(expression);
                } catch (ExpressionParseException e) {
                    // A parse failure becomes an unchecked exception whose message is the error
                    // code name.
                    throw new RuntimeException(RuleErrorCode.ERROR_RULE_EXPRESSION_INVALID.name(), e);
                }
            }
        } else {
            // A rule without an expression combines its parts with AND.
            logicalOperator = LogicalOperator.AND;
        }
    }

    public Rule getParent() {
        return parent;
    }

    public long getRuleAutoId() {
        return ruleAutoId;
    }

    public String getName() {
        return name;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExpired() {
        // Compared with the current clock, so a rule turns expired as soon as the stored time has
        // passed.
        return this.expiryTime == -1 ? false : this.expiryTime < System.currentTimeMillis();
    }

    public LogicalExpression getLogicalExpression() {
        return logicalExpression;
    }

    public LogicalOperator getLogicalOperator() {
        return logicalOperator;
    }

    public boolean isLearningModeEnabled() {
        // A rule's own mode wins; with no mode it asks its parent chain, and with no mode anywhere
        // it reports false.
        if (mode != null) {
            return Mode.LEARNING.equals(getMode());
        } else if (getParent() != null) {
            return getParent().isLearningModeEnabled();
        }
        return false;
    }

    protected void addRule(Rule rule) {
        if (tagToRuleMap == null) {
            tagToRuleMap = new HashMap<>();
        }
        // The key falls back to the rule's name when it has no tag.
        tagToRuleMap.put(rule.getTag(), rule);
    }

    public Rule getRuleByTag(String tagName) {
        if (tagToRuleMap == null) {
            return null;
        }
        return tagToRuleMap.get(tagName);
    }

    public Map<String, Rule> getTagToRuleMap() {
        return tagToRuleMap;
    }

    @Override
    public String getTag() {
        return tag != null ? tag : getName();
    }

    protected void setMode(Mode newMode) {
        mode = newMode;
    }

    @Override
    public Object getReference() {
        return null;
    }

    @Override
    public OPERATOR getOperator() {
        return null;
    }

    protected void addAction(Action action) {
        actions.add(action);
        // Every action goes into actions and into exactly one of trueActions or falseActions.
        if (action.getMatchCriteria()) {
            trueActions.add(action);
        } else {
            falseActions.add(action);
        }
    }

    public List<Action> getActions() {
        return actions;
    }

    public List<Attack> getAttacks() {
        return attacks;
    }

    public List<Action> getTrueActions() {
        return trueActions;
    }

    public List<Action> getFalseActions() {
        return falseActions;
    }

    public RuleEngineManager getRuleEngineManager() {
        return ruleEngineManager;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public VALIDATION_MODE getValidationMode() {
        return validationMode;
    }

    public void create() throws RuleException {
    }

    public void update(Object input) throws RuleException {
    }

    /**
     * Only non-default values are written, so feeding the result back through initialize rebuilds
     * the same fields.
     */
    public DataFormat getData(FormatFactory formatter) {
        DataFormat object = formatter.newInstance();
        if (ruleAutoId != -1) {
            object.put(RULE_AUTO_ID, ruleAutoId);
        }
        if (name != null) {
            object.put(NAME, name);
        }
        if (tag != null) {
            object.put(TAG, tag);
        }
        // ENABLED is written only when false, since a missing value reads back as true.
        if (!enabled) {
            object.put(ENABLED, enabled);
        }
        if (mode != null) {
            object.put(MODE, mode);
        }
        if (expression != null) {
            object.put(EXPRESSION, expression);
        }
        if (actions != null) {
            // Each action serializes itself with the same formatter.
            object.putChildViaFormat(ACTION, actions.stream().map(action -> action.getData(formatter)).collect(Collectors.toList()));
        }
        if (attacks != null && !attacks.isEmpty()) {
            // Joined with commas to match the split in initialize.
            String attacksAsString = attacks.stream().map(Attack::name).collect(Collectors.joining(","));
            object.put(ATTACK, attacksAsString);
        }
        if (expiryTime != -1) {
            object.put(EXPIRY_TIME, DateFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_dot_S.format(expiryTime));
        }
        return object;
    }

    @Override
    public String toString() {
        // Builds the JSON record each time toString is called.
        return getData(FormatFactory.JSON).getOriginal().toString();
    }

    public boolean isEmptyRule() {
        // The base rule always reports itself empty.
        return true;
    }

}

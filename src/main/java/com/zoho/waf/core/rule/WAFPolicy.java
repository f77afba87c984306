/*
 * Holds a named policy with an id, an enabled flag and a collection of rules, built either from a
 * DataFormat or through a builder. The RuleEngineManager turns each piece of rule data into a Rule
 * object. setRules keeps the full collection and derives a RuleSet from the enabled rules alone.
 * getData writes the same keys back, so a policy can round-trip through a DataFormat. Builders
 * write straight into one policy instance and hand that same instance out from build.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class WAFPolicy implements DataFormattable {

    private static final Logger LOGGER = Logger.getLogger(WAFPolicy.class.getName());

    public static final String POLICY_AUTO_ID = "POLICY_AUTO_ID";

    public static final String NAME = "NAME";

    public static final String ENABLED = "ENABLED";

    public static final String RULE = "RULE";

    protected RuleEngineManager ruleEngineManager;

    /**
     * -1 marks a policy without an id, and getData leaves POLICY_AUTO_ID out while the field holds
     * this value.
     */
    protected long policyAutoId = -1L;

    protected String name;

    protected boolean enabled;

    /**
     * Every rule given to setRules, disabled ones included, is kept here and serialized by
     * getData, while ruleSet holds only the rules that passed the filter.
     */
    protected Collection<Rule> rules;

    protected RuleSet ruleSet;

    public WAFPolicy(RuleEngineManager ruleEngineManager, DataFormat data) throws RuleException, PolicyException {
        this(ruleEngineManager);
        init(data);
    }

    public WAFPolicy(RuleEngineManager ruleEngineManager) {
        this.ruleEngineManager = ruleEngineManager;
    }

    /**
     * When the data has no RULE children, initRules is not called and both rules and ruleSet stay
     * null.
     */
    protected void init(DataFormat data) throws RuleException, PolicyException {
        policyAutoId = WAFCommonUtil.toLong(data.get(POLICY_AUTO_ID));
        name = data.getString(NAME);
        enabled = WAFCommonUtil.toBoolean(data.get(ENABLED));
        Collection<DataFormat> ruleDataCollection = data.getAllChildAsFormat(RULE);
        if (ruleDataCollection != null) {
            initRules(ruleDataCollection);
        }
    }

    /**
     * A rule whose data throws RuleException is logged with the policy name and its original data,
     * then left out, so one bad rule does not stop the rest from loading. If every rule fails, the
     * policy gets an empty rule collection.
     */
    protected void initRules(Collection<DataFormat> ruleDataCollection) throws RuleException {
        if (ruleDataCollection != null) {
            Collection<Rule> rules = new ArrayList<>(ruleDataCollection.size());
            for (DataFormat ruleData : ruleDataCollection) {
                try {
                    rules.add(ruleEngineManager.getRuleInstance(ruleData));
                } catch (RuleException e) {
                    LOGGER.log(Level.SEVERE, "Rule initialize failed with exception. Policy Name: " + getName() + " Rule Data: " + ruleData.getOriginal(), e);
                }
            }
            setRules(rules);
        }
    }

    protected void setRules(Collection<Rule> rules) throws RuleException {
        this.rules = rules;

        Collection<Rule> enabledRules = rules.stream().filter(Rule::isEnabled).collect(Collectors.toList());

        // Only rules whose isEnabled is true reach the builder. For example, three rules with one
        // disabled leave three in rules and two in ruleSet.
        this.ruleSet = new RuleComponentSet.Builder(ruleEngineManager).append(enabledRules).build();
    }

    public long getPolicyAutoId() {
        return policyAutoId;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Collection<Rule> getRules() {
        return rules;
    }

    public RuleSet getRuleSet() {
        return ruleSet;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();

        if (policyAutoId != -1L) {
            data.put(POLICY_AUTO_ID, policyAutoId);
        }
        data.put(NAME, getName());
        data.put(ENABLED, isEnabled());

        if (getRules() != null) {
            Collection<Rule> rules = getRules();
            Collection<DataFormat> ruleDatas = new ArrayList<>(rules.size());
            for (Rule rule : rules) {
                ruleDatas.add(rule.getData(formatter));
            }
            data.putChildViaFormat(RULE, ruleDatas);
        }

        return data;
    }

    public interface PolicyBuilder<R extends WAFPolicy, B extends PolicyBuilder<R, B>> {

        public R build();
    }

    /**
     * The setters act on the object returned by getPolicy, so each concrete builder owns one
     * policy and build returns it without copying. Calls made after build still change that
     * policy.
     */
    protected static abstract class AbstractBuilder<P extends WAFPolicy, B extends AbstractBuilder<P, B>> implements PolicyBuilder<P, B> {

        protected abstract P getPolicy();

        /**
         * Copies id, name and enabled, then reuses the source's RuleSet as it is, without
         * filtering or rebuilding it.
         */
        protected void from(P policy) {
            id(policy.policyAutoId)
                    .name(policy.name);
            getPolicy().enabled = policy.enabled;
            if (policy.ruleSet != null) {
                rules(policy.ruleSet);
            }
        }

        public B id(long policyAutoId) {
            getPolicy().policyAutoId = policyAutoId;
            return self();
        }

        public B name(String name) {
            getPolicy().name = name;
            return self();
        }

        public B rules(Collection<Rule> rules) throws RuleException {
            getPolicy().setRules(rules);
            return self();
        }

        /**
         * Unlike rules(Collection), no filtering happens here: rules is taken from the set, and
         * the set itself is stored.
         */
        public B rules(RuleSet ruleSet) {
            getPolicy().rules = ruleSet.getRules();
            getPolicy().ruleSet = ruleSet;
            return self();
        }

        @Override
        public P build() {
            return getPolicy();
        }

        /**
         * This unchecked cast relies on B being the concrete builder's own type, so chained calls
         * keep returning that type.
         */
        protected B self() {
            return (B) this;
        }
    }

    public static final class Builder extends AbstractBuilder<WAFPolicy, Builder> {

        private WAFPolicy policy;

        public Builder(RuleEngineManager ruleEngineManager) throws RuleException {
            this.policy = new WAFPolicy(ruleEngineManager);
        }

        @Override
        protected WAFPolicy getPolicy() {
            return policy;
        }

    }

}

/*
 * Extends the base policy with a traffic direction, which the data must supply, and an optional
 * mode. Its setRules keeps only rules that are enabled, not expired and not empty. For ingress
 * traffic it also passes a fixed order of HTTP request components to the RuleComponentSet builder.
 * getData adds TRAFFIC and MODE to the base keys, and the Builder can start from an empty policy
 * or copy an existing one.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;
import java.util.function.Predicate;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * <p>This class representes WAF protection policy.
 * <br>A policy defines the traffic type and set of rules to be applied.</p>
 * Example: <pre>{@code
 * [
 *  {
 *   "TRAFFIC":"INGRESS",
 *   "NAME":"Policy 1",
 *   "ENABLED":true,
 *   "RULE":
 *   	[
 *       {
 *        "OPERATOR":"EQ",
 *        "TYPE":"URI",
 *        "REFERENCE":"/",
 *        "CASE_SENSITIVE":true
 *       }, ...
 *     ]
 *  }, ...
 * ]
 * }</pre>
 *
 */
public class WAFProtectionPolicy extends WAFPolicy {

    private static final Logger LOGGER = Logger.getLogger(TRAFFIC.class.getName());

    /**
     * Key used in {@code WAFProtectionPolicy} object
     */
    public static final String TRAFFIC_TYPE = "TRAFFIC";
    /**
     * Key used in {@code WAFProtectionPolicy} object
     */
    public static final String MODE = "MODE";

    public enum TRAFFIC {
        INGRESS,
        EGRESS;
    }

    /**
     * Request components in the order given to the ingress builder. The LinkedHashSet keeps
     * insertion order and would drop a repeated entry.
     */
    private static final LinkedHashSet<Component> INGRESS_TRAFFIC_COMPONENT_ORDER = new LinkedHashSet<>(Arrays.asList(new HttpRequestDefinition.HTTP_REQUEST_COMPONENT[]{
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.REMOTE_IP,
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.URI,
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.METHOD,
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.SCHEME, //Need to recheck the order
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.DOMAIN, //Need to recheck the order
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.PORT, //Need to recheck the order
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.HEADER,
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.COOKIE,
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.QUERY_STRING,
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.QUERY_PARAM,
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.PARAM, //Need to recheck the order
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY_PARAM,
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.FILE,
        HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY
    }));

    private TRAFFIC trafficType;

    /**
     * Null when the data has no MODE or a builder never set one, and getData then omits the key.
     */
    private Mode mode;

    /**
     * Creates WAF protection policy from the given data
     *
     * @param ruleEngineManager
     * @param data
     * @throws RuleException
     * @throws PolicyException
     */
    public WAFProtectionPolicy(RuleEngineManager ruleEngineManager, DataFormat data) throws RuleException, PolicyException {
        // Uses the base constructor that does not call init, because setRules reads trafficType,
        // which must be assigned before init runs at the end.
        super(ruleEngineManager);
        String trafficTypeAsString = data.getString(TRAFFIC_TYPE);
        if (trafficTypeAsString == null) {
            LOGGER.log(Level.SEVERE, "Traffic type not provided");
            throw new PolicyException(PolicyErrorCode.INVALID_POLICY_TRAFFIC_TYPE);
        }
        try {
            // Upper-casing lets "ingress" or "Ingress" match INGRESS. A missing value or any other
            // name becomes INVALID_POLICY_TRAFFIC_TYPE.
            this.trafficType = TRAFFIC.valueOf(StringUtil.toUpperCase(trafficTypeAsString));
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.SEVERE, "Invalid traffic type: {0}", trafficTypeAsString);
            throw new PolicyException(PolicyErrorCode.INVALID_POLICY_TRAFFIC_TYPE, e);
        }
        String modeAsString = data.getString(MODE);
        if (modeAsString != null) {
            // No case conversion happens here, so the text must match a Mode constant name
            // exactly. On an unknown name, Mode.valueOf throws IllegalArgumentException, which
            // this constructor does not catch.
            mode = Mode.valueOf(modeAsString);
        }
        init(data);
    }

    /**
     * Creates WAF protection policy
     *
     * @param ruleEngineManager
     * @param traffic traffic type of policy
     */
    public WAFProtectionPolicy(RuleEngineManager ruleEngineManager, TRAFFIC traffic) {
        // Leaves rules, ruleSet and mode null until a builder supplies them.
        super(ruleEngineManager);
        this.trafficType = traffic;
    }

    @Override
    protected void setRules(Collection<Rule> rules) throws RuleException {
        this.rules = rules;
        // This filter is stricter than the base one. An enabled rule that is expired or empty
        // stays in rules, so getData still writes it, but it is absent from ruleSet.
        Collection<Rule> enabledRules = rules.stream().filter(Rule::isEnabled).filter(Predicate.not(Rule::isExpired)).filter(Predicate.not(Rule::isEmptyRule)).collect(Collectors.toList());
        // EGRESS traffic, or a null traffic type, uses the builder without a component order.
        RuleComponentSet.Builder ruleComponentSetBuilder = getTrafficType() == TRAFFIC.INGRESS ? new RuleComponentSet.Builder(ruleEngineManager, INGRESS_TRAFFIC_COMPONENT_ORDER) : new RuleComponentSet.Builder(ruleEngineManager);
        this.ruleSet = ruleComponentSetBuilder.append(enabledRules).build();
    }

    /**
     * Gets {@link TRAFFIC} type
     *
     * @return traffic type
     */
    public TRAFFIC getTrafficType() {
        return trafficType;
    }

    public Mode getMode() {
        return this.mode;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = super.getData(formatter);
        if (getTrafficType() != null) {
            data.put(TRAFFIC_TYPE, trafficType.name());
        }
        if (getMode() != null) {
            data.put(MODE, getMode().name());
        }
        return data;
    }

    public static final class Builder extends AbstractBuilder<WAFProtectionPolicy, WAFProtectionPolicy.Builder> {

        private final WAFProtectionPolicy policy;

        public Builder(RuleEngineManager ruleEngineManager, TRAFFIC traffic) {
            this.policy = new WAFProtectionPolicy(ruleEngineManager, traffic);
        }

        /**
         * Makes a fresh policy with the source's manager and traffic type, then copies the rest
         * through from. The RuleSet object is shared with the source rather than rebuilt.
         */
        public Builder(WAFProtectionPolicy policy) {
            this.policy = new WAFProtectionPolicy(policy.ruleEngineManager, policy.getTrafficType());
            from(policy);
        }

        /**
         * Adds the mode to what the base copy takes over, so a copied policy keeps it.
         */
        @Override
        protected void from(WAFProtectionPolicy policy) {
            super.from(policy);
            mode(policy.mode);
        }

        @Override
        protected WAFProtectionPolicy getPolicy() {
            return this.policy;
        }

        public Builder mode(Mode mode) {
            policy.mode = mode;
            return self();
        }
    }
}

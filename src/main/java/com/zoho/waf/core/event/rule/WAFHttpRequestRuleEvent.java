/*
 * Builds a rule event from a validated HTTP request definition, the request rule that matched it
 * and the validation result. The constructor runs three steps: it copies request basics (URI,
 * method, remote IP, first referer and user-agent values) into inherited fields, stores the rule
 * and its attack names, then walks the component results to collect matched field names and
 * matched name/value pairs. getData adds the rule name and the matched-field text to whatever the
 * superclass output already holds. resolveAttackType sets attack to null, so calling it after
 * construction drops the names stored from the rule.
 */
package com.zoho.waf.core.event.rule;

import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.core.event.WAFHttpRequestEvent;
import com.zoho.waf.core.event.rule.util.WAFRuleEventUtil;
import com.zoho.waf.core.rule.HttpRequestRule;
import com.zoho.waf.core.rule.HttpResponseRule;
import com.zoho.waf.core.rule.MapCollectionRule;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition.HTTP_REQUEST_COMPONENT;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WAFHttpRequestRuleEvent extends WAFHttpRequestEvent {
    
    /**
     * Keys that getData adds to the superclass's formatted output.
     */
    private static final String RULE = "RULE";
    private static final String MATCHED_FIELDS = "MATCHED_FIELDS";
    
    /**
     * Property names for each one-value object appended to the params and header JSON arrays.
     */
    private static final String NAME = "name";
    private static final String VALUE = "value";
    
    private HttpRequestRule httpRequestRule;
    /**
     * Held as the List.toString text of the collected names, so two names a and b give "[a, b]"
     * and no matches give "[]".
     */
    private String matchedFields;

    /**
     * The rule must not be null, because initRuleFields calls getAttacks on it; a null result is
     * allowed and yields "[]" for the matched fields.
     */
    public WAFHttpRequestRuleEvent(TypeDefinition inputDef, HttpRequestRule httpRequestRule, ValidationResult result) {
	initDefaultFields(inputDef);
	initRuleFields(httpRequestRule);
	initMatchedFields(inputDef, result);
    }

    private void initDefaultFields(TypeDefinition inputDef) {
	uri = (String) inputDef.getValidatedComponentValue(HTTP_REQUEST_COMPONENT.URI);
	method = (String) inputDef.getValidatedComponentValue(HTTP_REQUEST_COMPONENT.METHOD);
	remoteIP = (String) inputDef.getValidatedComponentValue(HTTP_REQUEST_COMPONENT.REMOTE_IP);
	// Header keys are looked up in lowercase, and only the first value of each is kept; a missing
	// map, a missing key or an empty array leaves referrer or userAgent as it was.
	Map<String, String[]> headerMap = (Map<String, String[]>) inputDef.getValidatedComponentValue(HTTP_REQUEST_COMPONENT.HEADER);
	if(headerMap != null) {
	    String[] refererHeaderValues = headerMap.get("referer");
	    if(refererHeaderValues != null && refererHeaderValues.length > 0) {
		referrer = refererHeaderValues[0];
	    }
	    String[] userAgentHeaderValues = headerMap.get("user-agent");
	    if(userAgentHeaderValues != null && userAgentHeaderValues.length > 0) {
		userAgent = userAgentHeaderValues[0];
	    }
	}
	
	// Only a missing response changes status here; when a response definition exists, status keeps
	// whatever value it already had.
	TypeDefinition responseTypeDef = (TypeDefinition) inputDef.getValidatedComponentValue(HTTP_REQUEST_COMPONENT.RESPONSE);
	if(responseTypeDef == null) {
	    /**
	     * No response available, so the status is marked as unset
	     */
	    status = -1;
	}
    }
    
    private void initRuleFields(HttpRequestRule httpRequestRule) {
	this.httpRequestRule = httpRequestRule;
	// When the rule has no attack list, attack is left unset.
	if(httpRequestRule.getAttacks() != null) {
	    String attack = StringUtil.combineStrings(",", httpRequestRule.getAttacks()).toString();
	    setAttack(attack);
	}
    }

    /**
     * Collects into a fresh list and keeps only its text, so later changes cannot reach the stored
     * value.
     */
    private void initMatchedFields(TypeDefinition inputDef, ValidationResult result) {
	List<String> matchedFields = new ArrayList<>();
	initMatchedFields(matchedFields, inputDef, result);
	this.matchedFields = matchedFields.toString();
    }
    
    /**
     * Only matched top-level component results contribute: each adds its event field name, and
     * PARAM, HEADER and RESPONSE also add their matched pairs to the inherited params,
     * requestHeaderMap or responseHeaderMap arrays.
     */
    private void initMatchedFields(List<String> matchedFields, TypeDefinition inputDef, ValidationResult result) {
	if(result != null && result.getComponentResults() != null) {
	    for(Map.Entry<Component, ValidationResult> resultEntry : result.getComponentResults().entrySet()) {
		Component component = resultEntry.getKey();
		ValidationResult validationResult = resultEntry.getValue();
		if(validationResult.isMatched()) {
		    // Components without a mapping, such as RESPONSE, return null and add no name; each
		    // component is a map key once, so a name cannot be added twice by this loop.
		    EventField field = WAFRuleEventUtil.toEventField(component);
		    if(field != null) {
			matchedFields.add(field.getName());
		    }
		    
		    if(component == HTTP_REQUEST_COMPONENT.PARAM) {
			// Per-pair results exist only for a MapCollectionRule. Each matched pair is flattened
			// to one object per value, so key "id" with values ["1","2"] gives
			// {"name":"id","value":"1"} and {"name":"id","value":"2"}.
			if(validationResult.getRule() instanceof MapCollectionRule) {
			    for(ValidationResult mapResult: validationResult.getCollectionRuleResults()) {
				if(mapResult.isMatched()) {
				    KeyValuePairDefinition keyValueDef = (KeyValuePairDefinition) mapResult.getValidatedObject();
				    // Created lazily, so the array stays null when no pair matched.
				    if(params == null) {
					params = new JSONArray();
				    }
				    for(String value : (String[]) keyValueDef.getValue()) {
					JSONObject obj = new JSONObject();
					obj.put(NAME, (String) keyValueDef.getKey());
					obj.put(VALUE, value);
					params.put(obj);
				    }
				}
			    }
			}
		    }
		    
		    // Same flattening as for params, written into requestHeaderMap.
		    if(component == HTTP_REQUEST_COMPONENT.HEADER) {
			if(validationResult.getRule() instanceof MapCollectionRule) {
			    for(ValidationResult mapResult: validationResult.getCollectionRuleResults()) {
				if(mapResult.isMatched()) {
				    KeyValuePairDefinition keyValueDef = (KeyValuePairDefinition) mapResult.getValidatedObject();
				    if(requestHeaderMap == null) {
					requestHeaderMap = new JSONArray();
				    }
				    for(String value : (String[]) keyValueDef.getValue()) {
					JSONObject obj = new JSONObject();
					obj.put(NAME, (String) keyValueDef.getKey());
					obj.put(VALUE, value);
					requestHeaderMap.put(obj);
				    }
				}
			    }
			}
		    }
		    
		    // Response matches are read one level deeper, from the nested response header result,
		    // and only when that result matched and its rule is a MapCollectionRule. A matched
		    // response status adds no pairs.
		    if(component == HTTP_REQUEST_COMPONENT.RESPONSE) {
			if(validationResult.getRule() instanceof HttpResponseRule) {
			    ValidationResult responseHeaderResult = validationResult.getComponentResults().get(HttpResponseDefinition.HTTP_RESPONSE_COMPONENT.HEADER);
			    if(responseHeaderResult != null && responseHeaderResult.isMatched()) {
				if(responseHeaderResult.getRule() instanceof MapCollectionRule) {
				    for(ValidationResult mapResult: responseHeaderResult.getCollectionRuleResults()) {
					if(mapResult.isMatched()) {
					    KeyValuePairDefinition keyValueDef = (KeyValuePairDefinition) mapResult.getValidatedObject();
					    if(responseHeaderMap == null) {
						responseHeaderMap = new JSONArray();
					    }
					    for(String value : (String[]) keyValueDef.getValue()) {
						JSONObject obj = new JSONObject();
						obj.put(NAME, (String) keyValueDef.getKey());
						obj.put(VALUE, value);
					        responseHeaderMap.put(obj);
					    }
					}
				    }
				}
			    }
			}
		    }
		}
	    }
	}
    }
    
    public HttpRequestRule getRequestRule() {
        return httpRequestRule;
    }
    
    public String getMatchedFields() {
	return this.matchedFields;
    }
    
    @Override
    public DataFormat getData(FormatFactory formatter) {
	DataFormat ro = super.getData(formatter);
	// RULE holds the rule's name, and MATCHED_FIELDS the bracketed list text built in
	// initMatchedFields.
	ro.put(RULE, getRequestRule().getName());
	ro.put(MATCHED_FIELDS, getMatchedFields());
	return ro;
    }
    
    @Override
    public void resolveAttackType() {
	// Overrides the attack names joined in initRuleFields with null whenever it is called.
	setAttack(null);
    }

}

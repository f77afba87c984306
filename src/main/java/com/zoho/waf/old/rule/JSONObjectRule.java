/*
 * Models the expected shape of a JSON object as a rule. Named keys are kept in a name-to-rule map,
 * and keys whose rule has no name are kept in a separate list of dynamic rules. The rules are read
 * from XML key elements, learned from sample values through create and update, or handed off to a
 * referenced JSONOBJECT policy. Learning walks each top-level key and either updates that key's
 * rule or adds a new one. When the key matches the policy's primary key name, its value is also
 * recorded as the primary key. toJSON and toXML write the named keys first and then the dynamic
 * ones.
 */
package com.zoho.waf.old.rule;

import com.zoho.waf.old.TYPE;
import com.zoho.waf.old.rule.policy.Policy;
import com.zoho.waf.old.util.CommonUtil;
import com.zoho.waf.old.util.TypeDiscovery;
import com.zoho.waf.util.XMLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JSONObjectRule extends ValueRule {
	private static final Logger LOGGER=Logger.getLogger(JSONObjectRule.class.getName()); 
	/**
	 * Key rules whose NameValueRule has no name. Learning in this class reads only keyRuleMap, so
	 * these rules are only returned by the getter and serialized.
	 */
	private List<NameValueRule> dynamicRules=new LinkedList<NameValueRule>();
	/**
	 * Named key rules, indexed by key name. A later rule with the same name replaces the earlier
	 * one.
	 */
	private Map<String,NameValueRule> keyRuleMap=new HashMap<String,NameValueRule>();
	public static final String IGNORE_EXTRA_KEY = "ignore.extra.key";
	private boolean isIgnoreExtraKey;
	public JSONObjectRule(Rule parent,Element element) throws RuleException {
		super(parent, element);
		setDirectives();
		List<Element> keyList=XMLUtil.getChildElementsByTagName(element, "key");
		for(Element keyElement:keyList){
			NameValueRule rule=new NameValueRule(parent, keyElement);
			if(rule.getName()!=null) {
				// The key's value is recorded as the primary key only when the parent declares a
				// primary key and its key name equals this key's name.
				if(parent.getPrimaryKey()!=null) {
					if(rule.getName().equals(parent.getPrimaryKey().getKey())) {
						setPrimaryKey(rule.getName(), ((ValueRule)rule.getCompositeValueRule()).getValue());
					}
				}
				keyRuleMap.put(rule.getName(), rule);
			}else{
				dynamicRules.add(rule);
			}
		}	
		// A missing or invalid setting leaves extra keys not ignored. Otherwise the text is
		// parsed, so only "true", in any letter case, turns the flag on.
		isIgnoreExtraKey = CommonUtil.isValid(getPolicy().getConfigurationValue(IGNORE_EXTRA_KEY)) ? Boolean.parseBoolean(getPolicy().getConfigurationValue(IGNORE_EXTRA_KEY)) : false;
	}
	
	public JSONObjectRule(Policy learnedTemplate, Object value) {
		super(learnedTemplate, null, value, TYPE.JSONOBJECT);
		setDirectives();
	}
	
	public JSONObjectRule(Policy rootConfig,String templateRef){
		this(rootConfig, null, templateRef);
	}
	
	
	/**
	 * Builds a rule that only points at a named policy. update then forwards values to that
	 * policy's rule instead of learning in this one.
	 */
	public JSONObjectRule(Rule rootConfig, String name, String templateRef) {
		super(rootConfig, name, null, TYPE.JSONOBJECT);
		this.policyReference=templateRef;
	}
	
	private void setDirectives() {
		
	}

	public Map<String,NameValueRule> getValueRulesMap() throws RuleException {
		return keyRuleMap;
	}
	@Override
	public void create(){
	    List<String> list=getValueListOrValue();
	    // Nothing is learned and the base create is skipped when no sample values were collected.
	    if(list==null) {
	    	return;
	    }
		super.create();
		// Called after super.create, so 10000 is the max length left in place for this rule.
		setMaxLength(10000);
		for(String input:list){
				TYPE type=TypeDiscovery.getType(input);
				// Samples not discovered as JSON objects are skipped. An empty object such as {}
				// also marks the empty-object void value as allowed.
				if(type==TYPE.JSONOBJECT){
					JSONObject object=new JSONObject(input);
					if(object.length()==0) {
						addAndAllowVoidValueType(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT);
					}
					updateRuleFromJSONObject(object);
				}
		}
		// Samples are cleared once they have been learned from.
		resetValueList();
	}
	
	@Override
	public boolean update(Object value){
		// a referenced policy handles the update in place of this rule
		if(this.getPolicyReference()!=null){
			Policy templateRule=getPolicy().getPolicy(Policy.POLICY_TYPE.JSONOBJECT,this.getPolicyReference());
			// If the referenced policy is not found, the value falls through to this rule's own
			// learning below.
			if(templateRule!=null){
				JSONObjectRule jsonPolicyRule=(JSONObjectRule)templateRule.getRule();
				return jsonPolicyRule.update(value);
			}
		}
		boolean ready=super.update(value);
		// Keys are learned only when the base update accepts the value and the rule's type is
		// JSONOBJECT. A string such as {"a":1} is parsed into an object first.
		if(ready){
			if(this.keyRuleMap==null){
				return false;
			}
			if(this.typeObject==TYPE.JSONOBJECT){
				JSONObject object;
				if(value instanceof JSONObject){
					object=(JSONObject)value;
				}else{
					object=new JSONObject(value.toString());
				}
				if(object.length()==0) {
					addAndAllowVoidValueType(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT);
				}
				updateRuleFromJSONObject(object);
			}
		}
		return ready;
	}

	/**
	 * Each top-level key goes to updateKeyRule with its raw value. Nested objects are not walked
	 * here; the key rule receives them whole.
	 */
	private void updateRuleFromJSONObject(JSONObject object) {
		Iterator<String> nameItr=object.keySet().iterator();
		while(nameItr.hasNext()){
			String key = nameItr.next();
			Object value=object.get(key);
			updateKeyRule(key,value);
			
		}
	}

	/**
	 * An unknown key gets a new EQUALS rule built from the key and value, wrapped in a
	 * NameValueRule with no name rule. A known key is updated with the value's string form, so a
	 * nested object arrives as JSON text.
	 */
	public void updateKeyRule(String key, Object value) {
		Rule valueRule=null;
		if(keyRuleMap!=null){
			valueRule=keyRuleMap.get(key);
		}
		if(valueRule==null){
			this.addKeyRule(new NameValueRule(this, null, Rule.getRule(this,key,value,OPERATOR.EQUALS)));
		}else{
			valueRule.update(value.toString());
		}
	}

	private void addKeyRule(NameValueRule rule) {
		if(keyRuleMap==null){
			keyRuleMap=new HashMap<String,NameValueRule>();
		}
		// The map is indexed by the name carried by the value rule, not by the NameValueRule
		// wrapper.
		String name=rule.getCompositeValueRule().getName();
		Policy parent=this.getPolicy();
		if(parent.getPrimaryKey()!=null) {
			if(parent.getPrimaryKey().getKey().equals(name)) {
				setPrimaryKey(name, ((ValueRule)rule.getCompositeValueRule()).getValue());
			}
		}
		this.keyRuleMap.put(name, rule);
	}

	@Override
	public JSONObject toJSON() {
		JSONObject object=super.toJSON();
		if(object==null){
			object=new JSONObject();
		}		
		// Named rules go under "keys" and dynamic rules under "dynamic-keys". Each entry is left
		// out when its collection is empty, and HashMap iteration order fixes the order of the
		// keys array.
		if(!this.keyRuleMap.isEmpty()){
			JSONArray array=new JSONArray();
			for(Rule rule:keyRuleMap.values()){
				array.put(rule.toJSON());
			}
			object.put("keys", array);
		}
		if(!this.dynamicRules.isEmpty()){
			JSONArray array=new JSONArray();
			for(Rule rule:dynamicRules){
				array.put(rule.toJSON());
			}
			object.put("dynamic-keys", array);
		}
		return object;
	}
	
	@Override
	public Element toXML(Element parent,Document doc) {
		Element parentEle=super.toXML(parent, doc);
		if(!this.keyRuleMap.isEmpty()){
			// An exception while writing named keys is logged and ends the named-key loop, but the
			// dynamic keys below are still written.
			try{
				Iterator<NameValueRule> itr=keyRuleMap.values().iterator();
				while(itr.hasNext()){
					Rule rule=itr.next();	
					Element child=doc.createElement("key");
					rule.toXML(child, doc);
					parentEle.appendChild(child);
				}
			}catch(Exception ex){
				LOGGER.log(Level.SEVERE, ex.getMessage());
			}
		}
		if(!this.dynamicRules.isEmpty()){
			Iterator<NameValueRule> itr=this.dynamicRules.iterator();
			while(itr.hasNext()){
				NameValueRule rule=itr.next();
				Element child=doc.createElement("key");
				rule.toXML(child, doc);
				parentEle.appendChild(child);
			}
		}
		return parent;
	}
	public void setTemplateReference(String jsonref) {
		this.policyReference=jsonref;
	}

	public List<NameValueRule> getDynamicRulesList() throws RuleException {
		return dynamicRules;
	}
	
	public boolean isIgnoreExtraKey() {
		return isIgnoreExtraKey;
	}

}

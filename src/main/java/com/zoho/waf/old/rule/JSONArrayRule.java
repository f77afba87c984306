/*
 * Rule for a JSON array value: it holds child rules, each covering an index range of positions,
 * plus an optional range of allowed array sizes. create learns the child rules from pending sample
 * strings and groups consecutive elements of the same type under one rule. update feeds each
 * element of a new array to the child rule whose index covers its position, or hands the whole
 * value to a referenced policy's rule when one resolves. toJSON and toXML write the child rules
 * and the size range back out.
 */
package com.zoho.waf.old.rule;

import com.zoho.waf.old.TYPE;
import com.zoho.waf.old.rule.policy.Policy;
import com.zoho.waf.old.util.CommonUtil;
import com.zoho.waf.old.util.Range;
import com.zoho.waf.old.util.RangeUtil;
import com.zoho.waf.old.util.TypeDiscovery;
import com.zoho.waf.util.XMLUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JSONArrayRule extends ValueRule {

	private static final Logger LOGGER = Logger.getLogger(JSONArrayRule.class.getName());
	public static final String ARRAY_SIZE = "array.size";
	/**
	 * Keeps the size range text as it was read, but only when it parsed, so output can repeat it
	 * instead of a reformatted range.
	 */
	private String arraySizeRangeAsString;
	private Range arraySizeRange;
	private List<Rule> valueRules = new LinkedList<Rule>();

	public JSONArrayRule(Rule parent, Element element) throws RuleException {
		super(parent, element);
		List<Element> valueRuleList = XMLUtil.getChildElementsByTagName(element, "value");
		for (Element valueElement : valueRuleList) {
			// Child rules built from value elements get this rule's parent as their parent, not
			// this rule.
			Rule rule = Rule.getRule(parent, valueElement);
			this.valueRules.add(rule);
		}
		// Stays null when CommonUtil.isValid rejects the attribute text or the text does not parse
		// as an INT range.
		this.arraySizeRange = computeArraySizeRange(Configuration.getConfigurationValue(element, ARRAY_SIZE));
	}

	public JSONArrayRule(com.zoho.waf.old.rule.policy.Policy learnedTemplate, Object value) {
		super(learnedTemplate, null, value, TYPE.JSONARRAY);
	}

	public JSONArrayRule(Rule rootConfig, String name, String templateRef) {
		super(rootConfig, name, null, TYPE.JSONARRAY);
		this.policyReference = templateRef;
	}

	public JSONArrayRule(com.zoho.waf.old.rule.policy.Policy rootConfig, String templateRef) {
		this(rootConfig, null, templateRef);
	}

	private Range computeArraySizeRange(String arrayMaxSizeRange) {
		if (CommonUtil.isValid(arrayMaxSizeRange)) {
			Range range = RangeUtil.createRange(arrayMaxSizeRange, TYPE.INT);
			if (null != range) {
				this.arraySizeRangeAsString = arrayMaxSizeRange;
				return range;
			}
		}
		return null;
	}

	public void setTemplateReference(String jsonref) {
		this.policyReference = jsonref;
	}

	public Range getArraySizeRange() {
		if(null == this.arraySizeRange) {
			// Falls back lazily to the owning policy's array.size setting and caches it; if that
			// is missing too, the field stays null and the lookup runs again on the next call.
			this.arraySizeRange = computeArraySizeRange(getPolicy().getConfigurationValue(ARRAY_SIZE));
		}
		return this.arraySizeRange;
	}

	/**
	 * Updates the range if the length is out of range
	 * 
	 * @param length
	 */
	public void updateArraySizeRange(int length) {
		// Without a range, the range starts as 0 to length, so length 4 gives 0-4; create and
		// update only call this method when a range already exists.
		if (null == this.arraySizeRange) {
			this.arraySizeRange = Range.createRange(0, length, "-");
		}
		// This only widens the range: 2-5 with length 8 becomes 2-8, with length 1 becomes 1-5,
		// and with length 3 stays unchanged. Both limits must be Integers for these casts.
		if (length < ((Integer) this.arraySizeRange.getLowerLimit()).intValue()) {
			this.arraySizeRange = Range.createRange(length, (Integer) this.arraySizeRange.getUpperLimit(), "-");
		} else if (((Integer) this.arraySizeRange.getUpperLimit()).intValue() < length) {
			this.arraySizeRange = Range.createRange((Integer) this.arraySizeRange.getLowerLimit(), length, "-");
		}
	}

	public List<Rule> getValueRulesList() throws RuleException {
		return this.valueRules;
	}

	@Override
	public void create() {
		List<String> list = getValueListOrValue();
		if (null == list) {
			return;
		}
		super.create();
		setMaxLength(10000);
		for (String input : list) {
			TYPE type = TypeDiscovery.getType(input);
			if (TYPE.JSONARRAY == type) {
				JSONArray array = new JSONArray(input);
				if (array.length() == 0) {
					// An empty array marks the empty void value as allowed.
					addAndAllowVoidValueType(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT);
				}
				Rule lastValueRule = null;
				int start = 0;
				if(null != this.arraySizeRange) {
					updateArraySizeRange(array.length());
				}
				for (int i = 0; i < array.length(); i++) {
					Object object = array.get(i);
					Rule ruleFromValue = Rule.getRule(this, null, object);
					// Learning starts from the first stored child rule, or from this element's own
					// rule when none exist yet.
					if (lastValueRule == null && this.valueRules != null && !this.valueRules.isEmpty()) {
						lastValueRule = this.valueRules.get(0);
					}
					if (lastValueRule == null && (this.valueRules == null || this.valueRules.isEmpty())) {
						this.valueRules = new LinkedList<Rule>();
						this.valueRules.add(ruleFromValue);
						lastValueRule = ruleFromValue;
					}
					if (lastValueRule.getTypeObject() == ruleFromValue.getTypeObject()) {
						lastValueRule.update(object.toString());
						// Widens the current run; start 2 and i 4 give index 2-4.
						if (i > start) {
							lastValueRule.setIndex(start + "-" + i);
						}
					}

					else {
						// The type changed, so the previous run is closed at i-1, as a range or as
						// a single position, and a new run starts at i.
						int prev = i - 1;
						if (prev > start) {
							lastValueRule.setIndex(start + "-" + prev);
						}

						else {
							lastValueRule.setIndex(prev + "");
						}
						ruleFromValue.setIndex(i + "");
						/**
						 * Example [ 1,2,"the","the","the",1,1] here lastValue type -> String its index
						 * -> 2-4 ruleFromvalue index -> 5
						 * 
						 */

						for (int k = 0; k < this.valueRules.size(); k++) {
							Rule itrRule = this.valueRules.get(k);
							int rulelowerlimit = (Integer) itrRule.getIndex().getLowerLimit();
							int ruleFromValuelowerlimit = (Integer) ruleFromValue.getIndex().getLowerLimit();
							if (rulelowerlimit > ruleFromValuelowerlimit) {
								// Drops stored rules that begin after position i, such as those
								// left by a longer earlier sample; k-- keeps the loop on the
								// element that shifted into slot k.
								this.valueRules.remove(k);
								k--;

							}

						}
						if (this.valueRules.size() > 0) {
							Rule prevValueRule = this.valueRules.get(this.valueRules.size() - 1);
							// The new rule is appended only when isRangeSubset on the last stored
							// rule is false; otherwise that stored rule carries on the run.
							if (!prevValueRule.isRangeSubset(ruleFromValue)) {
								this.valueRules.add(ruleFromValue);
								lastValueRule = ruleFromValue;
							} else {
								lastValueRule = prevValueRule;

							}
						} else {
							this.valueRules.add(ruleFromValue);
							lastValueRule = ruleFromValue;
						}
						start = i;

					} // else ends

				} // for loop ends
			}
		}
		resetValueList();
	}

	@Override
	public boolean update(Object value) {
		// A resolvable JSONARRAY policy reference hands the whole value to that policy's rule and
		// returns its result, leaving this rule untouched.
		if (getPolicyReference()!=null) {
			Policy templateRule = getPolicy().getPolicy(Policy.POLICY_TYPE.JSONARRAY,getPolicyReference());
			if (templateRule!=null) {
				JSONArrayRule jsonPolicyRule = (JSONArrayRule) templateRule.getRule();
				return jsonPolicyRule.update(value);
			}
		}
		boolean ready = super.update(value);
		if (ready) {
			if (null == this.valueRules) {
				return false;
			}
			// Elements are walked only when this rule's type is JSONARRAY; a string that is not a
			// JSON array makes the JSONArray constructor throw JSONException.
			if (null != this.typeObject && typeObject == TYPE.JSONARRAY) {
				JSONArray array = null;
				if(value instanceof JSONArray) {
					array = (JSONArray) value;
				}
				else {
					array = new JSONArray(value.toString());
				}
				if (array.length() == 0) {
					addAndAllowVoidValueType(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT);
				}
				if(null != this.arraySizeRange) {
					updateArraySizeRange(array.length());
				}
				for (int i = 0; i < array.length(); i++) {
					Object object = array.get(i);
					Rule ruleFromValue = Rule.getRule(this, null, object);
					// With exactly one child rule, every element updates that rule whatever its
					// position. Otherwise the first rule whose index contains i is updated, or a
					// new rule indexed at i is added.
					if (this.valueRules.size() != 1) {
						boolean add = true;
						for (Rule storedRule : this.valueRules) {
							if (storedRule.getIndex().contains(i)) {
								storedRule.update(object.toString());
								add = false;
								break;
							}
						}
						if (add) {
							ruleFromValue.setIndex(i + "");
							this.valueRules.add(ruleFromValue);
						}
					} else {
						this.valueRules.get(0).update(object.toString());
					}
				}

			}

		} else {
			return false;
		}
		return ready;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject object = super.toJSON();
		// The parent may give null; a fresh object is used so the child rules and size range are
		// still written.
		if(null == object) {
			object = new JSONObject();
		}
		if (object.has("value")) {
			object.remove("value");
		}
		if (!this.valueRules.isEmpty()) {
			JSONArray array = new JSONArray();
			for (Rule rule : this.valueRules) {
				array.put(rule.toJSON());
			}
			object.put("value", array);
		}
		if(null != this.arraySizeRange) {
			object.put(Configuration.getConfigurationName(ARRAY_SIZE), null!=this.arraySizeRangeAsString ? this.arraySizeRangeAsString : CommonUtil.toRuleString(this.arraySizeRange));
		}
		return object;
	}

	@Override
	public Element toXML(Element parent, Document doc) {
		Element parentEle = super.toXML(parent, doc);
		if (!this.valueRules.isEmpty()) {
			for (Rule rule : this.valueRules) {
				Element valueEle = doc.createElement("value");
				rule.toXML(valueEle, doc);
				parentEle.appendChild(valueEle);
			}
		}
		if(null != this.arraySizeRange) {
			parentEle.setAttribute(Configuration.getConfigurationName(ARRAY_SIZE), null!=this.arraySizeRangeAsString ? this.arraySizeRangeAsString : CommonUtil.toRuleString(this.arraySizeRange));
		}
		// Returns the parent argument, while the child rules and the size attribute go on the
		// element that super.toXML returned.
		return parent;
	}


}

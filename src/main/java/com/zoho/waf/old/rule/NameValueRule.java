/*
 * Pairs an optional name rule with a value rule, so that a key can be matched by its name and its
 * value checked separately. When the XML has a name element, both rules come from the name and
 * value children. Without one, the element itself becomes the value rule if it carries a type
 * attribute. Serialization and update fall back to the value rule alone when there is no name
 * rule.
 */
package com.zoho.waf.old.rule;

import com.zoho.waf.util.XMLUtil;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NameValueRule extends Rule {

	private Rule valueRule;
	private Rule nameRule;
	public NameValueRule(Rule parent,Element paramElement) throws RuleException {
		super(parent,paramElement);
		Element nameElement=XMLUtil.getFirstChildElementByTagName(paramElement, "name");
		if(nameElement!=null){
			 this.nameRule=Rule.getRule(parent,nameElement);
			Element valueElement=XMLUtil.getFirstChildElementByTagName(paramElement, "value");
			if(valueElement!=null){
				this.valueRule=Rule.getRule(parent,valueElement);
				// A name allowed to occur more than once lifts the value rule's max occurrence to
				// match. For example, a name max of 3 lets the value also occur 3 times.
				if(this.nameRule.getMaxOccurrence()>1){
					this.valueRule.setMaxOccurrence(this.nameRule.getMaxOccurrence());
				}
			}
		}else{
			String type=XMLUtil.getAttribute(paramElement, "type");
			if(type!=null){
				this.valueRule=Rule.getRule(parent, paramElement);
			}
		}	
	}
	
	public NameValueRule(Rule parent,Rule nameRule,Rule valueRule) {
		super(parent,null);
		this.nameRule=nameRule;
		this.valueRule=valueRule;
	}

	@Override
	public JSONObject toJSON() {
		if(this.nameRule==null){
			if(this.valueRule!=null){
				return valueRule.toJSON();
			}
			return super.toJSON();
		}
		JSONObject object=super.toJSON();
		object.put("NAME", nameRule.toJSON());
		if(this.valueRule!=null){
			object.put("VALUE", valueRule.toJSON());
		}
		return object;
	}
	
	@Override
	public Element toXML(Element parent, Document doc){
		// Without a name rule, the element is written as the bare value rule, or as the base rule
		// if there is no value rule either.
		if(this.nameRule==null){
			if(this.valueRule!=null){
				return valueRule.toXML(parent, doc);
			}
			return super.toXML(parent, doc);
		}
		Element parentEle=super.toXML(parent, doc);
		Element child1=doc.createElement("name");
		
		nameRule.toXML(child1, doc);
		parentEle.appendChild(child1);
		if(this.valueRule!=null){
			Element child2=doc.createElement("value");
			valueRule.toXML(child2, doc);
			parentEle.appendChild(child2);
		}
		return parentEle;
	}

	public Rule getCompositeValueRule() {
		return valueRule;
	}
	
	public Rule getNameRule(){
		return nameRule;
	}

	@Override
	public boolean update(Object value){
		// With no value rule there is nothing to learn, so the update reports false.
		if(this.valueRule==null){
			return false;
		}
		return  valueRule.update(value);
	}
	
}

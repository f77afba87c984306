/*
 * Rule for numeric values that can carry a list of ranges and that widens its number type as
 * samples of a higher-precedence type arrive. Ranges come from a comma-separated range attribute,
 * which also switches the operator to RANGE, or from the rule's value when the operator is RANGE.
 * Each comma-separated piece becomes a Range through RangeUtil, using the rule's type at that
 * moment. The raw range string is kept so it can be written back to JSON and XML.
 */
package com.zoho.waf.old.rule;

import com.zoho.waf.old.TYPE;
import com.zoho.waf.old.util.CommonUtil;
import com.zoho.waf.old.util.Range;
import com.zoho.waf.old.util.RangeUtil;
import com.zoho.waf.old.util.TypeDiscovery;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NumericRule extends ValueRule {

	private String rangeStr = null;
	private List<Range<?>> ranges=null;
	
	public NumericRule(Rule parent, Element element) {
		super(parent, element);
		this.rangeStr = XMLUtil.getAttribute(element, "range");
		if(this.rangeStr!=null){
			setRange(rangeStr);
			setOperator(OPERATOR.RANGE);
		}
		// When the element has both a range attribute and a valid value, the ranges parsed from
		// the value replace those from the attribute, and rangeStr ends up as the value.
		String value=getValue();
		OPERATOR operator=getOperator();
		if(operator!=null && operator==OPERATOR.RANGE ){
			 if(CommonUtil.isValid(value)){
				setRange(value);
			}
		}
	}
	
	public void setRange(String range) {
		this.rangeStr = range;
		// rangeStr changes even when the string is invalid, but then the earlier ranges list is
		// kept. A string with two commas gives three Range entries.
		if(CommonUtil.isValid(range)){
			String[] rangeVal=range.split(",");
			ranges=new ArrayList<Range<?>>();
			for(int i=0;i<rangeVal.length;i++){
				ranges.add(RangeUtil.createRange(rangeVal[i], this.getTypeObject()));
			}
		}
    }
	
	public NumericRule(Rule parent, String name,Object value, TYPE type) {
		super(parent, name, value, type);
	}
	
	public List<Range<?>> getRanges(){
		return ranges;
	}
	
	@Override
	public void create(){
		super.create();
		resetValueList();
	}
	
	@Override
	public boolean update(Object value){
		TYPE type = TypeDiscovery.getType(value);
		// The type changes only to a numeric type of higher precedence, so a non-numeric sample or
		// a lower-precedence one never alters typeObject. The lowercase type name is kept in step
		// with it.
		if(isUpgradableDataType(type)){
			typeObject = type;
			this.type=StringUtil.toLowerCase(type.name());
		}
		return super.update(value);
	}
	
	private boolean isUpgradableDataType(TYPE type) {
		if(isNumericDataType(type) && type.getPrecedence()>typeObject.getPrecedence()){
			return true;
		}
		return false;
	}
	
	private boolean isNumericDataType(TYPE type) {
		return type == TYPE.SHORT || type == TYPE.INT || type == TYPE.LONG || type == TYPE.FLOAT || type == TYPE.DOUBLE;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject object = super.toJSON();
		if (object == null) {
			object = new JSONObject();
		}
		if (this.rangeStr != null) {
			object.put("range", this.rangeStr);
		}
		return object;
	}

	@Override
	public Element toXML(Element parent, Document doc) {
		Element parentEle=super.toXML(parent, doc);
		if(this.rangeStr!=null){
			parentEle.setAttribute("range",this.rangeStr);
		}
		return parent;
	}
}

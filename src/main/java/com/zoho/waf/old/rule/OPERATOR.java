/*
 * Comparison operators for rules, each with a config name and a symbol that defaults to that name.
 * compare chooses a helper from the runtime types of its arguments. List references, regex
 * patterns, strings, boxed numbers and list inputs are each handled by their own path. In the
 * string, number, pattern and list-input helpers, an operator the helper does not handle yields
 * false. A null input satisfies only NOT_HAS, and HAS accepts every non-null input.
 */
package com.zoho.waf.old.rule;

import com.zoho.waf.old.util.Range;
import com.zoho.waf.util.StringUtil;

import java.util.List;
import java.util.regex.Pattern;

public enum OPERATOR {
	CONTAINS("contains"),
	NOT_CONTAINS("not_contains","!contains"),
	EQUALS("equals","="),
	NOT_EQUALS("not_equals","!="),
	STARTS_WITH("starts_with"),
	ENDS_WITH("ends_with"),
	
	RANGE("range"),
	GREATER_THAN("greater_than",">"),
	LESS_THAN("less_than","<"),
	GREATER_THAN_OR_EQUAL("greater_than_or_equal",">="),
	LESS_THAN_OR_EQUAL("less_than_or_equal","<="),
	
	HAS("has"),
	NOT_HAS("not_has","!has"),
	
	IN("in"),
	NOT_IN("not_in_list","!in"),
    BETWEEN("between"),
    NOT_BETWEEN("not_between","!between"),
	
	REGEX_MATCHES("regex_matches","@rx"),
	REGEX_FIND("regex_find"),
	
	SUBNET("subnet"),
	
	IS_INTERNAL("isInternal"),
	IS_TRUSTED("isTrusted");
	
	
	
	private String value;
	private String symbol;
	
	OPERATOR(String value) {
		this.value=value;
		this.symbol = value;
	}
	
	OPERATOR(String value,String symbol){
		this.value=value;
		this.symbol = symbol;
	}
	
	public String getValue(){
		return value;
	}
	
	public String getSymbol() {
		return symbol;
	}
	
	/**
	 * Looks up by config name, not by symbol or enum name, and returns null for unknown names. For
	 * example, "not_in_list" gives NOT_IN, but "!in" gives null.
	 */
	public static OPERATOR getOperator(String name){
		for(OPERATOR each : OPERATOR.values()){
			if(each.value.equals(name)){
				return each;
			}
		}
		return null;
	}
	
	/**
	 * Null entries in the argument list are skipped.
	 */
	public boolean is(OPERATOR... ops){
		for(OPERATOR each : ops){
			if(each != null && each == this){
				return true;
			}
		}
		return false;
	}
	
	public boolean compare(Object input, Object reference){
		return compare(input, reference, false);
	}
	
	public boolean compare(Object input, Object reference, boolean insensitive){
		if(input == null){
			return this == NOT_HAS;
		}
		if(this == HAS){
			return true;
		}
		
		// A List reference is handled before the input's type is examined, so IN works for string
		// and numeric inputs alike.
		if(reference instanceof List){
			return checkInList((List) reference, input);
		}
		
		if(input instanceof String) {
			// A Pattern reference gives a result only for REGEX_MATCHES and REGEX_FIND; every
			// other operator gets false.
			if(reference instanceof Pattern) {
				return comparePattern((Pattern) reference, input.toString());
			}
			return compareStrings(input.toString(), reference.toString(), insensitive);
		}else if(input instanceof Long || input instanceof Integer || input instanceof Short || input instanceof Float || input instanceof Double){
			// Boxed numbers are compared as doubles, so Integer 5 equals a reference of "5" or
			// Long 5. The reference is parsed from its string form, and a non-numeric reference
			// throws NumberFormatException.
			double inputValue = Double.parseDouble(input.toString());
			double referenceValue = Double.parseDouble(reference.toString());
			return compareNumbers(inputValue, referenceValue);
		}
	    
		if(input instanceof List){
		    List inputList = (List)input;
		    return checkList(inputList,reference.toString());
		}
		
		// Any other input type uses equals for EQUALS and NOT_EQUALS, and string comparison for
		// every other operator.
		switch(this){
		case EQUALS: return input.equals(reference);
		case NOT_EQUALS: return !input.equals(reference);
		default:
			return compareStrings(input.toString(), reference.toString(), insensitive);
		}
	}
	
	private boolean comparePattern(Pattern pattern,String input) {
		switch(this){
			case REGEX_MATCHES: return pattern.matcher(input).matches();
		    case REGEX_FIND: return pattern.matcher(input).find();
		     default: return false;
		}
	}

	private boolean compareStrings(String input, String reference, boolean insensitive){
	    // Insensitive mode lowercases both sides before the switch, so "ABC" CONTAINS "b" is true.
	    if(insensitive){
	        input = StringUtil.toLowerCase(input);
	        reference = StringUtil.toLowerCase(reference);
	    }
		switch(this){
		    case EQUALS: return input.equals(reference);
		    case NOT_EQUALS: return !input.equals(reference);
		    case CONTAINS: return input.contains(reference);
		    case NOT_CONTAINS: return !input.contains(reference);
		    case STARTS_WITH: return input.startsWith(reference);
		    case ENDS_WITH: return input.endsWith(reference);
		    default: return false;
		}
	}
	
	private boolean compareNumbers(double input, double reference){
	    switch(this){
	        case EQUALS: return input == reference;
	        case NOT_EQUALS: return input != reference;
	        case LESS_THAN: return input < reference;
	        case GREATER_THAN: return input > reference;
	        case LESS_THAN_OR_EQUAL: return input <= reference;
	        case GREATER_THAN_OR_EQUAL: return input >= reference;
	        default: return false;
	    }
	}
	
	private boolean checkInList(List refList, Object input){
	    switch(this){
	        case EQUALS: case CONTAINS: case IN: 
	            return refList.contains(input);
	        case NOT_EQUALS: case NOT_CONTAINS: case NOT_IN: 
	            return !refList.contains(input);
	        case BETWEEN:
	            return checkBetween(refList, input);
	        case NOT_BETWEEN:
	            return !checkBetween(refList, input);
	        // Any other operator succeeds when some entry in the list matches. For example, input
	        // 7 with GREATER_THAN against [10, 5] is true because of 5.
	        default:
                for (Object value : refList) {
                    boolean match = this.compare(input, value);
                    if (match) {
                        return true;
                    }
                }
	    }
	    return false;
	}
	
	private boolean checkBetween(List refList, Object input) {
        // Only the first two entries are used as bounds, and both are exclusive. For example, 1 to
        // 10 accepts 5 but not 1 or 10. A value that fails to parse yields false.
        Object fromObj = refList.get(0);
        Object toObj = refList.get(1);
        try{
            Double from = fromObj instanceof Double ? (Double)fromObj : Double.parseDouble(fromObj.toString());
            Double to = toObj instanceof Double ? (Double)toObj : Double.parseDouble(toObj.toString());
            Double in = input instanceof Double ? (Double)input : Double.parseDouble(input.toString());
            return (from < in && in < to);
        }catch(Exception e){
            return false;
        }
    }

	private boolean checkList(List input, Object reference){
	    // List inputs support only equality and membership tests against the reference.
	    switch(this){
	        case EQUALS: return input.equals(reference);
	        case NOT_EQUALS: return !input.equals(reference);
	        case CONTAINS: return input.contains(reference);
	        case NOT_CONTAINS: return !input.contains(reference);
	        default: return false;
	    }
	}
    
    /**
     * Delegates to the Range itself; which operator this is plays no part.
     */
    public boolean checkRange(String input,Range range){
        return range.contains(input);
    }
	
}

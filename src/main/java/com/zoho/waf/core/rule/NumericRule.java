/*
 * A value rule for numeric types that holds either one parsed number or a list of numbers as its
 * reference, and widens its own type when learned values of a larger type arrive. The constructors
 * take the type from the value through TypeDiscovery and then set the operator. initReference
 * parses the reference according to the reference format and the operator. update and
 * mergeValueRule fold learned values into the reference, and can turn an EQUAL_TO rule into a
 * CONTAINS rule over a LIST. addToList and cast keep appended values in the rule's current type.
 */
package com.zoho.waf.core.rule;

import com.google.common.base.Splitter;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.Numeric;
import com.zoho.waf.core.type.ReferenceFormat;
import com.zoho.waf.core.type.def.NumericDefinition;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.util.TypeDiscovery;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NumericRule extends ValueRule
{
	private static final Logger LOGGER = Logger.getLogger(NumericRule.class.getName());
	
	public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat ro) throws RuleException
	{
		super (ruleEngineManager, parent, ro);
	}
	
	public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object value) throws RuleException
	{
		// Without an operator the rule defaults to EQUAL_TO, after the raw value is converted by
		// getTypeObject.
		this(ruleEngineManager, parent, name, com.zoho.waf.core.util.TypeDiscovery.getTypeObject(value), OPERATOR.EQUAL_TO);
	}
	
	public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, String name, long value, OPERATOR operator) throws RuleException
	{
		this(ruleEngineManager, parent, name, com.zoho.waf.core.util.TypeDiscovery.getNumericTypeObject(value), operator);
	}
	
	public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, String name, int value, OPERATOR operator) throws RuleException
	{
		this(ruleEngineManager, parent, name, com.zoho.waf.core.util.TypeDiscovery.getNumericTypeObject(value), operator);
	}
	
	public NumericRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object value, OPERATOR operator) throws RuleException
	{
		super (ruleEngineManager, parent, name, value);
		// The stored type is what getAssociatedType reports, and parse uses it to choose the
		// numeric parser.
		this.type = com.zoho.waf.core.util.TypeDiscovery.getType(value);
		setOperator(operator);
	}
	
	@Override
	protected ReferenceFormat getReferenceFormat(String format)
	{
		// Numeric formats are matched case-insensitively; any other format name is resolved by the
		// parent class.
		for (NumericDefinition.NUMERIC_REFERENCE_FORMAT referenceFormat : NumericDefinition.NUMERIC_REFERENCE_FORMAT.values())
		{
			if (referenceFormat.getFormat().equalsIgnoreCase(format))
			{
				return referenceFormat;
			}
		}

		return super.getReferenceFormat(format);
	}
	
	@Override
	protected void initOperator (OPERATOR operator) throws RuleException
	{
		super.initOperator(operator);
	}
	
	@Override
	void initReference (Object reference) throws RuleException
	{
		// A LIST reference is split on commas and each piece is parsed with the rule's type, so
		// "1,2,3" on an INT rule becomes [1, 2, 3]. Splitter does not trim, so " 2" fails in parse
		// and raises INVALID_RULE_REFERENCE.
		if (getReferenceFormat() == StringDefinition.STRING_REFERENCE_FORMAT.LIST)
		{
			String refAsString = (reference instanceof String)? (String) reference :  reference.toString();
			List<String> stringReferenceList = Splitter.on(",").splitToList (refAsString);
			checkReferenceList(stringReferenceList);
			List referenceList = new ArrayList();
			for (String eachreference : stringReferenceList)
			{
				referenceList.add (parse(eachreference, getAssociatedType ()));
			}
			this.reference  = referenceList;
			
		}
		else if (getOperator() != OPERATOR.EQUAL_TO && getOperator() != OPERATOR.NOT_EQUAL)
		{
			// Ordering operators reject the RANGE format; any other format is handed to the parent
			// class.
			if (getReferenceFormat() == NumericDefinition.NUMERIC_REFERENCE_FORMAT.RANGE)
			{
				LOGGER.log(Level.SEVERE, "Range format not supported. Rule Name: {0}, Operator: {1}, Reference Format: {2}", new Object[] {getName(), getOperator(), getReferenceFormat()});
				throw new RuleException (RuleErrorCode.INVALID_RULE_REFERENCE);
			}

			super.initReference(reference);

		}
		else
		{
			// EQUAL_TO and NOT_EQUAL keep a single number parsed from the reference's string form.
			String referenceAsString = (reference instanceof String)? (String) reference :  reference.toString();
			checkReferenceValue(referenceAsString);
			this.reference  = parse(referenceAsString, getAssociatedType ());
		}
	}
	
	@Override
	public TypeDefinition.TYPE getAssociatedType ()
	{
		return type;
	}
	
	@Override
	public void update(Object input)
	{
		// A Numeric wrapper is unwrapped so that type discovery sees the plain value.
		if (input instanceof Numeric)
		{
			input = ((Numeric)input).getValue();
		}
		
		input = TypeDiscovery.getTypeObject(input);
		TypeDefinition.TYPE type = TypeDiscovery.objectToType(input);
		// The check relies on the TYPE ordinals from SHORT to DOUBLE forming one contiguous
		// numeric band. Any other type is only logged, and the rule is left unchanged.
		if (TypeDefinition.TYPE.SHORT.ordinal() <= type.ordinal() && type.ordinal() <= TypeDefinition.TYPE.DOUBLE.ordinal())
		{
			List valueList = null;
			if (reference == null)
			{
				// The first learned value becomes the reference as it is, and the operator is not
				// changed.
				reference = input;
			}
			else if (reference instanceof List)
			{
				if (input instanceof List)
				{
					List inputList = (List) input;
					valueList = (List) reference;
					// Each list value that is not yet present goes through addToList, and
					// valueList is reassigned because widening returns a new list.
					for (Object value : inputList)
					{
						if (!valueList.contains(value))
						{
							valueList = addToList(valueList, type, value);						
						}
					}
				}
				else
				{
					valueList = addToList((List) reference, type, input);
				}
				
				// a widened type yields a new list
				reference = valueList;

			}
			else if (operator == null || OPERATOR.EQUAL_TO == operator)
			{
				valueList = new ArrayList();
				valueList.add(reference);
				
				if (input instanceof List)
				{
					// List input is appended as it is, without a contains check or a type cast.
					valueList.addAll((List) input);
				}
				else if (!valueList.contains(input))
				{
					valueList = addToList(valueList, type, input);
				}
				
				referenceFormat = StringDefinition.STRING_REFERENCE_FORMAT.LIST;
				operator = OPERATOR.CONTAINS;
				reference = valueList;
			}
		}
		else
		{
			LOGGER.log(Level.WARNING, "Update input \"{0}\" type is not a numeric type", type);
		}

		
	}
	
	@Override
	public void mergeValueRule (ValueRule learnedRule)
	{
		
		List referenceList = castToList(reference);
		List learnedRuleReferenceList = castToList(learnedRule.reference);
		
		// Only EQUAL_TO and CONTAINS on both rules are merged; every other pairing leaves this
		// rule unchanged.
		switch(this.operator)
		{
		case EQUAL_TO:
			switch(learnedRule.operator)
			{
			case EQUAL_TO:
				// Equal scalars need no update; otherwise update turns this rule into a CONTAINS
				// list.
				if (!this.reference.equals (learnedRule.reference))
				{
					update(learnedRule.reference);
				}
				break;
			case CONTAINS:
				update(learnedRuleReferenceList);
				break;
			default:
			}
			break;

		case CONTAINS:
			switch(learnedRule.operator)
			{
			case EQUAL_TO:
				if (!referenceList.contains(learnedRule.reference)) {
					update(learnedRule.reference);
				}
				break;
			case CONTAINS:
				if (!referenceList.equals (learnedRuleReferenceList))
				{
					update(learnedRuleReferenceList);
				} 
				break;
			default:
			}
			break;
		default:
		}
	}
	
	private List addToList (List valueList, TypeDefinition.TYPE inputType, Object input)
	{
		// The rule widens when the input type has a higher ordinal. For example, an INT rule
		// holding [1, 2] that receives 3L builds [1L, 2L, 3L] and becomes LONG. The original list
		// is left as it was, so callers must use the returned list.
		if (this.getAssociatedType().ordinal() < inputType.ordinal())
		{
			//cast all values to updated type
			List newTypeList = new ArrayList();
			for (Object value : valueList)
			{
				newTypeList.add(cast(value, this.getAssociatedType(), inputType));
			}
			this.type = inputType;
			newTypeList.add(input);
			return newTypeList;
		}
		else if (this.getAssociatedType() == inputType)
		{
			// When the types match, a duplicate value is not added again.
			if (!valueList.contains(input))
			{
				valueList.add(input);
			}
		}
		else
		{
			// A narrower input is cast up to the rule's type before it is added; for example,
			// Short 4 on a LONG rule is stored as 4L.
			valueList.add(cast(input, inputType, this.getAssociatedType()));
		}		
		return valueList;
	}
	
	/**
	 * Types outside SHORT to DOUBLE fall through and return null. A NumberFormatException is
	 * logged and rethrown as INVALID_RULE_REFERENCE.
	 */
	private Object parse (String value, TypeDefinition.TYPE type) throws RuleException
	{
		try
		{
			switch (type)
			{
			case SHORT:
				return Short.parseShort(value);
			case INT:
				return Integer.parseInt(value);
			case LONG:
				return Long.parseLong(value);
			case FLOAT:
				return Float.parseFloat(value);
			case DOUBLE:
				return Double.parseDouble(value);
			default:
			}
		}
		catch (NumberFormatException e)
		{
			LOGGER.log(Level.SEVERE, "Numeric reference parse failed. Rule Name: {0}, Type: {1}, Reference: {2}", new Object[]{getName(), type, value});
			throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
		}		
		
		return null;
	}
	
	private Object cast(Object value, TypeDefinition.TYPE inputType, TypeDefinition.TYPE outputType)
	{
		// The cast widens boxed numbers by output type. Each default branch expects the value to
		// already have the output type. An output type of SHORT or a non-numeric type returns the
		// value unchanged.
		switch (outputType)
		{
		case INT:
			switch (inputType)
			{
			case SHORT:
				return ((Short)value).intValue();
			default:
				return (Integer) value;	
			}
		case LONG:
			switch (inputType)
			{
			case SHORT:
				return ((Short)value).longValue();
			case INT:
				return ((Integer)value).longValue();
			default:
				return (Long) value;	
			}
		case FLOAT:
			switch (inputType)
			{
			case SHORT:
				return ((Short)value).floatValue();
			case INT:
				return ((Integer)value).floatValue();
			case LONG:
				return ((Long)value).floatValue();
			default:
				return (Float) value;	
			}
		case DOUBLE:
			switch (inputType)
			{
			case SHORT:
				return ((Short)value).doubleValue();
			case INT:
				return ((Integer)value).doubleValue();
			case LONG:
				return ((Long)value).doubleValue();
			case FLOAT:
				return ((Float)value).doubleValue();
			default:
				return (Double) value;	
			}
		default:		
		}
		
		return value;
	}
	
	private List<Range<?>> removeRangeSubset (List<Range<?>> rangeList)
	{
		return RangeUtil.removeOverlappingRange(rangeList);
	}

	private String getRangefromList(List valueList)
	{
		Object min = Collections.min(valueList);
		Object max = Collections.max(valueList);
		
		return min + "-" + max;
	}
	
	private boolean containsNumber (Object number, List<Range<?>> ranges)
	{
		for (Range range : ranges)
		{
			if (range.contains((Comparable) number))
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isEmptyRule ()
	{
		// A rule counts as empty only while it has no operator, whatever its reference holds.
		if (operator == null)
		{
			return true;
		}
		return false;
	}	
}

/*
 * Rule for one position-value pair: an optional nested ValueRule checks the value and an integer
 * Range selects the positions the rule covers. It is built from a DataFormat (a VALUE child and an
 * INDEX string), from a given value rule, or from an IndexValuePairDefinition reference that
 * create() turns into a one-position range. indexStr and index are kept together so getData can
 * write INDEX back out.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Arrays;

public class IndexValuePairRule extends ValueRule {

	private	static	final	int		DEFAULT_RANGE_EXTENSION	=	10;

	private	static	final	String	VALUE	=	"VALUE";
	private	static	final	String	INDEX	=	"INDEX";

	private	ValueRule	valueRule;
	private	String		indexStr;
	private	Range<?>	index;

	public IndexValuePairRule(RuleEngineManager ruleManager, Rule parent, DataFormat format) throws RuleException 
	{
		super(ruleManager, parent, format);
	}

	public IndexValuePairRule(RuleEngineManager provider, Rule parent, Rule valueRule) throws RuleException
	{
		super(provider, parent, (DataFormat) null);

		if(valueRule != null)
		{
			this.valueRule		=	(ValueRule) valueRule;		
		}
	}

	public IndexValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object reference) throws RuleException
	{
		super(ruleEngineManager, parent, name, reference);
	}

	@Override
	protected void initialize(DataFormat format) throws RuleException 
	{
		super.initialize(format);

		DataFormat value =	format.getFirstChildAsFormat(VALUE);

		if(value != null)
		{
			// The VALUE child is built with this rule as parent and also registered as the VALUE
			// component, so getValueRule and component lookups return the same object.
			valueRule	=	(ValueRule) getRuleEngineManager().getRuleInstance(this, value);

			super.addComponentRule(IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT.VALUE, valueRule);
		}

		String	indexStr	=	format.getString(INDEX);

		if(indexStr != null)
		{
			this.indexStr	=	indexStr;

			// The INDEX text is kept as given for output, while the Range parsed from it is what
			// matching uses.
			index			=	RangeUtil.createFixedRangeForInteger(INDEX,indexStr,DEFAULT_RANGE_EXTENSION,false);
		}
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {

		return	TypeDefinition.TYPE.INDEX_VALUE_PAIR;
	}

	public ValueRule getValueRule() {
		return valueRule;
	}

	public Range<?> getIndex(){

		return index;
	}

	public	void	setIndex(String indexStr){

		if(indexStr != null)
		{
			this.indexStr	=	indexStr;

			this.index		=	RangeUtil.createFixedRangeForInteger(INDEX,indexStr,DEFAULT_RANGE_EXTENSION,false);
		}
	}

	public	boolean	isRangeSubset(IndexValuePairRule rule)
	{
		if(index != null && rule.getIndex() != null)
		{
			int x = (int) rule.getIndex().getLowerLimit();

			int y = (int) rule.getIndex().getUpperLimit();

			// True only when both of the other rule's limits fall inside this range. Example: this
			// 0..10 with other 2..5 gives true, with other 8..12 false; a missing range on either
			// side gives false.
			return index.contains(x) ? index.contains(y) : Boolean.FALSE;
		}
		return Boolean.FALSE;
	}

	@Override
	public	void	setComponentRule(Component component, Rule rule) {
		
		if(component instanceof IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT)
		{
			IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT	indexValuePairComponent = (IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT) component;
		
			// Only VALUE is handled; other constants of this enum are ignored and not passed to
			// the superclass.
			switch(indexValuePairComponent)
			{
				case VALUE: this.valueRule	=	(ValueRule) rule;	break;
			}
		}
		else
		{
			super.setComponentRule(component, rule);
		}
	}

	@Override
	public	Rule	getComponentRule(Component component)
	{
		if(component instanceof IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT)
		{
			IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT	indexValuePairComponent = (IndexValuePairDefinition.INDEX_VALUE_PAIR_COMPONENT) component;

			switch(indexValuePairComponent)
			{
				case VALUE: 	return	getValueRule();				
			}

			return	null;
		}

		return	super.getComponentRule(component);
	}

	@Override
	public boolean isEmptyRule() {

		// The base class and operator are ignored here: no index text plus a missing or empty
		// value rule means empty.
		if(indexStr == null 
				&& (valueRule == null || valueRule.isEmptyRule()))
		{
			return true;
		}

		return false;
	}

	@Override
	public	void	create() throws RuleException
	{

		IndexValuePairDefinition indexValuePairDef = (IndexValuePairDefinition) getReference();

		if(indexValuePairDef != null)
		{

			// A definition gives a one-point range, e.g. index 3 becomes 3..3, and its text
			// replaces indexStr so getData writes it.
			index =	Range.createRange(indexValuePairDef.getIndex(),indexValuePairDef.getIndex(), null);

			indexStr = RangeUtil.convertRangeToString(Arrays.asList(index));
		}

		super.create();
	}

	@Override
	public	DataFormat getData(FormatFactory formatFactory)
	{
		DataFormat	format	=	super.getData(formatFactory);

		if(valueRule != null)
		{
			format.putChildViaFormat(VALUE, valueRule.getData(formatFactory));
		}

		if(indexStr != null)
		{
			format.put(INDEX, indexStr);
		}

		return	format;
	}
}

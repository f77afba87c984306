/*
 * Extends ValueRule with a size limit, a nested item rule and an optional transformer, read from
 * rule data in initialize and written back in getData. The item rule is created through the rule
 * engine manager with this rule as its parent.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.rule.transformer.Transformer;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * A rule over a collection input: at most MAX_SIZE items (-1: any number), each checked by the ITEM rule; a
 * TRANSFORMER turns a text into the collection first.
 */
public class CollectionInputRule extends ValueRule {

	private static final String MAX_SIZE = "MAX_SIZE";
	private static final String ITEM = "ITEM";
	private static final String TRANSFORMER = "TRANSFORMER";

	// filled by initialize() during Rule's constructor: no initialiser
	protected int maxSize;
	protected Rule itemRule;
	private Transformer transformer;

	public CollectionInputRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	public CollectionInputRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object reference) throws RuleException {
		super(ruleEngineManager, parent, name, reference, null);
		// Set after super returns so that a rule built by name and reference has no size limit.
		// Left at 0, it would fail isEmptyRule and be written out as MAX_SIZE 0.
		this.maxSize = -1;
	}

	@Override
	protected void initialize(DataFormat data) throws RuleException {
		super.initialize(data);
		maxSize = WAFCommonUtil.toInt(data.get(MAX_SIZE));
		// Only the first ITEM and first TRANSFORMER child are read, and a missing one leaves its
		// field null.
		DataFormat itemData = data.getFirstChildAsFormat(ITEM);
		if (itemData != null) {
			itemRule = getRuleEngineManager().getRuleInstance(this, itemData);
		}
		DataFormat transformerData = data.getFirstChildAsFormat(TRANSFORMER);
		if (transformerData != null) {
			transformer = getRuleEngineManager().getTransformerInstance(transformerData);
		}
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		// A type set on the rule wins; otherwise a collection rule reports COLLECTION.
		return type != null ? type : TypeDefinition.TYPE.COLLECTION;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public Rule getItemRule() {
		return itemRule;
	}

	public Transformer getTransformer() {
		return transformer;
	}

	@Override
	public boolean isEmptyRule() {
		// The transformer is not checked, so a rule with only a transformer counts as empty when
		// its parent part is.
		return maxSize == -1 && itemRule == null && super.isEmptyRule();
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		// Only settings that differ from their defaults are written, so an unlimited rule has no
		// MAX_SIZE key.
		if (maxSize != -1) {
			data.put(MAX_SIZE, maxSize);
		}
		if (itemRule != null) {
			data.putChildViaFormat(ITEM, itemRule.getData(formatter));
		}
		if (transformer != null) {
			data.putChildViaFormat(TRANSFORMER, transformer.getData(formatter));
		}
		return data;
	}
}

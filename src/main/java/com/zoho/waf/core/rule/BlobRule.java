/*
 * Holds a rule for binary data: an optional maximum size, an optional nested rule for the MIME
 * type and an optional declared TYPE. initialize reads these from a DataFormat, and getData writes
 * back only those that are set.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.BlobDefinition.BLOB_PROPERTY;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * This class is responsible for creating the rule for blob.
 */
public class BlobRule extends Rule {
	
	/**
	 * The value -1 is treated as unset by isEmptyRule and getData.
	 */
	private long maxSize;
	private Rule mimeTypeRule;
	private TYPE type;

	public BlobRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	@Override
	protected void initialize(DataFormat data) throws RuleException {
		super.initialize(data);
		// The nested MIME type rule is built through the rule engine manager with this rule as its
		// parent.
		this.maxSize = WAFCommonUtil.toLong(data.get(BLOB_PROPERTY.MAX_SIZE.getName()));
		DataFormat mimeTypeData = data.getFirstChildAsFormat(BLOB_PROPERTY.MIME_TYPE.getName());
		if(mimeTypeData!=null) {
			this.mimeTypeRule = getRuleEngineManager().getRuleInstance(this,mimeTypeData);
		}
		String typeStr=data.getString("TYPE");
		if(typeStr!=null) {
		     // TYPE.valueOf throws IllegalArgumentException when the upper-cased text names no
		     // TYPE constant.
		     this.type = TYPE.valueOf(StringUtil.toUpperCase(typeStr));
		}
	}

	/**
	 * @return the maxSize
	 */
	public long getMaxSize() {
		return maxSize;
	}

	/**
	 * @return the associated mimeType rule
	 */
	public Rule getMimeTypeRule() {
		return mimeTypeRule;
	}
	
	
	@Override
	public boolean isEmptyRule() {
		// Empty only when no size limit is set and the MIME type rule is absent or itself empty.
		if(getMaxSize()==-1 && (getMimeTypeRule()==null || getMimeTypeRule().isEmptyRule())) {
			return true ;
		}
		return false;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		// A size of -1 is left out, so the written form omits the limit.
		if(getMaxSize()!=-1) {
			data.put(BLOB_PROPERTY.MAX_SIZE.getName(), getMaxSize());
		}
		if(getMimeTypeRule()!=null) {
			data.putChildViaFormat(BLOB_PROPERTY.MIME_TYPE.getName(), getMimeTypeRule().getData(formatter));
		}
		if(type!=null) {
			data.put("TYPE", type.getName());
		}
		return data;
	}
}

package com.zoho.waf.core.rule.transformer;

import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * The class is one of the implementation class of {@code Transformer} which is used for splitting the given object which is string to
 * array list using the delimiter given in the rule. Ex:
 * <code>"abc:pqr@get(SPLIT()).with(":").param(abc,bcd,pqr,xyz)"</code> having abc:pqr as passed string,this will return ArrayList with
 * abc and pqr
 * 
 *
 */
public class SplitTransformer extends Transformer {

    private static final String DELIMITER = "DELIMITER";
    private String delimiter;

    public SplitTransformer(DataFormat object) {
	super(object);
	// The delimiter is read once here, and getData writes it back only when it is non-null.
	this.delimiter = object.getString(DELIMITER);
    }

    @Override
    public Object transform(Object object) {
	// Any input that is not a String, including null, yields null rather than a list.
	if (object instanceof String) {
	    return StringUtil.splitToList(delimiter, (String) object);
	}
	return null;
    }

    @Override
    public TRANSFORMER_TYPE getTransformerType() {
	return TRANSFORMER_TYPE.SPLIT;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
	DataFormat ro = super.getData(formatter);
	if (delimiter != null) {
	    ro.put(DELIMITER, delimiter);
	}
	return ro;
    }

}

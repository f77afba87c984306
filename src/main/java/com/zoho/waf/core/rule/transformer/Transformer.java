package com.zoho.waf.core.rule.transformer;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Logger;

/**
 * This class is base abstract class for any transformer implementation class. It is used to transform the given object as per the
 * actions that are mentioned in the rule and return the object.
 * 
 *
 */
public abstract class Transformer {

    /**
     * Key with value as the type of the transformer will be added in the transformer data converted via {@code getData()} with this
     * as key.
     */
    public static final String TRANSFORMERTYPE = "TRANSFORMER_TYPE";
    /**
     * value in the data will be added with this as key while crating data object via {@code getData()}
     */
    private static final String TRANSFORMER_ID = "TRANSFORMER_AUTO_ID";
    /**
     * value in the data will be added with this as key while crating data object via {@code getData()}
     */
    private static final String NAME = "NAME";

    private static final Logger LOGGER = Logger.getLogger(SplitTransformer.class.getName());
    private long transformer_id;
    /**
     * Name of the transformer.
     */
    private String name;

    /**
     * Reads the id and name from the same keys getData writes, so getData output can be used to
     * rebuild the transformer.
     */
    public Transformer(DataFormat ro) {
	// getData treats an id of -1 as "no id" and leaves TRANSFORMER_AUTO_ID out of its output.
	this.transformer_id = WAFCommonUtil.toLong(ro.get(TRANSFORMER_ID));
	this.name = ro.getString(NAME);
    }

    /**
     * All the possible transformations that are carried out by the individual transformer are added here.
     */
    public enum TRANSFORMER_TYPE {
	SPLIT
    };

    /**
     * @return name of the transformer object.
     */
    public String getName() {
	return name;
    }

    /**
     * returns the transformer type
     * 
     * @return TRANSFORMER_TYPE
     */
    public abstract TRANSFORMER_TYPE getTransformerType();

    /**
     * transforms the object that is passed and returns the transformed object.
     * 
     * @param object
     *            Object, that has to be passed for transformation object can be any value.{@code Object}.
     * @return Object type of object
     */
    public abstract Object transform(Object object);

    /**
     * converts the state of the instance to {@code DataFormat} object using the{@code FormatFactory} passed in parameter.
     * 
     * @param formatter
     *            type of the of the format{@code FormatFactory}.
     * @return data object
     * @see FormatFactory
     * @see DataFormat
     */
    public DataFormat getData(FormatFactory formatter) {
	// Base fields are written first. Subclasses call this method and add their own keys to the
	// returned object.
	DataFormat ro = formatter.newInstance();
	if (this.transformer_id != -1) {
	    ro.put(TRANSFORMER_ID, this.transformer_id);
	}
	if (this.name != null) {
	    ro.put(NAME, this.name);
	}
	// The type name is always written, so every serialized transformer carries TRANSFORMER_TYPE,
	// for example "SPLIT".
	ro.put(TRANSFORMERTYPE, getTransformerType().name());
	return ro;
    }
}

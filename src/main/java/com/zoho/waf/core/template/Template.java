package com.zoho.waf.core.template;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.core.template.error.TemplateErrorCode;
import com.zoho.waf.core.template.error.TemplateException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * The base class for different types of templates. A template in WAF is a schema which is defined for the objects that are accessed
 * via key based or index based and needs to be validated against same individual rule independently(Validating each values
 * <b>independently</b> against the corresponding rule).
 * 
 *
 */
public class Template {

    public static final String NAME = "NAME";
    /**
     * Key is used to identify the type of validation
     * 
     */
    public static final String TYPE_2 = "TYPE";
    public static final String MAX_SIZE = "MAX_SIZE";
    /**
     * Max size of the template used when no max size is configured.
     */
    private static final int DEFAULT_TEMPLATE_SIZE = 10;
    public static final String KEY = "KEY";
    public static final String INDEX = "INDEX";
    /**
     * Name of the template.
     */
    private String templateName;
    /**
     * max size for the template
     */
    private int maxSize;
    /**
     * Type of validation.
     */
    private String type;

    public Template(DataFormat dataFormat) throws TemplateException {
	this.templateName = dataFormat.getString(NAME);
	// A MAX_SIZE of -1 becomes the default 10. TemplateComponent.setPosition then rejects index
	// ranges beyond 10.
	this.maxSize = WAFCommonUtil.toInt(dataFormat.get(MAX_SIZE));
	if (maxSize == -1) {
	    maxSize = DEFAULT_TEMPLATE_SIZE;
	}
	this.type = dataFormat.getString(TYPE_2);
    }

    public String getType() {
	return type;
    }

    public int getMaxSize() {
	return maxSize;
    }

    public String getTemplateName() {
	return templateName;
    }

    /**
     * Creates a key based or index based template depending on the given type.
     * 
     * @param app
     *            object of {@code WAFApp}
     * @param type
     *            template type, {@code KEY} or {@code INDEX}
     * @param data
     *            template configuration
     * @return the created template
     * @throws TemplateException
     *             if the type is not supported or the template could not be created
     */
    public static Template getInstance(WAFApp app, String type, DataFormat data) throws TemplateException {
	// The type is matched ignoring case, so "key" and "KEY" both build a KeyValueTemplate.
	if (type.equalsIgnoreCase(KEY)) {
	    return new KeyValueTemplate(app, data);
	}
	if (type.equalsIgnoreCase(INDEX)) {
	    return new IndexValueTemplate(app, data);
	}
	throw new TemplateException(TemplateErrorCode.INVALID_TEMPLATE_TYPE);
    }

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
	DataFormat dataFormat = formatter.newInstance();
	if (templateName != null) {
	    dataFormat.put(NAME, templateName);
	}
	if (type != null) {
	    dataFormat.put(TYPE_2, type);
	}
	// After the constructor maxSize is never -1, so MAX_SIZE is always written. A default of 10 is
	// written out as an explicit 10.
	if (maxSize != -1) {
	    dataFormat.put(MAX_SIZE, maxSize);
	}
	return dataFormat;
    }

}

package com.zoho.waf.core.type;

import java.util.List;

/**
 * Describes an operator by its value and symbol. The reference formats default to null when an
 * implementation does not override them.
 */
public interface OperatorInterface {


    String getValue();

    String getSymbol();
    
    default List<? extends ReferenceFormat> getAcceptReferenceFormats(){
    	return null;
    };
}

/*
 * Maps a validated request or response component to the event field reported for it. Any other
 * component type, or a constant not listed in the switches, yields null, so callers must handle a
 * null result.
 */
package com.zoho.waf.core.event.rule.util;

import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition.HTTP_REQUEST_COMPONENT;
import com.zoho.waf.core.type.def.HttpResponseDefinition.HTTP_RESPONSE_COMPONENT;

public final class WAFRuleEventUtil {
    
    public static EventField toEventField(Component component) {
	if(component instanceof HTTP_REQUEST_COMPONENT) {
	    HTTP_REQUEST_COMPONENT reqComponent = (HTTP_REQUEST_COMPONENT) component;
	    switch(reqComponent) {
	        case URI:
	            return EventField.REQUEST_URI;
	        case METHOD:
	            return EventField.METHOD;
	        case PARAM:
	            return EventField.PARAMS;
	        case HEADER:
	            return EventField.REQUEST_HEADERS;
	        case REMOTE_IP:
	            return EventField.REMOTE_IP;
	        // Request components outside these five, such as RESPONSE, fall through to null.
	        default:
	            break;
	    }
	}
	else if(component instanceof HTTP_RESPONSE_COMPONENT) {
	    HTTP_RESPONSE_COMPONENT respComponent = (HTTP_RESPONSE_COMPONENT) component;
	    switch(respComponent) {
	        case STATUS:
	            return EventField.STATUS;
	        case HEADER:
	            return EventField.RESPONSE_HEADERS;
	        default:
	            break;
	    }
	}
	return null;
    }

}

/*
 * Loads Java instrumentation configuration into WAFInstrument, either from a
 * WAFJavaInstrumentation object or from an XML file. For a file, xmlToConfig groups the java-class
 * elements by instrument type, and initConfigFromFile registers each group with WAFInstrument.add.
 * classForName and getSignature handle null input themselves and pass everything else to the
 * WAFInstrumentUtil of the instrumentation library.
 */
package com.zoho.waf.agent.instrumentation.util;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.instrumentation.WAFJavaClass;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.instrumentation.WAFInstrument;
import com.zoho.waf.instrumentation.WAFInstrument.InstrumentType;
import com.zoho.waf.instrumentation.WAFInstrumentException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.XMLDataFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WAFInstrumentUtil {
    
	private static final Logger LOGGER = Logger.getLogger(WAFInstrumentUtil.class.getName());
	
    /**
     * Registers the object's type and classes only when WAFCommonUtil reports the instrumentation
     * agent as loaded. Otherwise it just logs and returns, without registering or throwing. A
     * registration failure is logged and rethrown as WAFAgentException with
     * JAVA_INSTRUMENTATION_INITIALIZATION_FAILED.
     */
    public static void loadJavaInstrumentationConfig(WAFJavaInstrumentation javaInstrumentation) throws WAFAgentException {
    	try {
    		if(WAFCommonUtil.isWAFInstrumentLoaded()) {
        		WAFInstrument.add(javaInstrumentation.getInstrumentType(), javaInstrumentation.getInstrumentClasses());
        		LOGGER.log(Level.INFO, "Instrument config load was successed");
        	} else {
        		LOGGER.log(Level.INFO, "Instrument config load failed due instrumentation agent not loaded.");
        	}
		} catch (WAFInstrumentException e) {
			LOGGER.log(Level.SEVERE, "Instrumentation failed", e);
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.JAVA_INSTRUMENTATION_INITIALIZATION_FAILED, e);
		}
    }
    
    /**
     * Unlike loadJavaInstrumentationConfig, this never throws and does not check whether the agent
     * is loaded. A missing file, a parse error or a registration failure is only logged.
     */
    public static void initConfigFromFile(File instrumentConfigFile) {
    	try {
			Map<InstrumentType, List<WAFJavaClass>> instrumentConfigs = xmlToConfig(new FileInputStream(instrumentConfigFile));
			if(instrumentConfigs != null) {
				try {
					// Types are registered one at a time in map iteration order, and the first
					// failing add skips every remaining type.
					for(InstrumentType type : instrumentConfigs.keySet()) {
		                WAFInstrument.add(type, instrumentConfigs.get(type));
		            }
					LOGGER.log(Level.INFO, "Instrument config load was successed");
				} catch (WAFInstrumentException e) {
					LOGGER.log(Level.SEVERE, "Instrumentation failed", e);
				}
			} else {
				LOGGER.log(Level.SEVERE, "Instrument config load failed");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Instrument config load failed", e);
		}
    }

    /**
     * Expects a root element whose direct children are waf-java-instrumentation elements, each
     * holding java-class children. Returns an empty map, never null, when there are no such
     * elements.
     */
    public static Map<InstrumentType, List<WAFJavaClass>> xmlToConfig(InputStream inputStream) throws SAXException, IOException {
    	Document doc  = XMLUtil.parse(StreamUtil.convertInputStreamAsStringWithTrim(inputStream));
    	Element wafInstrumentsEle = doc.getDocumentElement();
    	Map<InstrumentType, List<WAFJavaClass>> typeToInstrumentClasses = new HashMap<InstrumentType, List<WAFJavaClass>>();
		List<Element> wafInstrumentElements = XMLUtil.getChildElementsByTagName(wafInstrumentsEle,"waf-java-instrumentation");
		if(wafInstrumentElements != null && !wafInstrumentElements.isEmpty()) {
			for (Element wafInstrumentEle : wafInstrumentElements) {
				// A missing type attribute defaults to BYTE. A present one is upper-cased before
				// the enum lookup, so an unknown name makes valueOf throw IllegalArgumentException
				// out of this method.
				InstrumentType type = wafInstrumentEle.hasAttribute("type")? InstrumentType.valueOf(StringUtil.toUpperCase(wafInstrumentEle.getAttribute("type"))) : InstrumentType.BYTE;
				// computeIfAbsent merges blocks that share a type: two BYTE blocks with 2 and 3
				// java-class children give a single BYTE entry holding 5 classes.
				List<WAFJavaClass> instrumentClasses = typeToInstrumentClasses.computeIfAbsent(type, k -> new ArrayList<>());
				for (Element classElement : XMLUtil.getChildElementsByTagName(wafInstrumentEle,"java-class")) {
					DataFormat classFormat = new XMLDataFormat(classElement);
					WAFJavaClass instrumentClass = new WAFJavaClass(classFormat);
					instrumentClasses.add(instrumentClass);
				}
			}
		}
		return typeToInstrumentClasses;
    }
    
    /**
     * Returns null both for a null name and when the delegate throws ClassNotFoundException, so
     * callers test for null rather than catching.
     */
    public static Class<?> classForName(String className, ClassLoader classLoader) {
    	if(className == null) {
    		return null;
    	}
		try {
			return com.zoho.waf.instrumentation.util.WAFInstrumentUtil.classForName(className, classLoader);
		} catch (ClassNotFoundException e) {
			// unknown classes resolve to null
		}
		return null;
	}
    
    /**
     * A null signature maps to the empty parameter list "()" without calling the delegate.
     */
    public static String getSignature(String signature) {
		if(signature == null) {
			return "()";
		}
		return com.zoho.waf.instrumentation.util.WAFInstrumentUtil.getSignature(signature);
	}
	
	/**
	 * Manual entry point: loads the config from a fixed file, then opens a connection to a local
	 * HTTP server and reads its response code, which is what sends the request.
	 */
	public static void main(String[] args) throws FileNotFoundException, SAXException, IOException {
		File instrumentConfigFile = new File("/home/example/development/repository/webapp/webapps/webapp/WEB-INF/conf/waf-instruments.xml");
		initConfigFromFile(instrumentConfigFile);
		URL url = new URL("http://localhost:8080");
        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection(); 
        httpCon.getResponseCode();
	}
	
}

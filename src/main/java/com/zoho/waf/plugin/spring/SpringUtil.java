/*
 * Builds an XML description of every Spring MVC route. For each handler in the request mapping
 * table, it emits one app-http-api element per URL pattern and HTTP method. Each element carries
 * param children for the handler's @RequestParam arguments. The mapping bean is fetched through
 * SpringContext on each call, and any failure is logged and yields null instead of an exception.
 */
package com.zoho.waf.plugin.spring;

import com.zoho.waf.util.XMLUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SpringUtil 
{
	private static final Logger LOGGER = Logger.getLogger(SpringUtil.class.getName());
	
	private static SpringRequestHandlerMapping getRequestHandler()
	{
		return SpringContext.getBean(SpringRequestHandlerMapping.class);
	}
	
	public static String getAllAPIsInXML()
	{
		SpringRequestHandlerMapping handlerMapping = getRequestHandler();
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("api");
			doc.appendChild(rootElement);
			// Keys describe the patterns and methods a route matches; values give the handler
			// whose parameters are inspected.
			Map<RequestMappingInfo, HandlerMethod> map = handlerMapping.getHandlerMethods().getHandlerMethods();
			for(RequestMappingInfo mapInfo : map.keySet())
			{
				// Collected once per handler and reused for every pattern and method pair below.
				List<Element> params = new ArrayList<>();
				for(MethodParameter param : map.get(mapInfo).getMethodParameters())
				{
					RequestParam requestParamAnnotation = param.getParameterAnnotation(RequestParam.class);
					if(requestParamAnnotation!=null)
					{
						Element paramElement = doc.createElement("param");
						paramElement.setAttribute("name", requestParamAnnotation.value());
						params.add(paramElement);
					}
				}
				Set<String> urlsPatterns = mapInfo.getPatternsCondition().getPatterns();
				Set<RequestMethod> methods = mapInfo.getMethodsCondition().getMethods();
				if(methods.isEmpty())
				{
					// an empty method condition matches every HTTP method
					methods = EnumSet.allOf(RequestMethod.class);
				}
				
				// Emits the cross product: a handler mapped to /a and /b with GET and POST yields
				// four elements, and one with no method condition yields one element per
				// RequestMethod constant.
				for(String urlPattern:urlsPatterns)
				{
					for(RequestMethod method : methods)
					{
						Element apiElement = doc.createElement("app-http-api");
						apiElement.setAttribute("name", urlPattern);
						apiElement.setAttribute("protocol", "http");
						apiElement.setAttribute("path", urlPattern);
						apiElement.setAttribute("method", method.toString());
						if(params.size()>0)
						{
							for(Element paramElement: params)
							{
								// each API element gets its own copy; appendChild would move the node
								apiElement.appendChild(paramElement.cloneNode(true));
							}
						}
						rootElement.appendChild(apiElement);
					}
				}
			}
			// If serialization or any step above throws, control falls through to the null return.
			return XMLUtil.toString(doc);	
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Getting APIs of spring application failed.",ex);
		}
		return null;
	}
}

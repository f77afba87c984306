/*
 * Wraps a servlet response so the firewall can read its status, headers and body as components,
 * and routes writer output through HttpAPIResponsePrintWriterWrapper bound to the originating
 * request. getParsedComponentValue computes each response component once and caches it in
 * parsedObjects, so later lookups for the same component get the first value. The commit flag lets
 * callers mark the response committed independently of the container.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.lib.httpapiaccess.HttpAPIResponsePrintWriterWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WAFResponseWrapper extends HttpServletResponseWrapper implements HttpResponseDefinition
{
	private WAFRequestWrapper request;
	/**
	 * Once set true, isCommitted reports true even if the underlying response has not been
	 * committed.
	 */
	private boolean commit = false;
	private static final Logger LOGGER = Logger.getLogger(WAFResponseWrapper.class.getName());
	private Map<Component,ParsedObject> parsedObjects = new HashMap<>();
	private PrintWriter printWriter;
	
	public WAFResponseWrapper(WAFRequestWrapper request, HttpServletResponse response) 
	{
		super(response);
		this.request = request;
	}

	@Override
	public void setBody(Object body) 
	{
		
	}

	@Override
	public Object getBody() throws IOException 
	{
		// Servlet containers throw IllegalStateException from getOutputStream once getWriter has
		// been used; the BODY case in getParsedComponentValue logs that and leaves the value null.
		return super.getOutputStream();
	}

	@Override
	public Map<String, String[]> getHeaders() 
	{
		Map<String,String[]> headers = new HashMap<>();
		for(String headerName : super.getHeaderNames())
		{
			headers.put(headerName,super.getHeaders(headerName).toArray(new String[0]));
		}
		return headers;
	}

	@Override
	public void setCommitted(boolean commit) 
	{
		this.commit = commit;
	}

	@Override
	public boolean isCommitted() 
	{
		if(!commit)
		{	
			return super.isCommitted();
		}
		return true;
	}

	@Override
	public Object getValue() 
	{
		return super.getResponse();
	}

	@Override
	public long getContentLength() 
	{
		return -1;
	}

	@Override
	public PrintWriter getWriter() throws IOException
	{
		// Created lazily once and reused, so every caller writes through the same wrapper; the
		// conversion to IOException carries over only the message.
		if(printWriter==null) {
			try {
				printWriter = new HttpAPIResponsePrintWriterWrapper(request,super.getWriter());
			} catch (AttackProtectionException e) {
				throw new IOException(e.getMessage());
			}
		}
		return printWriter;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if(component instanceof HTTP_RESPONSE_COMPONENT)
		{
			HTTP_RESPONSE_COMPONENT responseComponent = (HTTP_RESPONSE_COMPONENT)component;
			ParsedObject parsedObject = parsedObjects.get(responseComponent);
			// A null value is still wrapped and cached, so a failed BODY lookup is not retried on
			// later calls.
			if(parsedObject==null)
			{
				Object value=null;
				switch (responseComponent) 
				{
				case STATUS:
					value = this.getStatus();
					break;
				case HEADER:
					value = this.getHeaders();
					break;
				case BODY:
					try
					{
						value=this.getBody();
					}catch (IOException | IllegalStateException e) {
						LOGGER.log(Level.SEVERE,"Getting response body fail with exception: {0}",e.getMessage());
					}
					break;
				default:
					break;
				}
				parsedObject = new ParsedObject(value);
				parsedObjects.put(responseComponent,parsedObject);
			}
			return parsedObject;
		}
		
		return null;
	}
}

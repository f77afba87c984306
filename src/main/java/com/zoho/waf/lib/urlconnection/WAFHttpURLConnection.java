/*
 * Checks an outgoing HttpURLConnection before use, when an instrumentation hook passes the
 * connection and its URL in a parameter map. call returns at once until the agent proxy reports it
 * is initialised. It then builds an HttpURLConnectionRequest for the URL and runs
 * HttpAccess.before on it. A thread-local marker makes a repeat call for the same connection on
 * the same thread return early while the first check runs, and the listed failures are rethrown as
 * WAFInstrumentClassException.
 */
package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.error.ResourceAccessException;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.util.MapUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class WAFHttpURLConnection implements WAFExecutor 
{
	private static final ThreadLocal<HttpURLConnection> INTERCEPTED = new ThreadLocal();
	
	@Override
	public void call(Map<String, Object> params) 
	{
		if(!WAFAgentProxy.isInstanceInitialised())
		{
			return;
		}
		
		HttpURLConnection connection = (HttpURLConnection) params.get(PARAM_CONST.CONNECTION.getValue());
		// This is an identity check, so only the very same connection object is skipped. This
		// early return leaves the marker in place for the outer call's finally block to clear.
		if((INTERCEPTED.get() == connection ) )
		{
			return;
		}
		else
		{
			INTERCEPTED.set(connection);
		}
	    URL url = (URL) params.get(PARAM_CONST.URL.getValue());
	    try
		{
	    	HttpURLConnectionRequest request = new HttpURLConnectionRequest(url){
		    	public Map<String, String[]> getHeaderMap() 
		    	{
		    		return MapUtil.valueListToArray(connection.getRequestProperties());
		    	}
		    	 
			};
			
			HttpAccess httpAccess = new HttpAccess(request);
		    httpAccess.before();
		} 
		catch (RuntimeException | URLConnectionException | ResourceAccessException exception) 
		{
			throw new WAFInstrumentClassException(exception);
		}
		
		finally
		{
			INTERCEPTED.remove();
		}
	}	
	
	private static enum PARAM_CONST
	{
		URL("url"),CONNECTION("connection");

		String value = null;

		PARAM_CONST(String value)
		{
			this.value = value;
		}

		public String getValue()
		{
			return this.value;
		}
	}
}

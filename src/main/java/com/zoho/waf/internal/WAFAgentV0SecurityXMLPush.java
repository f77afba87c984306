/*
 * Wraps the inherited POST call with a fixed endpoint path and keeps the hash array given at
 * construction; push runs doCall, so server call and agent errors reach the caller.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/*
 * Agent server call to the data sync endpoint for the security xml files.
 */

public class WAFAgentV0SecurityXMLPush extends WAFAgentServerPostCall
{ 
	private JSONArray hashes;

	public WAFAgentV0SecurityXMLPush( WAFAgentProxy agent, JSONArray hashes ) 
	{
		super( agent,"/waf/agent/v1/app/dataSync" );
		this.hashes = hashes;
		initBodyParams();
	}

	private void initBodyParams(  )
	{
		Map<String, String> bodyParams = new HashMap<>();
	}

	public void push() throws WAFAgentServerCallException, WAFAgentException { doCall(); }
}

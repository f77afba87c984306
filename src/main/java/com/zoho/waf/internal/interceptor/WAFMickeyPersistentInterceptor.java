/*
 * Persistence interceptor that runs a MickeyDBAccess for a request before handing the request to
 * the base interceptor. It does this only when the operation type is not 604 and the agent proxy
 * is initialised; otherwise it goes straight to the base.
 */
package com.zoho.waf.internal.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.interceptor.BasePersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.lib.error.ResourceAccessException;

public class WAFMickeyPersistentInterceptor extends BasePersistenceInterceptor {

	public String getInterceptorName() {
		return WAFMickeyPersistentInterceptor.class.getName();
	}
	
	@Override
	public Object process(PersistenceRequest prequest) throws DataAccessException {
		
		if(prequest.getOperationType() != 604 && WAFAgentProxy.isInstanceInitialised()) {	
			try {
				MickeyDBAccess mickeyDBAccess = new MickeyDBAccess(prequest);
				// This runs before super.process. If before() fails, its ResourceAccessException
				// is rethrown as a DataAccessException carrying only the message, and the request
				// is never processed.
				mickeyDBAccess.before();
			} catch(ResourceAccessException e) {
				throw new DataAccessException(e.getMessage());
			}
		}
		return super.process(prequest);
	}
	
}

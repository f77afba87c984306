/*
 * Turns a persistence request into per-table DB resource access records for a WAFAppAPI. The
 * request is held from construction. When the DBAccess hook trackAPIResourceAccess runs, each
 * table in the request is added together with the request's operation type.
 */
package com.zoho.waf.internal.interceptor;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.lib.dbaccess.DBAccess;
import com.zoho.waf.lib.error.ResourceAccessErrorCode;
import com.zoho.waf.lib.error.ResourceAccessException;

import java.util.Set;

public class MickeyDBAccess extends DBAccess {

	private PersistenceRequest prequest;

	public MickeyDBAccess(PersistenceRequest prequest) throws ResourceAccessException {
		super();
		this.prequest = prequest;
	}
	
	@Override
	protected void trackAPIResourceAccess(WAFAppAPI appAPI) throws ResourceAccessException {
		try {
			// A null table list records nothing. A DataAccessException raised while reading the
			// request becomes a ResourceAccessException with the discovery-failed code.
			Set<String> tableList = prequest.getTableList();
			if(tableList != null) {
				for (String tableName : tableList) {
					MickeyDBResourceAccess dbAccess = new MickeyDBResourceAccess(tableName, prequest.getOperationType());
					appAPI.addDBResourceAccess(dbAccess);
				}
			}
		} catch (DataAccessException e) {
			throw new ResourceAccessException(ResourceAccessErrorCode.RESOURCE_ACCESS_DISCOVERY_FAILED);
		}
	}
}

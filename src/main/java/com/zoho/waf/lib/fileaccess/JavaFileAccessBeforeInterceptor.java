/*
 * Runs before an instrumented file operation, rebuilding a DiskFileAccess from the "Path" and
 * "AccessType" parameters and calling its before step. Failures while building it or running
 * before are wrapped in WAFInstrumentClassException and thrown out of call.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.error.ResourceAccessException;
import com.zoho.waf.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class JavaFileAccessBeforeInterceptor implements WAFExecutor {

	private enum PARAM_CONST {

		PATH("Path"), ACCESS_TYPE("AccessType");
		
		String value;
		
		PARAM_CONST(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}

	@Override
	public void call(Map<String, Object> params) {
		// Skips all work until the agent instance has been initialised.
		if(!WAFAgentProxy.isInstanceInitialised()) {
			return;
		}
		try {
			Object pathObj = params.get(PARAM_CONST.PATH.getValue());
			String accessTypeAsString = (String) params.get(PARAM_CONST.ACCESS_TYPE.getValue());
			// Upper-cased before valueOf, so "update" becomes UPDATE.
			DiskFileDefinition.ACCESS_TYPE accessType = DiskFileDefinition.ACCESS_TYPE.valueOf(StringUtil.toUpperCase(accessTypeAsString));

			DiskFileAccess diskFileAccess;
			// Accepts the path as a File, otherwise casts it to String.
			if (pathObj instanceof File) {
				diskFileAccess = new DiskFileAccess((File) pathObj, accessType);
			} else {
				diskFileAccess = new DiskFileAccess((String) pathObj, accessType);
			}

			diskFileAccess.before();
		} catch (ResourceAccessException | IOException exception) {
			throw new WAFInstrumentClassException(exception);
		}
	}
}

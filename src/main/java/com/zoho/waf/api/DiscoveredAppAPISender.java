/*
 * Posts an app's discovered API definitions to the agent server path /waf/agent/discoveredApi.
 * send adds the portal ID and appId query parameters and the JSON content-type header, then runs
 * the inherited doCall. writeBody streams every API of every protocol configuration as one flat
 * JSON array. Any failure, including Errors, is logged and not rethrown, so callers of send get no
 * failure signal.
 */
package com.zoho.waf.api;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.util.constant.CommonConstant;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.FormatFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.json.JSONWriter;

public class DiscoveredAppAPISender extends WAFAgentServerPostCall {

	private static final Logger LOGGER = Logger.getLogger(DiscoveredAppAPISender.class.getName());

	private WAFApp app;

	public DiscoveredAppAPISender(WAFAgentProxy agentProxy, WAFApp app) {
		super(agentProxy, "/waf/agent/discoveredApi");
		this.app = app;
	}

	public WAFApp getWAFApp() {
		return this.app;
	}

	private void initParams() {
		addPortalIdToQueryParam();
		addQueryParam("appId", String.valueOf(getWAFApp().getAppAutoId()));
	}

	private void initHeaders() {
		addJsonRequestContentTypeHeader();
	}

	@Override
	protected void writeBody(OutputStream os) throws IOException, GeneralException {
		// The body is encoded with CommonConstant.STD_CHARSET.
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(os, CommonConstant.STD_CHARSET);
		JSONWriter jsonWriter = new JSONWriter(outputStreamWriter);

		WAFAppAPIConfiguration apiConfiguration = app.getAppAPIConfiguration();

		jsonWriter.array();
		for (WAFAppAPIConfiguration config : apiConfiguration.getProtocolConfiguration().values()) {
			for (WAFAppAPI appAPI : config.getConfigurations()) {
				// Each API's JSON form is written as is, so the array holds one object per API
				// across all protocols.
				JSONObject appAPIObj = (JSONObject) appAPI.getData(FormatFactory.JSON).getOriginal();
				jsonWriter.value(appAPIObj);
			}
		}
		jsonWriter.endArray();
		// Flushing pushes the buffered JSON into the stream, which is left open here.
		outputStreamWriter.flush();
	}

	public void send() {
		try {
			initParams();
			initHeaders();
			doCall();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "API discovery notify failed with exception: {0}", e.toString());
		} catch (Throwable t) {
			LOGGER.log(Level.SEVERE, "API discovery notify failed with exception: {0}", t.toString());
		}
	}
}

/*
 * Records one HTTP API call: its definition, its response, timing, the matched rule, uploaded
 * files and, through the inherited tracker, the verdict and attacks. getTrackedHttpAPIAccess packs
 * all of this into one HttpAPIAccess.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.api.http.HttpAPIAccess;
import com.zoho.waf.api.http.HttpAPIFileUpload;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.ArrayList;
import java.util.List;

public class HttpAPIAccessTracker extends AbstractStatusTracker implements HttpAccessTracker {

	private HttpAPIDefinition apiDefinition;
	private HttpResponseDefinition response;

	/**
	 * Timing starts when the tracker is built, and endTime stays 0 until apiTransactionCompleted
	 * runs, so getTimeTaken only has meaning after that call.
	 */
	private long startTime = System.currentTimeMillis();
	private long endTime;
	private WAFAppHttpAPI httpAPIRule;
	private List<HttpAPIFileUpload> fileuploads;

	public HttpAPIAccessTracker(HttpAPIDefinition apiDefinition) {

		this.apiDefinition = apiDefinition;
		// apiDefinition must not be null, and its response is captured once here.
		this.response = apiDefinition.getResponse();

	}

	public HttpAPIDefinition getApiDefinition() {
		return apiDefinition;
	}

	public WAFAppHttpAPI getHttpAPIRule() {
		return httpAPIRule;
	}

	public void apiTransactionCompleted(){
		this.endTime = System.currentTimeMillis();
	}

	public void setHttpAPIRule(WAFAppHttpAPI httpAPIRule) {
		this.httpAPIRule = httpAPIRule;
	}

	public void trackFileUpload(HttpAPIFileUpload fileUpload) {
		// The list stays null until the first upload, so the snapshot receives null when no file
		// was uploaded.
		if(fileuploads == null) {
			fileuploads = new ArrayList<HttpAPIFileUpload>();
		}
		fileuploads.add(fileUpload);
	}

	private long getTimeTaken() {
		return endTime - startTime;
	}

	public HttpAPIAccess getTrackedHttpAPIAccess() {
		return new HttpAPIAccess(apiDefinition, response, startTime,getTimeTaken(), httpAPIRule, getTrackedStatus(), getBlockedAttacks(), getSuspectedAttacks(), fileuploads);
	}

}

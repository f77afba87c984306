/*
 * Adds file-upload recording to status tracking and exposes a shared no-op instance.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.api.http.HttpAPIFileUpload;

public interface HttpAccessTracker extends WAFStatusTracker {
	
	public HttpAccessTracker DEFAULT_DUMMY_TRACKER = new DummyHttpAccessTracker();

	public void trackFileUpload(HttpAPIFileUpload fileUpload);

}

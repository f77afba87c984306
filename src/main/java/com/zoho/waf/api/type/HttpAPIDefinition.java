package com.zoho.waf.api.type;

import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.WAFPrincipal;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

/**
 * The HTTP request that every API validator works on. Beside the request it records what has been validated
 * (parameters, headers, cookies), the uploaded files, the matched app API and the authenticated principal.
 */
public interface HttpAPIDefinition extends APIDefinition, HttpRequestDefinition {

	@Override
	public default PROTOCOL getAPIProtocol() {
		return PROTOCOL.HTTP;
	}

	/** The path inside the application: servlet path and path info, without the context path */
	public String getPath();

	public void setTraceId(String traceId);

	public void setClientId(String clientId);

	public void setMethod(String method);

	public String getValidatedQueryParameter(String paramName);

	public String[] getValidatedQueryParameters(String paramName);

	public String getValidatedBodyParameter(String paramName);

	public String[] getValidatedBodyParameters(String paramName);

	public String getValidatedParameter(String paramName);

	public void addValidatedQueryParam(String paramName, String paramValue);

	public void addValidatedBodyParam(String paramName, String paramValue);

	public void addValidatedParam(String paramName);

	public boolean isValidatedParam(String paramName);

	public void addValidatedHeader(String headerName);

	public boolean isValidatedHeader(String headerName);

	public void addValidatedCookie(String cookieName);

	public boolean isValidatedCookie(String cookieName);

	public boolean isMultiPartRequest();

	public void addUploadedFile(String fieldName, UploadedFileItem file);

	public void addBodyParam(String name, String value);

	public long getContentLengthFromHeader();

	/** Deletes the temporary files of the request */
	public void clean();

	public WAFAppAPI getAppAPI();

	public void setAppAPI(WAFAppAPI appAPI);

	public WAFPrincipal getRemoteUserPrincipal();

	public Token getAuthenticatedToken();

	/** Whether the request comes from a browser session */
	public boolean isWebHttpAPI();

	/** Whether the request may change data: not GET or HEAD */
	public boolean isWriteAPI();

	public void setHIPVerified(boolean isHIPVerified);

	public boolean isHIPVerified();
}

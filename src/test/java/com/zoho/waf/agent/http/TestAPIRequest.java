/*
 * Presents a request described as JSON to the agent. Core's HttpRequest reads the fields (DOMAIN,
 * URI, METHOD, REMOTE_IP, query_param, body_param and any key a test adds, such as SCHEME, BODY or
 * cookie). This class keeps, in plain fields, what the HttpAPIDefinition and AuthenticateAPI
 * interfaces ask to store: validated parameters and names, uploaded files, the principal, the app
 * API and the HIP flag. data builds the JSON, of wraps it in a JSONDataFormat and upload adds a
 * file, so tests may edit the JSON between data and of. The nested TestResponse captures whatever
 * the agent writes back.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.auth.WAFPrincipal;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.core.type.FormData;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.JSONDataFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The request definition the servlet wrapper gives the agent, over core's HttpRequest, with a response to write to. */
public class TestAPIRequest extends HttpRequest implements HttpAPIDefinition, AuthenticateAPI {

	/**
	 * One map serves query, body and plain lookups, so a query parameter and a body parameter of
	 * the same name overwrite each other and the last add wins.
	 */
	private final Map<String, String> validatedParams = new HashMap<>();
	/**
	 * Parameters, headers and cookies share one set and the p:, h: and c: prefixes keep them
	 * apart: addValidatedHeader("q") stores h:q, so isValidatedParam("q"), which looks for p:q,
	 * stays false.
	 */
	private final Set<String> validatedNames = new HashSet<>();
	/**
	 * Keyed by field name with a list per field, since one field may carry several files.
	 */
	private final Map<String, List<UploadedFileItem>> files = new HashMap<>();
	private Principal principal;
	private WAFAppAPI appAPI;
	private boolean hipVerified;

	/**
	 * The response is set in the constructor so it exists before the agent writes headers or a
	 * captcha image to it.
	 */
	public TestAPIRequest(DataFormat data) throws IOException {
		super(data);
		setResponse(new TestResponse());
	}

	/** The data of a request from the remote address: its name=value pairs are query parameters of a GET, else body parameters */
	public static JSONObject data(String remoteIP, String method, String uri, String... params) {
		// The domain is fixed; only the address, method, path and pairs vary.
		JSONObject data = new JSONObject().put("DOMAIN", "shop.example").put("URI", uri).put("METHOD", method).put("REMOTE_IP", remoteIP);
		JSONArray values = new JSONArray();
		// Arguments are read in name, value pairs: ("q", "a", "sort", "d") gives two entries, and
		// an odd count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i += 2) {
			values.put(new JSONObject().put("NAME", params[i]).put("VALUE", params[i + 1]));
		}
		// Both keys are always present and one array is always empty; the match is case-sensitive,
		// so a lowercase get puts its pairs in the body.
		boolean get = "GET".equals(method);
		return data.put("query_param", get ? values : new JSONArray()).put("body_param", get ? new JSONArray() : values);
	}

	/** A POST to /upload with the file of this name and content, written in the directory, as the field doc */
	public static TestAPIRequest upload(Path dir, String fileName, String content) throws Exception {
		// No pairs are passed, so the only content the request carries is the file added below
		// under the field doc.
		TestAPIRequest request = of("127.0.0.1", "POST", "/upload");
		FormData formData = new FormData(new JSONDataFormat(new JSONObject().put("FIELD_NAME", "doc").put("FILE_NAME", fileName)
				.put("CONTENT", content).put("HEADER", new JSONObject())));
		// The content is written to a file of that name in the directory, and writeString
		// overwrites one left there by an earlier call.
		request.addUploadedFile("doc", new UploadedFileItem(formData, Files.writeString(dir.resolve(fileName), content).toFile()));
		return request;
	}

	public static TestAPIRequest of(JSONObject data) throws IOException {
		return new TestAPIRequest(new JSONDataFormat(data));
	}

	public static TestAPIRequest of(String remoteIP, String method, String uri, String... params) throws IOException {
		return of(data(remoteIP, method, uri, params));
	}

	/**
	 * The path the agent matches is the whole URI, matrix part included.
	 */
	@Override public String getPath() { return getURI(); }
	/**
	 * Trace and client ids handed to the request are dropped; tests read the trace id from
	 * WAFAPITransaction instead.
	 */
	@Override public void setTraceId(String traceId) { }
	@Override public void setClientId(String clientId) { }
	@Override public String getValidatedQueryParameter(String name) { return validatedParams.get(name); }
	/**
	 * Unlike the single-value getters, the plural ones return the raw parameter values rather than
	 * validated ones, and null when the request has no such map.
	 */
	@Override public String[] getValidatedQueryParameters(String name) { return getQueryParameterMap() != null ? getQueryParameterMap().get(name) : null; }
	@Override public String getValidatedBodyParameter(String name) { return validatedParams.get(name); }
	@Override public String[] getValidatedBodyParameters(String name) { return getBodyParameterMap() != null ? getBodyParameterMap().get(name) : null; }
	@Override public String getValidatedParameter(String name) { return validatedParams.get(name); }
	@Override public void addValidatedQueryParam(String name, String value) { validatedParams.put(name, value); }
	@Override public void addValidatedBodyParam(String name, String value) { validatedParams.put(name, value); }
	@Override public void addValidatedParam(String name) { validatedNames.add("p:" + name); }
	@Override public boolean isValidatedParam(String name) { return validatedNames.contains("p:" + name); }
	@Override public void addValidatedHeader(String name) { validatedNames.add("h:" + name); }
	@Override public boolean isValidatedHeader(String name) { return validatedNames.contains("h:" + name); }
	@Override public void addValidatedCookie(String name) { validatedNames.add("c:" + name); }
	@Override public boolean isValidatedCookie(String name) { return validatedNames.contains("c:" + name); }
	/**
	 * A request counts as multipart only once a file is added, and getUploadedFiles returns null
	 * rather than an empty map while there are none.
	 */
	@Override public boolean isMultiPartRequest() { return !files.isEmpty(); }
	@Override public void addUploadedFile(String fieldName, UploadedFileItem file) { files.computeIfAbsent(fieldName, k -> new ArrayList<>()).add(file); }
	@Override public Map<String, List<UploadedFileItem>> getUploadedFiles() { return files.isEmpty() ? null : files; }
	@Override public void addBodyParam(String name, String value) { }
	@Override public long getContentLengthFromHeader() { return getContentLength(); }
	@Override public void clean() { }
	@Override public WAFAppAPI getAppAPI() { return appAPI; }
	@Override public void setAppAPI(WAFAppAPI appAPI) { this.appAPI = appAPI; }
	/**
	 * Only a WAFPrincipal is returned; a principal of any other type yields null here, and so no
	 * token below.
	 */
	@Override public WAFPrincipal getRemoteUserPrincipal() { return principal instanceof WAFPrincipal ? (WAFPrincipal) principal : null; }
	@Override public Token getAuthenticatedToken() { return getRemoteUserPrincipal() != null ? getRemoteUserPrincipal().getToken() : null; }
	@Override public boolean isWebHttpAPI() { return false; }
	/**
	 * Every method other than GET and HEAD counts as a write, so the POST to /profile does.
	 */
	@Override public boolean isWriteAPI() { return !"GET".equals(getMethod()) && !"HEAD".equals(getMethod()); }
	@Override public void setHIPVerified(boolean hipVerified) { this.hipVerified = hipVerified; }
	@Override public boolean isHIPVerified() { return hipVerified; }
	@Override public Principal getUserPrincipal() { return principal; }
	@Override public void setUserPrincipal(Principal principal) { this.principal = principal; }
	/**
	 * Any principal, whatever its type, makes the request authenticated.
	 */
	@Override public boolean isAuthenticated() { return principal != null; }

	@Override
	public boolean isUserAuthorized(String role) {
		// Roles are read only from a UserPrincipal; a principal of another type is never
		// authorized.
		return principal instanceof UserPrincipal && ((UserPrincipal) principal).getRoles().contains(role);
	}

	/**
	 * Records what the agent writes back so tests can read the status, content type, headers and
	 * the bytes of the output stream.
	 */
	static class TestResponse implements HttpResponseDefinition {
		final Map<String, String[]> headers = new HashMap<>();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final StringWriter text = new StringWriter();
		/**
		 * Starts at 200, so a response whose status the agent never sets still reads as success.
		 */
		int status = 200;
		String contentType;
		boolean committed;

		@Override public void setContentType(String contentType) { this.contentType = contentType; }
		@Override public int getStatus() { return status; }
		@Override public void setStatus(int status) { this.status = status; }
		@Override public void setBody(Object body) { }
		/**
		 * Each call wraps the same StringWriter, so text from several writers collects in one
		 * place, which getBody and getValue return.
		 */
		@Override public PrintWriter getWriter() { return new PrintWriter(text, true); }
		@Override public OutputStream getOutputStream() { return out; }
		@Override public Object getBody() { return text.toString(); }
		@Override public String getCharacterEncoding() { return "UTF-8"; }
		@Override public String getContentType() { return contentType; }
		/**
		 * Counts only the bytes of the output stream; text written through the writer is not
		 * included.
		 */
		@Override public long getContentLength() { return out.size(); }
		@Override public Map<String, String[]> getHeaders() { return headers; }
		@Override public void setHeader(String name, String value) { headers.put(name, new String[] { value }); }
		/**
		 * addHeader replaces like setHeader, so each name keeps only its last value in a
		 * one-element array, which is why tests read index 0.
		 */
		@Override public void addHeader(String name, String value) { headers.put(name, new String[] { value }); }
		@Override public void setCommitted(boolean committed) { this.committed = committed; }
		@Override public boolean isCommitted() { return committed; }
		@Override public Object getValue() { return text.toString(); }
		@Override public void setParsedComponentValue(com.zoho.waf.core.type.Component component, com.zoho.waf.core.validator.ParsedObject value) { }
		@Override public com.zoho.waf.core.validator.ParsedObject getParsedComponentValue(com.zoho.waf.core.type.Component component) { return null; }
	}
}

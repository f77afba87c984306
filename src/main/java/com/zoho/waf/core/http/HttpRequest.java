/*
 * Models an HTTP request, filled either through setters or from a DataFormat keyed by request
 * component names, and written back to a DataFormat by getData. Parameters are held either as one
 * combined map or as separate query and body maps, and each path checks the combined map first.
 * Several getters compute a value on first call and keep it (merged parameters, content type,
 * charset, input stream, parsed component values), and later setters do not reset these, so
 * setters must run before the matching getters. Assigning multipart body data also appends a
 * Content-Type header carrying the boundary.
 */
package com.zoho.waf.core.http;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.util.TypeInstanceUtil;
import com.zoho.waf.core.util.MultiPartFormData;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.MapUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.waf.util.json.JSONFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class HttpRequest implements HttpRequestDefinition {

	
	public static final String COMPONENT_NAME = "NAME";
	public static final String COMPONENT_VALUE = "VALUE";
	/**
	 * Used by getInputStream when no charset can be taken from the content type.
	 */
	public static final Charset DEFAULT_BODY_CHARSET = StandardCharsets.ISO_8859_1;
	public static final String DEFAULT_REQUEST_METHOD = "GET";
	/**
	 * Cache per component, filled by setParsedComponentValue or lazily by getParsedComponentValue;
	 * entries are never removed or refreshed.
	 */
	private Map<Component, ParsedObject> parsedObjects = new HashMap<>();
	private String scheme;
	private String serverName;
	private int serverPort;
	private String uri;
	private String path;
	private String queryString;
	private String remoteAddr;
	private String requestMethod = DEFAULT_REQUEST_METHOD; // default to
																// GET
	private Map<String, String[]> allParameterMap;
	/**
	 * Combined parameters; when set, the constructor skips the query and body maps and getData
	 * writes only this map.
	 */
	private Map<String, String[]> parameterMap;
	private Map<String, String[]> queryParameterMap;
	private Map<String, String[]> bodyParameterMap;
	/**
	 * The constructor replaces this with the parsed header map, which can be null, so header
	 * methods check for null before use.
	 */
	private Map<String, String[]> headerMap = new HashMap<>();
	private String contentType;
	private Object body;
	private String charEncoding;
	private MultiPartFormData multiPartFormatData;
	private Map<String, String> cookies = new HashMap<>();
	private Map<String, List<UploadedFileItem>> uploadedFiles = new HashMap<>();
	private HttpResponseDefinition response;
	/**
	 * Stream built once from a String body and returned again on later calls.
	 */
	private InputStream inpustream;

	public HttpRequest() {};
	/**
	 * Reads each component under its getName() key; method stays GET when absent, and body,
	 * headers and cookies get their own parsing below.
	 */
	public HttpRequest(DataFormat inputRO) throws IOException {
		//parse data based on required and available component
		this.serverName = inputRO.getString(HTTP_REQUEST_COMPONENT.DOMAIN.getName());
		this.uri = inputRO.getString(HTTP_REQUEST_COMPONENT.URI.getName());
		this.serverPort = WAFCommonUtil
				.toInt(inputRO.get(HTTP_REQUEST_COMPONENT.PORT.getName()));
		// PATH is read only when no URI is given; getURI falls back to it, while getData writes
		// both as stored.
		if(uri == null) {
			this.path = inputRO.getString("PATH");
		}
		if (inputRO.getString(HTTP_REQUEST_COMPONENT.METHOD.getName()) != null) {
			this.requestMethod = inputRO
					.getString(HTTP_REQUEST_COMPONENT.METHOD.getName());
		}
		// PARAM takes precedence: the separate QUERY_PARAM and BODY_PARAM entries are read only
		// when no PARAM child collection is returned.
		Map<String, String[]> parameterMap = parseMapDataFormat(inputRO,
				HTTP_REQUEST_COMPONENT.PARAM.getName());
		if (parameterMap != null) {
			setParameterMap(parameterMap);
		} else {
			setQueryParameterMap(parseMapDataFormat(inputRO,
					HTTP_REQUEST_COMPONENT.QUERY_PARAM.getName()));
			setBodyParameterMap(parseMapDataFormat(inputRO,
					HTTP_REQUEST_COMPONENT.BODY_PARAM.getName()));
		}
		// Header names are stored as received, not lower-cased, which is why getHeader tries the
		// exact name before the lower-cased one.
		this.headerMap = parseMapDataFormat(inputRO, HTTP_REQUEST_COMPONENT.HEADER.getName());
		// inputRO is non-null here, so cookies ends up as a map, empty when no cookie entries
		// exist.
		this.cookies = parseMapDataFormatToCookie(inputRO);
		// A nested body format is tried first; a plain string body is handled in the else branch.
		DataFormat bodyDataFormat = inputRO.getFirstChildAsFormat(HTTP_REQUEST_COMPONENT.BODY.getName());
		if(bodyDataFormat != null) {
			Object bodyObject = TypeInstanceUtil.getInstance(bodyDataFormat); 
			// A collection result is treated as form-data parts and regrouped by field name, which
			// also sets the multipart Content-Type header.
			if(bodyObject instanceof Collection) {
				MultiPartFormData multiPartFormatData = toMultiPartFormatData((Collection<FormDataDefinition>) bodyObject);
				setMultiPartFormatData(multiPartFormatData);
			} else {
				this.body = bodyObject;
			}
		} else {
			String bodyStr = inputRO.getString(HTTP_REQUEST_COMPONENT.BODY.getName());
			if(bodyStr != null) {
				// A string that looks like a JSON object is typed the same way as a nested body;
				// any other string is kept raw.
				if(WAFCommonUtil.isJSONObjectFormat(bodyStr)) {
					JSONObject bodyJson = JSONFactory.library().desJSONObject(bodyStr);
					bodyDataFormat = new JSONDataFormat(bodyJson);
					Object bodyObject = TypeInstanceUtil.getInstance(bodyDataFormat); 
					if(bodyObject instanceof Collection) {
						MultiPartFormData multiPartFormatData = toMultiPartFormatData((Collection<FormDataDefinition>) bodyObject);
						setMultiPartFormatData(multiPartFormatData);
					} else {
						this.body = bodyObject;
					}
				} else {
					this.body = bodyStr;
				}
			}
		}
		this.remoteAddr = inputRO
						.getString(HTTP_REQUEST_COMPONENT.REMOTE_IP.getName());
		this.scheme = inputRO.getString(HTTP_REQUEST_COMPONENT.SCHEME.getName());
	}
	
	/**
	 * Groups parts by field name in iteration order, e.g. parts named a, b, a give {a: [first a,
	 * second a], b: [b]}.
	 */
	private MultiPartFormData toMultiPartFormatData(Collection<FormDataDefinition> formDatas) {
		Map<String, List<FormDataDefinition>> map = new HashMap<>();
		for(FormDataDefinition formData :formDatas) {
			map.computeIfAbsent(formData.getFieldName(), k -> new ArrayList<>()).add(formData);
		}
		MultiPartFormData multiPartFormatData = new MultiPartFormData(map);
		return multiPartFormatData;
	}

	/**
	 * Collects NAME/VALUE children under the lower-cased key, appending repeated names in order:
	 * (X,1), (X,2), (Y,3) give {X: [1, 2], Y: [3]}. Returns null when the format or its child
	 * collection is null, and an empty map for an empty collection.
	 */
	private Map<String, String[]> parseMapDataFormat(DataFormat dataFormat, String key) {
		String name = null, value = null;
		if (dataFormat != null) {
			String[] newValueArray = null;
			Map<String, String[]> map = new HashMap<>();
			Collection<DataFormat> itemRos = dataFormat.getAllChildAsFormat(StringUtil.toLowerCase(key));
			if (itemRos != null) {
				for (DataFormat item : itemRos) {
					value = item.getString(COMPONENT_VALUE);
					name = item.getString(COMPONENT_NAME);
					// Seeding an empty array lets the first and later values share the same
					// copy-and-append step.
					if (!map.containsKey(name)) {
						map.put(name, new String[0]);
					}
					String[] values = map.get(name);
					int size = values.length;
					newValueArray = Arrays.copyOf(values, size + 1);
					newValueArray[size] = value;
					map.put(name, newValueArray);
				}
				return map;
			}
		}
		return null;
	}
	
	/**
	 * A repeated cookie name keeps only its last value; null is returned only for a null format.
	 */
	private Map<String, String> parseMapDataFormatToCookie(DataFormat ro) {
		if (ro != null) {
			String value = null;
			Map<String, String> map = new HashMap<>();
			Collection<DataFormat> itemRos = ro.getAllChildAsFormat(StringUtil.toLowerCase(HTTP_REQUEST_COMPONENT.COOKIE.getName()));
			if (itemRos != null) {
				for (DataFormat item : itemRos) {
					value = item.getString(COMPONENT_VALUE);
					map.put(item.getString(COMPONENT_NAME), value);
				}
			}
			return map;
		}
		return null;
	}
	
	
	protected void setUri(String uri) {
		this.uri = uri;
	}
	
	public void setParameterMap(Map<String, String[]> parameterMap) {
		this.parameterMap = parameterMap;
	}
	
	public void setQueryParameterMap(Map<String, String[]> parameterMap) {
		this.queryParameterMap = parameterMap;
	}
	
	public void setBodyParameterMap(Map<String, String[]> parameterMap) {
		this.bodyParameterMap = parameterMap;
	}
	
	@Override
	public String getURI() {
		return uri != null ? uri : path;
	}
	
	
	public void setMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	@Override
	public String getMethod() {
		return requestMethod;
	}

	public void setQueryString(String query) {
		this.queryString = query;
	}

	@Override
	public String getQueryString() {
		return queryString;
	}

	@Override
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * Replaces any existing values for the lower-cased name with the given array.
	 */
	public void addHeader(String name, String[] value) {
		if (headerMap == null) {
			headerMap = new HashMap<>();
		}
		String normalizedName = StringUtil.toLowerCase(name);
		headerMap.put(normalizedName, value);
	}

	/**
	 * Appends to existing values under the lower-cased name, e.g. addHeader("Accept", "a") then
	 * addHeader("ACCEPT", "b") leave accept = [a, b].
	 */
	public void addHeader(String name, String value) {
		if (headerMap == null) {
			headerMap = new HashMap<>();
		}
		String normalizedName = StringUtil.toLowerCase(name);
		if (!headerMap.containsKey(normalizedName)) {
			headerMap.put(normalizedName, new String[0]);
		}
		String[] values = headerMap.get(normalizedName);
		values = Arrays.copyOf(values, values.length + 1);
		values[values.length - 1] = value;
		headerMap.put(normalizedName, values);

	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return parameterMap;
	}
	
	/**
	 * Built once: copies the combined map's entries, then adds every query value and then every
	 * body value through MapUtil.addToMap. Parameter setters called after the first call are not
	 * reflected.
	 */
	public Map<String,String[]> getAllParameterMap() {
		if(allParameterMap == null) {
			allParameterMap = new HashMap<>();
			if(parameterMap != null) {
				allParameterMap.putAll(parameterMap);
			}
			if(this.queryParameterMap != null) {
				queryParameterMap.forEach((k,values) -> {
					for(String v : values) {
						MapUtil.addToMap(allParameterMap, k, v);
					}
				});
			}
			if(this.bodyParameterMap != null) {
				bodyParameterMap.forEach((k,values) -> {
					for(String v : values) {
						MapUtil.addToMap(allParameterMap, k, v);
					}
				});
			}
		}
		return allParameterMap;
	}

	@Override
	public Map<String, String[]> getQueryParameterMap() {
		return queryParameterMap;
	}

	@Override
	public Map<String, String[]> getBodyParameterMap() {
		return bodyParameterMap;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}

	@Override
	public int getServerPort() {
		return serverPort;
	}

	@Override
	public String getHeader(String name) {
		if (headerMap != null) {
			// addHeader keeps names in lower case
			String[] values = headerMap.containsKey(name) ? headerMap.get(name) : headerMap.get(StringUtil.toLowerCase(name));
			if (values != null) {
				return values[0];
			}
		}
		return null;
	}

	@Override
	public Map<String, String> getAllCookies() {
		return cookies;
	}

	@Override
	public String getCookie(String cookieName) {
		return cookies.get(cookieName);
	}

	@Override
	public Map<String, String[]> getHeaderMap() {
		return headerMap;
	}

	public void setRequestBody(Object body) {
		this.body = body;
	}

	@Override
	public Object getRequestBody() throws IOException {
		return body;
	}

	/**
	 * Replaces any existing multipart data; the setter appends another Content-Type value.
	 */
	public void setBodyParts(Collection<FormDataDefinition> parts) {
		setMultiPartFormatData(new MultiPartFormData(parts));
	}
	
	public void setBodyParts(Map<String,List<FormDataDefinition>> bodyParts) {
		setMultiPartFormatData(new MultiPartFormData(bodyParts));
	}
	
	/**
	 * Creating the empty container goes through the setter, so the first call also appends the
	 * multipart Content-Type header.
	 */
	public void addBodyParts(String fieldName, List<FormDataDefinition> formData) {
		if(multiPartFormatData == null) {
			setMultiPartFormatData(new MultiPartFormData());
		}
		multiPartFormatData.addFormData(fieldName, formData);
	}

	@Override
	public Map<String, List<FormDataDefinition>> getBodyParts() {
		return multiPartFormatData != null ? multiPartFormatData.getFormDataMap() : null;
	}

	/**
	 * addHeader appends, so repeated calls leave several Content-Type values, and getHeader and
	 * getContentType report only the first.
	 */
	public void setMultiPartFormatData(MultiPartFormData multiPartFormatData) {
		this.multiPartFormatData = multiPartFormatData;
		this.addHeader("Content-Type", "multipart/form-data"+"; "+"boundary="+multiPartFormatData.getBoundary());
	}
	
	public MultiPartFormData getMultiPartFormData() {
		return multiPartFormatData;
	}

	@Override
	public FormDataDefinition getBodyPart(String name) throws IOException {
		if (getBodyParts() != null) {
			List<FormDataDefinition> parts = getBodyParts().get(name);
			if (parts != null) {
				return parts.get(0);
			}
		}
		return null;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String getContentType() {
		if(contentType == null) {
			contentType = getHeader("Content-Type");
		}
		return contentType;
	}

	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public String getFragment() {
		return null;
	}

	@Override
	public String getCharacterEncoding() {
		if(this.charEncoding == null) {
			this.charEncoding = StreamUtil.getCharsetFromContentType(getContentType());
		}
		return this.charEncoding;
	}

	public void setResponse(HttpResponseDefinition response) {
		this.response = response;
	}
	
	public HttpResponseDefinition getResponse() {
		return response;
	}
	
	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public int getContentLength() {
		return 0;
	}
	
	@Override
	public InputStream getInputStream() throws IOException {
		if(inpustream != null) {
			return inpustream;
		}
		if(body != null && body instanceof String) {
			String encoding = getCharacterEncoding();
			inpustream = new ByteArrayInputStream(encoding != null ? ((String) body).getBytes(encoding) : ((String) body).getBytes(DEFAULT_BODY_CHARSET));
		}
		return inpustream;
	}
	@Override
	public Map<String, List<UploadedFileItem>> getUploadedFiles() throws ValidationException {
		return uploadedFiles;
	}
	
	public void setUploadedFiles(Map<String, List<UploadedFileItem>> uploadedFiles) {
		this.uploadedFiles = uploadedFiles;
	}
	
	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		parsedObjects.put(component, componentValue);
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if(component instanceof HTTP_REQUEST_COMPONENT) {
			HTTP_REQUEST_COMPONENT requestComponent = (HTTP_REQUEST_COMPONENT) component;
			ParsedObject parsedObject = parsedObjects.get(requestComponent);
			if(parsedObject == null) {
				Object value = null;
				switch (requestComponent) {
				case DOMAIN:
					value = getServerName();
					break;
				case URI:
					value = getURI();
					break;
				case METHOD :
					value = getMethod();
					break;
				case QUERY_STRING:
					value = getQueryString();
					break;
				case QUERY_PARAM :
					value = getQueryParameterMap();
					break;
				case REMOTE_IP :
					value = getRemoteAddr();
					break;
				case HEADER :
					value = getHeaderMap();
					break;
				case COOKIE :
					value = getAllCookies();
					break;
				case RESPONSE :
					value = getResponse();
					break;
				case BODY_PARAM :
					value = getBodyParameterMap();
					break;
				case BODY :
					// On failure the warning is logged and a null value is still cached for BODY.
					try {
						value = getRequestBody();
					} catch (IOException e) {
						LOGGER.log(Level.WARNING,"Exception while getting body component : ",e);
					}
					break;
				// PARAM maps to the merged view of combined, query and body parameters, not just
				// getParameterMap.
				case PARAM : 
					value = getAllParameterMap();
					break;
				case FILE :
					try {
						value = getUploadedFiles();
					} catch (ValidationException e) {
						LOGGER.log(Level.WARNING,"Exception : ",e);
					}
					break;
				default :
					break;
				}
				
				parsedObject = new ParsedObject(value);
				parsedObjects.put(requestComponent, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat dataformat = formatter.newInstance();
		dataformat.put("TYPE", TypeDefinition.TYPE.HTTP_REQUEST);
		dataformat.put(HTTP_REQUEST_COMPONENT.DOMAIN.getName(), getServerName());
		dataformat.put(HTTP_REQUEST_COMPONENT.URI.getName(), uri);
		if(path != null) {
			dataformat.put("PATH", path);
		}
		dataformat.put(HTTP_REQUEST_COMPONENT.METHOD.getName(), getMethod());
		if (getParameterMap() != null) {
			dataformat.putChildViaFormat(HTTP_REQUEST_COMPONENT.PARAM.getName(),
					MapUtil.getMapAsDataFormatCollection(getParameterMap()));
		} else {
			if (getQueryParameterMap() != null) {
				dataformat.putChildViaFormat(HTTP_REQUEST_COMPONENT.QUERY_PARAM.getName(),
						MapUtil.getMapAsDataFormatCollection(getQueryParameterMap()));
			}
			if (getBodyParameterMap() != null) {
				dataformat.putChildViaFormat(HTTP_REQUEST_COMPONENT.BODY_PARAM.getName(),
						MapUtil.getMapAsDataFormatCollection(getBodyParameterMap()));
			}
		}
		dataformat.put(HTTP_REQUEST_COMPONENT.REMOTE_IP.getName(), getRemoteAddr());
		dataformat.put(HTTP_REQUEST_COMPONENT.PORT.getName(), getServerPort());
		if (getHeaderMap() != null) {
			dataformat.putChildViaFormat(HTTP_REQUEST_COMPONENT.HEADER.getName(),
					MapUtil.getMapAsDataFormatCollection(getHeaderMap()));
		}
		dataformat.put(HTTP_REQUEST_COMPONENT.QUERY_STRING.getName(), getQueryString());
		return dataformat;
	}

	
}

/*
 * Holds a URL split into scheme, domain, port, path, query parameters and fragment, alongside the
 * raw url string that getValue, getUrl and toString return. Each chained constructor sets one more
 * field than the one it calls. The last constructor takes no url string, so that field stays null.
 * getData serialises the parts through a FormatFactory and turns the query map into a JSON object.
 * Parsed components go into a map that is created on first use.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.def.UrlDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Url implements UrlDefinition {
	/**
	 * Protected, so subclasses can read stored component values directly. No method here reads
	 * from it.
	 */
	protected Map<Component, ParsedObject> parsedComponents;
	private String url;
	private String scheme;
	private Domain domain;
	/**
	 * Left at 0 when no port is given, and getData then leaves the port out.
	 */
	private int port;
	private String path;
	/**
	 * Maps each parameter name to all of its values, so a repeated name keeps every occurrence.
	 */
	private Map<String, String[]> queryString;
	private String fragment;

	public Url(String url, String scheme, Domain domain) {
		this.url = url;
		this.scheme = scheme;
		this.domain = domain;
	}

    public Url(String url, String scheme, Domain domain, int port) {
        this(url, scheme, domain);
        this.port = port;
    }

    public Url(String url, String scheme, Domain domain, int port, String path) {
        this(url, scheme, domain, port);
        this.path = path;
    }

    public Url(String url, String scheme, Domain domain, int port, String path, Map<String, String[]> queryString) {
        this(url, scheme, domain, port, path);
        this.queryString = queryString;
    }

    public Url(String url, String scheme, Domain domain, int port, String path, Map<String, String[]> queryString, String fragment) {
        this(url, scheme, domain, port, path, queryString);
        this.fragment = fragment;
    }

	/**
	 * The raw url is not set here, so getValue, getUrl and toString return null for objects built
	 * this way.
	 */
	public Url(String scheme, Domain domain, int port, String path, Map<String, String[]> queryString, String fragment) {
		this.scheme = scheme;
		this.domain = domain;
		this.port = port;
		this.path = path;
		this.queryString = queryString;
		this.fragment = fragment;
	}

    @Override
	public Object getValue() {
		return url;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if (parsedComponents == null) {
			parsedComponents = new HashMap<>();
		}
		parsedComponents.put(component, componentValue);
	}
	
	@Override
	public String getScheme() {
		return scheme;
	}

	@Override
	public Domain getDomain() {
		return domain;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public Map<String, String[]> getQueryString() {
		return queryString;
	}

	@Override
	public String getFragment() {
		return fragment;
	}
	
	@Override
	public String[] getQueryString(String key) {
		// Returns null when there is no query map or when the key is absent.
		if(getQueryString() !=null) {
	        return getQueryString().get(key);
		}
		return null;
    }

	/**
	 * Produces {"ITEM":[{"KEY":name,"VALUE":values}, ...]} in the map's iteration order. For
	 * example, a=1&a=2 gives a single item with KEY "a" and both values under VALUE.
	 */
	public JSONObject getJSONParam(Map<String, String[]> map) {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObj = new JSONObject();

		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			JSONObject jsonObjVal = new JSONObject();
			jsonObjVal.put("KEY", entry.getKey());
			jsonObjVal.put("VALUE", entry.getValue());
			jsonArray.put(jsonObjVal);
		}
		jsonObj.put("ITEM", jsonArray);
		return jsonObj;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat dataFormat = formatter.newInstance(TypeDefinition.TYPE.URL.getName());
		dataFormat.put("TYPE", TypeDefinition.TYPE.URL.getName());
		dataFormat.put(URL_COMPONENTS.SCHEME.getName(), getScheme());
		// Requires a non-null domain, since its value is read without a check.
		dataFormat.put(URL_COMPONENTS.DOMAIN.getName(), getDomain().getValue());
		if (getPort()!= 0) 
            dataFormat.put(URL_COMPONENTS.PORT.getName(), getPort());
        
		dataFormat.put(URL_COMPONENTS.PATH.getName(), getPath());
		dataFormat.put(URL_COMPONENTS.FRAGMENT.getName(), getFragment());
		// The query entry is written only when at least one parameter exists.
		if (getQueryString() != null && !getQueryString().isEmpty()) {
			dataFormat.put(URL_COMPONENTS.QUERY_STRING.getName(), getJSONParam(getQueryString()));
		}
		return dataFormat;
	}

    /**
     * Returns a constant false here, as do isTrusted and isMalicious below.
     */
    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public boolean isTrusted() {
        return false;
    }

    @Override
    public boolean isMalicious() {
        return false;
    }

    @Override
    public String toString() {
        Object value = getValue();
        if(value != null) {
            return value.toString();
        }
        return null;
    }

    public String getUrl() {
        return url;
    }
}

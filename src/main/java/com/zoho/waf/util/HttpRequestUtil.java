package com.zoho.waf.util;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.error.GeneralException;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * Request handling shared by the javax and the jakarta request wrappers; it names no servlet API.
 */
public final class HttpRequestUtil
{
	private static final Logger LOGGER = Logger.getLogger(HttpRequestUtil.class.getName());

	private HttpRequestUtil()
	{
	}

	/** The parameters without the values that are empty, and without the names left with no value. */
	public static Map<String, String[]> removeEmptyParameterValues(Map<String, String[]> parameters)
	{
		Map<String, String[]> cleaned = new LinkedHashMap<>();
		parameters.forEach((name, values) -> {
			String[] nonEmpty = Arrays.stream(values).filter(value -> value != null && !value.isEmpty()).toArray(String[]::new);
			if(nonEmpty.length > 0)
			{
				cleaned.put(name, nonEmpty);
			}
		});
		return cleaned;
	}

	/** The parameters of the body: all the parameters less the values that came in the query string. */
	public static Map<String, String[]> extractBodyParameters(Map<String, String[]> queryParameters, Map<String, String[]> parameters)
	{
		Map<String, String[]> bodyParameters = new LinkedHashMap<>();
		parameters.forEach((name, values) -> {
			String[] queryValues = queryParameters == null ? null : queryParameters.get(name);
			int skip = queryValues == null ? 0 : Math.min(queryValues.length, values.length);
			if(values.length > skip)
			{
				// the servlet API lists the query values first, then the body values
				bodyParameters.put(name, Arrays.copyOfRange(values, skip, values.length));
			}
		});
		return bodyParameters;
	}

	/** The parameters of a query string, decoded with the request's character encoding (UTF-8 when none), empty values left out. */
	public static Map<String, String[]> getQueryParameterMap(String characterEncoding, String queryString)
	{
		Map<String, String[]> parameters = new LinkedHashMap<>();
		if(queryString != null)
		{
			Charset charset = characterEncoding == null ? StandardCharsets.UTF_8 : Charset.forName(characterEncoding);
			for(String pair : queryString.split("&"))
			{
				int index = pair.indexOf('=');
				String name = URLDecoder.decode(index == -1 ? pair : pair.substring(0, index), charset);
				String value = index == -1 ? "" : URLDecoder.decode(pair.substring(index + 1), charset);
				if(!name.isEmpty() && !value.isEmpty())
				{
					MapUtil.addToMap(parameters, name, value);
				}
			}
		}
		return parameters;
	}

	/** The path of the request inside the application: servlet path and path info. */
	public static String getPath(String servletPath, String pathInfo)
	{
		String path = (servletPath == null ? "" : servletPath) + (pathInfo == null ? "" : pathInfo);
		return path.isEmpty() ? "/" : path;
	}

	public static ParsedObject getParsedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT component, HttpRequestDefinition request)
	{
		Object value = null;
		switch(component)
		{
		case DOMAIN:
			value = request.getServerName();
			break;
		case URI:
			value = request.getURI();
			break;
		case METHOD:
			value = request.getMethod();
			break;
		case REMOTE_IP:
			value = request.getRemoteAddr();
			break;
		case QUERY_STRING:
			value = request.getQueryString();
			break;
		case QUERY_PARAM:
			value = request.getQueryParameterMap();
			break;
		case PORT:
			value = request.getServerPort();
			break;
		case BODY_PARAM:
			value = request.getBodyParameterMap();
			break;
		case BODY:
			try
			{
				value = request.getRequestBody();
			}
			catch(IOException ex)
			{
				LOGGER.log(Level.WARNING, "Exception while getting body component : ", ex);
			}
			break;
		case FILE:
			try
			{
				value = request.getUploadedFiles();
			}
			catch(GeneralException ex)
			{
				LOGGER.log(Level.WARNING, "Exception while getting file component : ", ex);
			}
			break;
		case PARAM:
			value = request.getParameterMap();
			break;
		case HEADER:
			value = request.getHeaderMap();
			break;
		case COOKIE:
			value = request.getAllCookies();
			break;
		case RESPONSE:
			value = request.getResponse();
			break;
		case SCHEME:
			value = request.getScheme();
			break;
		default:
			break;
		}
		return new ParsedObject(value);
	}

	/** The value of the component as the request holds it after validation. */
	public static Object getValidatedComponentValue(Component component, HttpRequestDefinition request)
	{
		if(!(component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT))
		{
			return null;
		}
		switch((HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component)
		{
		case URI:
			return request.getURI();
		case METHOD:
			return request.getMethod();
		case REMOTE_IP:
			return request.getRemoteAddr();
		case PARAM:
			return request.getParameterMap();
		case QUERY_PARAM:
			return request.getQueryParameterMap();
		case BODY_PARAM:
			return request.getBodyParameterMap();
		case HEADER:
			return request.getHeaderMap();
		case BODY:
			try
			{
				return request.getRequestBody();
			}
			catch(IOException ex)
			{
				LOGGER.log(Level.WARNING, "Exception while getting body component : ", ex);
				return null;
			}
		case RESPONSE:
			return request.getResponse();
		default:
			return null;
		}
	}

	/** Deletes the temporary files of the uploaded files and of the buffered request body. */
	public static void cleanUpTempFiles(Map<String, List<UploadedFileItem>> uploadedFiles, DeferredFileOutputStream bodyStream)
	{
		if(uploadedFiles != null)
		{
			uploadedFiles.values().forEach(files -> files.forEach(file -> delete(file.getTmpFile())));
		}
		if(bodyStream != null && !bodyStream.isInMemory())
		{
			delete(bodyStream.getFile());
		}
	}

	private static void delete(File file)
	{
		if(file != null && file.exists() && !file.delete())
		{
			LOGGER.log(Level.WARNING, "Temporary file could not be deleted: {0}", file);
		}
	}
}

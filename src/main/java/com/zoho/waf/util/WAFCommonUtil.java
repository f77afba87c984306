package com.zoho.waf.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zoho.waf.instrumentation.WAFInstrument;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lenient conversions and validity checks for configuration values that arrive as Object from a DataFormat,
 * and a few small I/O helpers.
 */
public final class WAFCommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(WAFCommonUtil.class.getName());
	private static final String MASK = "***";

	private WAFCommonUtil()
	{
	}

	public static boolean toBoolean(Object value)
	{
		return toBoolean(false, value);
	}

	/** The value as a boolean, or the default when it is null or empty. */
	public static boolean toBoolean(boolean defaultValue, Object value)
	{
		if(value instanceof Boolean)
		{
			// A Boolean is taken as it is, before any blank check.
			return (Boolean) value;
		}
		if(!isValid(value))
		{
			return defaultValue;
		}
		// Commons-lang accepts "true", "yes", "on", "y" and "t", ignoring case. Any other
		// non-blank text gives false, not the default.
		return BooleanUtils.toBoolean(value.toString().trim());
	}

	/** The value as a long, or -1 when it is null or empty; a value that is not a number throws NumberFormatException. */
	public static long toLong(Object value)
	{
		if(value instanceof Number)
		{
			// Fractions are truncated: 2.9 gives 2.
			return ((Number) value).longValue();
		}
		// A parsed "-1" cannot be told apart from a missing value.
		return isValid(value) ? Long.parseLong(value.toString().trim()) : -1;
	}

	public static long toLong(String value)
	{
		return toLong((Object) value);
	}

	/** The value as an int, or -1 when it is null or empty; a value that is not a number throws NumberFormatException. */
	public static int toInt(Object value)
	{
		if(value instanceof Number)
		{
			// A Long beyond the int range wraps when narrowed.
			return ((Number) value).intValue();
		}
		return isValid(value) ? Integer.parseInt(value.toString().trim()) : -1;
	}

	public static int toInt(String value)
	{
		return toInt((Object) value);
	}

	public static boolean isValid(Object value)
	{
		// Blank strings, empty collections and empty maps count as invalid; any other non-null
		// object is valid.
		if(value instanceof String)
		{
			return isValid((String) value);
		}
		if(value instanceof Collection)
		{
			return isValid((Collection<?>) value);
		}
		if(value instanceof Map)
		{
			return isValid((Map<?, ?>) value);
		}
		return value != null;
	}

	public static boolean isValid(String value)
	{
		return value != null && !value.trim().isEmpty();
	}

	public static boolean isValid(Collection<?> value)
	{
		return value != null && !value.isEmpty();
	}

	public static boolean isValid(Map<?, ?> value)
	{
		return value != null && !value.isEmpty();
	}

	public static boolean isBoolean(Object value)
	{
		if(value instanceof Boolean)
		{
			return true;
		}
		return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "false".equalsIgnoreCase(value.toString().trim()));
	}

	public static boolean isChar(String value)
	{
		return value != null && value.length() == 1;
	}

	public static boolean isJSONObjectFormat(String value)
	{
		// The prefix check avoids a parse for text that cannot be an object.
		if(value == null || !value.trim().startsWith("{"))
		{
			return false;
		}
		try
		{
			new JSONObject(value);
			return true;
		}
		catch(JSONException ex)
		{
			return false;
		}
	}

	public static boolean isJSONArrayFormat(String value)
	{
		if(value == null || !value.trim().startsWith("["))
		{
			return false;
		}
		try
		{
			new JSONArray(value);
			return true;
		}
		catch(JSONException ex)
		{
			return false;
		}
	}

	public static boolean isValidInet4Address(String value)
	{
		return IPUtil.isValidIPv4(value);
	}

	/** The URL with its password and query values replaced by ***, for logs. */
	public static String getMaskedUrl(String url)
	{
		if(url == null)
		{
			return null;
		}
		try
		{
			URI uri = new URI(url);
			String userInfo = uri.getRawUserInfo();
			if(userInfo != null && userInfo.indexOf(':') != -1)
			{
				// Only the part after the first ':' is masked: "user:secret" becomes "user:***".
				userInfo = userInfo.substring(0, userInfo.indexOf(':') + 1) + MASK;
			}
			String query = uri.getRawQuery();
			if(query != null)
			{
				StringBuilder masked = new StringBuilder();
				// Every value is masked and names are kept: "a=1&b" becomes "a=***&b".
				for(String param : query.split("&"))
				{
					if(masked.length() > 0)
					{
						masked.append('&');
					}
					int index = param.indexOf('=');
					masked.append(index == -1 ? param : param.substring(0, index + 1) + MASK);
				}
				query = masked.toString();
			}
			StringBuilder builder = new StringBuilder();
			if(uri.getScheme() != null)
			{
				builder.append(uri.getScheme()).append(':');
			}
			if(uri.getRawAuthority() != null)
			{
				builder.append("//");
				if(userInfo != null)
				{
					builder.append(userInfo).append('@');
				}
				// The host is null for a registry-based authority, so the raw authority is masked
				// instead.
				builder.append(uri.getHost() != null ? uri.getHost() : maskAuthority(uri.getRawAuthority()));
				if(uri.getPort() != -1)
				{
					builder.append(':').append(uri.getPort());
				}
			}
			if(uri.getRawPath() != null)
			{
				builder.append(uri.getRawPath());
			}
			if(query != null)
			{
				builder.append('?').append(query);
			}
			return builder.toString();
		}
		catch(URISyntaxException ex)
		{
			// A URL that cannot be parsed has everything after its first '?' replaced by ***.
			int index = url.indexOf('?');
			return index == -1 ? url : url.substring(0, index + 1) + MASK;
		}
	}

	private static String maskAuthority(String authority)
	{
		int at = authority.lastIndexOf('@');
		if(at == -1)
		{
			return authority;
		}
		// The colon is looked for only in the user info before the last '@': "u:p@h" becomes
		// "u:***@h".
		int colon = authority.substring(0, at).indexOf(':');
		return colon == -1 ? authority : authority.substring(0, colon + 1) + MASK + authority.substring(at);
	}

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> toMap(Object value)
	{
		// Unchecked: a non-map fails only where an entry is used, and null passes through.
		return (Map<K, V>) value;
	}

	/** A resource beside the given class, or null when there is none. */
	public static InputStream getResourceAsStream(Class<?> clazz, String name)
	{
		return clazz.getResourceAsStream(name);
	}

	public static void safeClose(Closeable closeable)
	{
		if(closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch(IOException ex)
			{
				// A failed close is logged at FINE and not rethrown.
				LOGGER.log(Level.FINE, "Closing failed", ex);
			}
		}
	}

	public static byte[] toByteArray(InputStream in) throws IOException
	{
		return IOUtils.toByteArray(in);
	}

	public static Properties convertFileAsProperties(String path)
	{
		return convertFileAsProperties(new File(path));
	}

	public static Properties convertFileAsProperties(File file)
	{
		Properties properties = new Properties();
		try(InputStream in = new FileInputStream(file))
		{
			properties.load(in);
		}
		catch(IOException ex)
		{
			// Rethrown unchecked so that callers need not declare IOException.
			throw new UncheckedIOException(ex);
		}
		return properties;
	}

	/** The WAF configuration directory, with a trailing separator when asked for. */
	public static String getConfigurationDir(boolean withSeparator)
	{
		String dir = ConfigLocationUtil.getDefaultWAFConfigurationDir().getPath();
		return withSeparator ? dir + File.separator : dir;
	}

	/** Whether the WAF instrumentation agent was started (-javaagent) in the class loader of these classes. */
	public static boolean isWAFInstrumentLoaded()
	{
		return WAFInstrument.isStarted();
	}
}

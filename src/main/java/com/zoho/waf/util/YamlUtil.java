package com.zoho.waf.util;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class YamlUtil
{
	private YamlUtil()
	{
	}

	/** Reads one YAML document into maps, lists and scalars only (no arbitrary types). */
	public static Map<String, Object> parseYamlDoc(InputStream in)
	{
		try
		{
			return new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
		}
		finally
		{
			WAFCommonUtil.safeClose(in);
		}
	}
}

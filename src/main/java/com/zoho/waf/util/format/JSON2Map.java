/*
 * Converts a JSON-backed format into nested HashMaps, recursing into each nested object with a new
 * JSON2Map and storing that child's Map through putChild. main builds a four-key object with
 * another object under child and converts it.
 */
package com.zoho.waf.util.format;

import com.zoho.waf.util.error.GeneralException;

import java.util.HashMap;

import org.json.JSONObject;

public class JSON2Map extends DataFormatConverter
{

	public JSON2Map(JSONDataFormat dataFormat)
	{
		super(dataFormat);
	}

	@Override
	protected DataFormat getNewOutputInstance()
	{
		return new MapDataFormat(new HashMap<>());
	}

	@Override
	protected Object getOutputFormat(String key, DataFormat inputFormat) throws GeneralException
	{
		// The cast relies on transform passing only formats taken from a JSONDataFormat input; the
		// child's getOutput runs its own full transform.
		JSON2Map childMap = new JSON2Map((JSONDataFormat) inputFormat);
		return childMap.getOutput().getOriginal();
	}
	
	@SuppressWarnings({ "unchecked", "unused" })
	public static void main(String args[]) throws Exception
	{
		JSONObject object = new JSONObject();
		object.put("Alpha", "Alpha1");
		object.put("Beta", "Beta1");
		object.put("Gamma", "Gamma1");
		object.put("Delta", "Delta1");
		
		JSONObject object11 = new JSONObject();
		object11.put("Epsilon", "Epsilon1");
		object11.put("Zeta", "Zeta1");
		object11.put("Eta", "Eta1");
		object11.put("Theta", "Theta1");
		
		object.put("child", object11);
		
		JSONDataFormat input = new JSONDataFormat(object);
		JSON2Map map = new JSON2Map(input);
		MapDataFormat output = (MapDataFormat)map.getOutput();
	}

}

/*
 * A single callback that takes its input as a name-to-value map.
 */
package com.zoho.waf.agent;

import java.util.Map;

public interface WAFExecutor 
{
	void call(Map<String ,Object> dataMap);
}

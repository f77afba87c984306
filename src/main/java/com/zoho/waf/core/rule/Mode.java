/*
 * Two rule modes; isLearning matches the exact LEARNING name and gives false for null.
 */
package com.zoho.waf.core.rule;

public enum Mode 
{
	CONTROL,
	LEARNING;
	
	public static boolean isLearning (String value)
	{
		return LEARNING.name().equals(value);
	}
	
}

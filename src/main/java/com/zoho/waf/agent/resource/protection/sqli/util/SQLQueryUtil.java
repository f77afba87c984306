/*
 * Masks SQL literals with ?: single-quoted strings first, then double-quoted strings, then numbers
 * bounded by operators, punctuation, whitespace or the end of the text.
 */
package com.zoho.waf.agent.resource.protection.sqli.util;

import java.util.regex.Pattern;

public class SQLQueryUtil
{
	private static final Pattern NUMBER_PARAM_PATTERN = Pattern.compile("(?<=[-+*/,_<=>)(\\.\\s;])\\d+(?=[-+*/,_<=>)(\\.\\s;]|$)");
	private static final Pattern[] PATTERNS = new Pattern[] { Pattern.compile("'(.*?[^\\'])??'(?!')"), Pattern.compile("\"(.*?[^\\\"])??\"(?!\")"), NUMBER_PARAM_PATTERN};
	private static final String REPLACER = "?";
	
	/**
	 * Null or empty input is returned unchanged; for example, a = 'x' AND b=5 becomes a = ? AND
	 * b=?.
	 */
	public static String removeLiterals(String sql)
	{
		if(sql != null && sql.length() != 0)
		{
			for(Pattern p : PATTERNS)
			{
				sql = p.matcher(sql).replaceAll(REPLACER);
			}
		}
		return sql;
	}
}

/*
 * removeLiterals is expected to turn each literal into ?: the quoted O''Brien with its doubled
 * quote, 42, both list items and the double-quoted a, while names such as col1 and t2 keep their
 * digits.
 */
package com.zoho.waf.agent.resource.protection.sqli.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SQLQueryUtilTest
{
	@Test
	void removeLiteralsReplacesStringsAndNumbersButNotNames()
	{
		assertEquals("SELECT col1 FROM t2 WHERE name=? AND id=? OR x IN (?,?) AND y=?",
				SQLQueryUtil.removeLiterals("SELECT col1 FROM t2 WHERE name='O''Brien' AND id=42 OR x IN (1,2) AND y=\"a\""));
	}
}

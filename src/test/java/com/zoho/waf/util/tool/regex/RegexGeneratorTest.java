/*
 * Checks RegexGenerator in three ways. Regexes built from sample values must match every sample
 * and reject unlike text. Its exact output is fixed for dates and for a sample list containing an
 * empty string. It must also merge the character groups of several patterns into one.
 */
package com.zoho.waf.util.tool.regex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RegexGeneratorTest
{
	@Test
	void generatedRegexMatchesEverySampleAndNotADifferentValue()
	{
		List<String> emails = Arrays.asList("john.doe@example.com", "a_b-c@mail.example.org", "Zed99@host.io");
		Pattern email = Pattern.compile(new RegexGenerator(emails).getRegex());
		emails.forEach(value -> assertTrue(email.matcher(value).matches(), value));
		assertFalse(email.matcher("<script>alert(1)</script>").matches());

		List<String> dates = Arrays.asList("2024-01-31", "1999-12-01");
		String dateRegex = new RegexGenerator(dates).getRegex();
		// The dates hold only digits and hyphens, so the expected class is [0-9\-]+, and a
		// slash-separated date fails it.
		assertEquals("[0-9\\-]+", dateRegex);
		assertFalse(Pattern.matches(dateRegex, "2024/01/31"));
	}

	@Test
	void anEmptySampleAllowsAnEmptyValue()
	{
		// With "42" and "" as samples, the expected output is exactly [0-9].
		assertEquals("[0-9]", new RegexGenerator(Arrays.asList("42", "")).getRegex());
	}

	@Test
	void regexForPatternsMergesTheirCharacterGroups()
	{
		// [a-z]+ and [0-9]* merge into one class with the * quantifier, so the result also matches
		// an empty value.
		assertEquals("[a-z0-9]*", new RegexGenerator(new String[] { "[a-z]+", "[0-9]*" }).getRegexForPatterns());
	}
}

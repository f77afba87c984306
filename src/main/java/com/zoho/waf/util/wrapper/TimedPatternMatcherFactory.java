package com.zoho.waf.util.wrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matchers that give up once a match has run longer than its time budget (a guard against catastrophic
 * backtracking): the input is read through a CharSequence that throws when the budget is spent.
 */
public final class TimedPatternMatcherFactory
{
	private static final long DEFAULT_TIMEOUT_MILLIS = Long.getLong("waf.regex.timeout.millis", 1000);

	private TimedPatternMatcherFactory()
	{
	}

	public static Matcher matcher(Pattern pattern, String input)
	{
		return pattern.matcher(new TimedCharSequence(input, System.currentTimeMillis() + DEFAULT_TIMEOUT_MILLIS));
	}

	private static final class TimedCharSequence implements CharSequence
	{
		private final CharSequence input;
		private final long deadline;

		private TimedCharSequence(CharSequence input, long deadline)
		{
			this.input = input;
			this.deadline = deadline;
		}

		@Override
		public char charAt(int index)
		{
			if(System.currentTimeMillis() > deadline)
			{
				throw new IllegalStateException("Regex match timed out");
			}
			return input.charAt(index);
		}

		@Override
		public int length()
		{
			return input.length();
		}

		@Override
		public CharSequence subSequence(int start, int end)
		{
			return new TimedCharSequence(input.subSequence(start, end), deadline);
		}

		@Override
		public String toString()
		{
			return input.toString();
		}
	}
}

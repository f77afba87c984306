/*
 * Judges SQL queries for the inherited protection flow by supplying its SQL injection attack type
 * and block code, a payload check that looks for known payload text inside the query, a taint
 * lookup on the query, and the events recorded before and after execution. A failed query counts
 * as suspicious only when the inherited check agrees and its error code appears in
 * ERROR_NO_TO_SUSPICIOUS_ERROR_MAP with a message pattern found in the error text. Every event
 * stores the query only after SQLQueryUtil.removeLiterals has masked its literals.
 */
package com.zoho.waf.agent.resource.protection.sqli;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.resource.protection.ResourceAccessProtector;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.agent.resource.protection.sqli.util.SQLQueryUtil;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.DBResourceAccessEvent;
import com.zoho.waf.core.event.resource.ResourceAccessEvent.RESOURCE_ACCESS_STATUS;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The resource type is the query String and the error type is SQLError; each instance wraps one
 * query, which is handed to the superclass.
 */
public class SQLInjectionProtector extends ResourceAccessProtector<String, SQLError>
{
	public SQLInjectionProtector(WAFAgentProxy agentProxy, ResourceAttackProtection sqlInjectionProtection, String query) throws AttackProtectionException
	{
		super(agentProxy, sqlInjectionProtection, query);
	}

	@Override
	protected Attack getAttackType()
	{
		return Attack.SQL_INJECTION;
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode()
	{
		return AttackProtectionErrorCode.SQL_INJECTION_ATTACK_BLOCKED;
	}

	@Override
	protected boolean isSuspiciousError(SQLError error)
	{
		// The && skips the SQL lookup when the inherited check already says no. For example, code
		// 1054 with "Unknown column 'x' in 'order clause'" passes, while the same code with a
		// 'where clause' message does not.
		return super.isSuspiciousError(error) && suspiciousSQLError(error.getErrorCode(), error.getErrorMessage());
	}

	private boolean suspiciousSQLError(String errorCode, String errorMessage)
	{
		// Codes missing from the map give null, so the error is not suspicious whatever its
		// message says.
		SUSPICIOUS_SQL_ERROR suspiciousSQLError = ERROR_NO_TO_SUSPICIOUS_ERROR_MAP.get(errorCode);
		Set<Pattern> messagePatterns;

		if(suspiciousSQLError != null)
		{
			messagePatterns = suspiciousSQLError.getErrorMessagePatterns();

			Pattern matchedPattern = matchSQLMessage(messagePatterns, errorMessage);

			if(matchedPattern != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The find call lets a pattern match anywhere in the message rather than all of it. The first
	 * hit in the set's unspecified iteration order is returned, or null when none match.
	 */
	private Pattern matchSQLMessage(Set<Pattern> patterns, String sqlMessage)
	{
		for(Pattern pattern : patterns)
		{
			if(pattern.matcher(sqlMessage).find())
			{
				return pattern;
			}
		}
		return null;
	}

	@Override
	protected PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String query)
	{
		return new PayloadPresentStrategy<String>(getDetectedAttacksAtSource(), query)
		{
			@Override
			protected boolean resourceCarriesPayload(String query, String payload)
			{
				// A payload counts as present only if it appears verbatim in the query text, with
				// case included.
				return query.contains(payload);
			}
		};
	}

	@Override
	protected AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String query)
	{
		return new AttackTaintStrategy<String>(query)
		{
			@Override
			protected Collection<AbstractAttack> getAttackTaintsFromResource(String query)
			{
				return getAttackTaintsFromObject(query);
			}
		};
	}

	@Override
	protected DBResourceAccessEvent newAttackEventOnBeforeExecution(AbstractAttack attack, String query)
	{
		// No outcome exists before execution, so the status is null; the cast picks the overload
		// that takes a RESOURCE_ACCESS_STATUS.
		return new DBResourceAccessEvent("SQL Injection Attack", attack, SQLQueryUtil.removeLiterals(query), (RESOURCE_ACCESS_STATUS) null);
	}

	@Override
	protected DBResourceAccessEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String query)
	{
		// Attack and attempt events differ only by their label. Runs without an error get SUCCESS,
		// while the SQLError overloads record the error code and message instead of a status.
		return new DBResourceAccessEvent("SQL Injection Attempt", attack, SQLQueryUtil.removeLiterals(query),  RESOURCE_ACCESS_STATUS.SUCCESS);
	}

	@Override
	protected DBResourceAccessEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String query, SQLError sqlError)
	{
		return new DBResourceAccessEvent("SQL Injection Attempt", attack, SQLQueryUtil.removeLiterals(query), sqlError.getErrorCode(), sqlError.getErrorMessage());
	}

	@Override
	protected DBResourceAccessEvent newAttackEventOnAfterExecution(AbstractAttack attack, String query)
	{
		return new DBResourceAccessEvent("SQL Injection Attack", attack, SQLQueryUtil.removeLiterals(query),  RESOURCE_ACCESS_STATUS.SUCCESS);
	}

	@Override
	protected DBResourceAccessEvent newAttackEventOnAfterExecution(AbstractAttack attack, String query, SQLError sqlError)
	{
		return new DBResourceAccessEvent("SQL Injection Attack", attack, SQLQueryUtil.removeLiterals(query), sqlError.getErrorCode(), sqlError.getErrorMessage());
	}

	//SQL ERRORS->
	private enum SUSPICIOUS_SQL_ERROR
	{
		/**
		 * It usually occurs when using special characters in the input(of attacker) but not escaping it properly.
		 */
		SYNTAX_ERROR("1064", ".* near '.*' at line \\d*"),
		/**
		 * It Occurs when invalid column / improper column name is used in Order by/group by statement.
		 */
		UNKNOWN_COLUMN_ERROR("1054", "Unknown column '.*' in 'order clause'", "Unknown column '.*' in 'group statement'"),
		/**
		 * It occurs when using Union based statements and when the column counts of both the select statement does not match.
		 */
		COLUMN_COUNT_MISMATCH("1222", "The used SELECT statements have a different number of columns"),
		/**
		 * It Occurs When Operational columns are mismatched.
		 */
		OPERATION_COLUMN_COUNT_MISMATCH("1241", "Operand should contain \\d* column\\(s\\)");;

		private String errorCode;

		private Set<Pattern> errorMessagePatterns;

		private SUSPICIOUS_SQL_ERROR(String errorCode, String... patterns)
		{
			this.errorCode = errorCode;
			// Each pattern is compiled once at enum initialization, so a malformed regex would
			// fail class initialization. Repeated pattern strings collapse into one entry in the
			// set.
			errorMessagePatterns = Arrays.asList(patterns).stream().map(Pattern::compile).collect(Collectors.toSet());
		}

		public String getErrorCode()
		{
			return errorCode;
		}

		public Set<Pattern> getErrorMessagePatterns()
		{
			return errorMessagePatterns;
		}
	}

	/**
	 * Collectors.toMap throws IllegalStateException on a repeated key, so each constant needs a
	 * distinct code. Lookups must use the exact code string, for example "1064".
	 */
	public static final Map<String, SUSPICIOUS_SQL_ERROR> ERROR_NO_TO_SUSPICIOUS_ERROR_MAP = Arrays.asList(SUSPICIOUS_SQL_ERROR.values()).stream().collect(Collectors.toMap(SUSPICIOUS_SQL_ERROR::getErrorCode, Function.identity()));
}

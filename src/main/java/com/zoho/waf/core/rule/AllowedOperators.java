package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is to specify the allowed operators for specific type.
 *
 */
public class AllowedOperators {
	
	/**
	 * Every numeric type gets the same block operators.
	 */
	private static final Set<TYPE> NUMERIC = new HashSet<>(Arrays.asList(TYPE.SHORT, TYPE.INT, TYPE.LONG, TYPE.FLOAT, TYPE.DOUBLE, TYPE.BIGINT));
	private static Map<TYPE, Set<OPERATOR>> matchOperators = new HashMap<>();
	private static Map<TYPE, Set<OPERATOR>> monitorOperators = new HashMap<>();
	private static Map<TYPE, Set<OPERATOR>> blockOperators = new HashMap<>();
	static {
		Set<OPERATOR> fullMatchOperators = new HashSet<>();
		fullMatchOperators.add(OPERATOR.EQUAL_TO);
		fullMatchOperators.add(OPERATOR.IN);
		fullMatchOperators.add(OPERATOR.REGEX_MATCH);
		
		Set<OPERATOR> partialMatchOperators = new HashSet<>(fullMatchOperators);
		partialMatchOperators.add(OPERATOR.CONTAINS);
		partialMatchOperators.add(OPERATOR.STARTS_WITH);
		partialMatchOperators.add(OPERATOR.ENDS_WITH);
		
		put(blockOperators, TYPE.STRING, fullMatchOperators, partialMatchOperators);
		// One set instance is shared by all numeric types, so changing it for one type changes it
		// for all.
		put(blockOperators, NUMERIC, new HashSet<>(Arrays.asList(OPERATOR.EQUAL_TO, OPERATOR.IN)));
		put(blockOperators, TYPE.DOMAIN, fullMatchOperators, OPERATOR.CONTAINS);
		put(blockOperators, TYPE.IP, fullMatchOperators, OPERATOR.CONTAINS);
	}
	
	/**
	 * Stores the same set object under each type, with no copy.
	 */
	private static void put(Map<TYPE, Set<OPERATOR>> typeVsOperators, Set<TYPE> types, Set<OPERATOR> allowedOperators) {
		for (TYPE type : types) {
			typeVsOperators.put(type, allowedOperators);
		}
	}
	
	/**
	 * This method will put the allowed operators for the specific type.
	 * It will append the specified operator to a copy of the allowed operators and store it in the given map for the given type
	 * @param typeVsOperators Map to store the allowed operators for the given type
	 * @param type Type for which the allowed operators should be added to map
	 * @param allowedOperatorsSet Operators that should be present for specific type
	 * @param operator Operator that needs to be appended
	 */
	private static void put(Map<TYPE, Set<OPERATOR>> typeVsOperators, TYPE type, Set<OPERATOR> allowedOperatorsSet, OPERATOR operator) {
		// Copied so the shared full-match set is not altered when the extra operator is added.
		Set<OPERATOR> allowedOperators = new HashSet<>(allowedOperatorsSet);
		allowedOperators.add(operator);
		typeVsOperators.put(type, allowedOperators);
	}
	
	/**
	 * Builds a new set that is the union of the given sets; with no sets it stores an empty set.
	 */
	private static void put(Map<TYPE, Set<OPERATOR>> typeVsOperators, TYPE type, Set<OPERATOR>... allowedOperatorsArr) {
		Set<OPERATOR> allowedOperators = new HashSet<>();
		for (Set<OPERATOR> allowedOperatorSet : allowedOperatorsArr) {
			allowedOperators.addAll(allowedOperatorSet);
		}
		typeVsOperators.put(type, allowedOperators);
	}

	/**
	 * This method is used to check if the specified operator is allowed for the given type
	 * @param type Type whose allowed operators needs to verified with the specific operator
	 * @param operator Operator that needs to be validated with the given type
	 * @return true if the operator is accepted or else false.
	 */
	public static boolean isAllowedBlockOperator(TYPE type, OPERATOR operator) {
		// A type with no entry allows no operator.
		Set<OPERATOR> allowedOperators = getBlockOperators(type);
		if(allowedOperators==null) {
			return false;
		}
		return allowedOperators.contains(operator);
	}
	
	/**
	 * Returns the stored set itself, or null for a type with no entry.
	 */
	public static Set<OPERATOR> getBlockOperators(TYPE type) {
		return blockOperators.get(type);
	}
	
	public static boolean isAllowedMatchOperator(TYPE type, OPERATOR operator) {
		Set<OPERATOR> allowedOperators = getMatchOperators(type);
		if(allowedOperators==null) {
			return false;
		}
		return allowedOperators.contains(operator);
	}
	
	public static Set<OPERATOR> getMatchOperators(TYPE type) {
		return matchOperators.get(type);
	}
	
	public static boolean isAllowedMonitorOperator(TYPE type, OPERATOR operator) {
		Set<OPERATOR> allowedOperators = getMonitorOperators(type);
		if(allowedOperators==null) {
			return false;
		}
		return allowedOperators.contains(operator);
	}
	
	public static Set<OPERATOR> getMonitorOperators(TYPE type) {
		return monitorOperators.get(type);
	}
	

}

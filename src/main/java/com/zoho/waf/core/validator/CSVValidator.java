/*
 * Validates CSV text against a rule that maps header names to value rules. The String input is
 * parsed once, lazily, by the rule engine's CSV parser into rows of cells. The first row is
 * treated as the header and resolved to one value rule per column. Each later row is then checked
 * cell by cell against its column's rule.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.CsvParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CSVRule;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.rule.KeyValuePairRule;
import com.zoho.waf.core.rule.KeyValuePairRuleSet;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CSVValidator extends CollectionInputValidator {

	private CSVRule csvRule;

	List<String[]> records;

	public CSVValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
		csvRule = (CSVRule) rule;
	}

	protected void parse() throws ParseException {

		if (input instanceof String) {
			try {
				// Any failure from the parser, not only a ParseException, is wrapped as
				// ERROR_INPUT_PARSING_FAILED.
				CsvParser csvParser = (CsvParser) (rule.getRuleEngineManager()
						.getParserInstance(TypeDefinition.TYPE.CSV, (String) input)).parse();
				records = csvParser.getRecords();
			} catch (Exception e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
			}
		}
	}

	private List<String[]> getRecords() throws ParseException {

		if (records == null) {
			parse();
		}

		return records;
	}

	@Override
	protected int computeCollectionSize() throws ParseException {
		return getRecords().size();
	}

	@Override
	public Object getParsedObject() throws ParseException {
		return getRecords();
	}

	@Override
	protected boolean iterateCollection() throws ValidationException, ParseException, RuleException {

		// getRecords triggers the parse, so the field can be read directly afterwards. Non-String
		// or empty input passes as true.
		if (getRecords() != null && !records.isEmpty()) {
			List<ValueRule> valueRules = null;
			Set<KeyValuePairRule> keyValueRules = new HashSet<>();
			KeyValuePairRuleSet keyValuePairPolicy = null;

			// Any item rule that is not a single key-value rule is cast to a rule set, whose
			// dynamic rules become the candidate key rules.
			if (csvRule.getItemRule() instanceof KeyValuePairRule) {
				keyValueRules.add((KeyValuePairRule) csvRule.getItemRule());
			} else {
				keyValuePairPolicy = (KeyValuePairRuleSet) csvRule.getItemRule();
				keyValueRules.addAll(keyValuePairPolicy.getDynamicRules());

			}

			valueRules = findMatchedValueRules(keyValuePairPolicy, keyValueRules);

			// A header with no matching rule adds no entry, so the counts differ and the whole
			// input fails.
			if (valueRules.size() != records.get(0).length) {
				return false;
			}

			for (int i = 1; i < records.size(); i++) {
				// Cells beyond the rule count are ignored. For example, with 2 rules the row
				// "7,bob,x" checks only "7" and "bob", while "7" alone fails.
				if (records.get(i).length < valueRules.size()) {
					return false;
				}
				for (int j = 0; j < valueRules.size(); j++) {
					if (!validate(valueRules.get(j), records.get(i)[j]).isMatched()) {
						return false;
					}
				}
			}
		}

		return true;
	}

	private List<ValueRule> findMatchedValueRules(KeyValuePairRuleSet keyValuePairPolicy,
			Set<KeyValuePairRule> keyValueRules) throws ValidationException, ParseException, RuleException {

		List<ValueRule> valueRules = new ArrayList<ValueRule>();
		String[] headerList = records.get(0);

		for (int i = 0; i < headerList.length; i++) {
			// A rule named exactly after the header takes priority. Otherwise the first candidate
			// whose key rule validates the header text supplies the value rule, and the later
			// candidates are skipped.
			if (keyValuePairPolicy == null || keyValuePairPolicy.getRule(headerList[i]) == null) {
				for (KeyValuePairRule keyValueRule : keyValueRules) {
					if (validate(keyValueRule.getKeyRule(), headerList[i]).isMatched()) {
						valueRules.add((ValueRule) keyValueRule.getValueRule());
						break;
					}
				}
			} else {
				KeyValuePairRule keyValueRule = keyValuePairPolicy.getRule(headerList[i]);
				valueRules.add((ValueRule) keyValueRule.getValueRule());
			}
		}

		return valueRules;
	}

}

package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.CharacterType;

/**
 * Validator for a single character input.
 */
public class CharacterValidator extends ValueValidator {

	private CharacterType character;

	public CharacterValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	/**
	 * Parses the given input into an Object of type {@link CharacterType}
	 *
	 * @throws ParseException throws ParseException if any error happens while
	 *                        parsing
	 */
	@Override
	protected void parse() throws ParseException {
		// Only a String of length exactly 1 is accepted, so a character outside the Basic
		// Multilingual Plane, which takes two chars, is not. Other input leaves the result null,
		// and parse runs again on every call.
		if (input instanceof String && input.toString().length() == 1) {
			this.character = new CharacterType(input.toString().charAt(0));
		}
	}

	@Override
	public CharacterType getParsedObject() throws ParseException {
		if (character == null) {
			parse();
		}
		return character;
	}

}

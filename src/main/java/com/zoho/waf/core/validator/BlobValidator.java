package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.BlobRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.stream.LimitedInputStream;

import java.io.InputStream;

/**
 * 
 * This class provides the Validator Related to Binary Large Object(Blob).
 */

public class BlobValidator extends Validator {

	/**
	 * The Blob Rule.
	 */
	private BlobRule blobRule;

	/**
	 * The input
	 */
	protected Object input;

	/**
	 * The Parsed Blob
	 */
	private InputStream parsedInputStream;

	/**
	 * Instantiation of Blob Validator
	 * 
	 * @param rule  Rule
	 * @param input The input Object
	 */
	public BlobValidator(Rule rule, Object input) {
		super(rule);
		blobRule = (BlobRule) rule;
		this.input = input;
	}

	protected void parse() throws ParseException {
		if (input instanceof InputStream) {
			// A max size of -1 means no limit; any other value wraps the stream in a
			// LimitedInputStream of that size.
			if (blobRule.getMaxSize() != -1) {
				parsedInputStream = new LimitedInputStream((InputStream) input, blobRule.getMaxSize());
			} else {
				parsedInputStream = (InputStream) input;
			}

		}
	}

	public Object getParsedObject() throws ParseException {
		// Non-stream input leaves this null, so parse is retried on each call.
		if (parsedInputStream == null) {
			parse();
		}
		return parsedInputStream;
	}

	@Override
	public void validate() throws ValidationException, ParseException, RuleException {
		result = new ValidationResult(rule, false);
		boolean isMatched = validateInput();
		if (isMatched) {
			if (result.getValidatedObject() == null) {
				result.setValidatedObject(getParsedObject());
			}

			result.setMatched(true);
		}

		else {
			// In learning mode an unmatched blob is still accepted, and the parsed stream is given
			// to the rule to update it.
			if (rule.isLearningModeEnabled()) {
				if (getParsedObject() != null) {
					((ValueRule) rule).update(getParsedObject());// update the ValueRule
				}

				result.setMatched(true);
				result.setValidatedObject(getParsedObject());
			}
		}

		super.validate();
	}

	/**
	 * Checks the blob input; validation by a MIME type rule is not supported.
	 * 
	 * @return Whether the blob validation passed or not
	 * @throws ValidationException if a MIME type rule is configured
	 * @throws ParseException
	 */
	private boolean validateInput() throws ValidationException, ParseException {

		// Any MIME type rule is rejected with an exception rather than a false result. Without
		// one, every blob matches.
		if (blobRule.getMimeTypeRule() != null) {
			throw new ValidationException(GeneralErrorCode.UNSUPPORTED_OPERATION);
		}

		return true;
	}
}

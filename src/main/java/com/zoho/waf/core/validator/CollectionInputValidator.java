package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class performs validation for collection rule.
 * It validates the collection size if MaxSize is present, then it continues the validation 
 * of the items of the collection against the item rule.
 */

public class CollectionInputValidator extends Validator {

	private static final Logger LOGGER = Logger.getLogger( CollectionInputValidator.class.getName() );

	protected Object input;
	private Collection<?> collectionObject;
	private CollectionInputRule collectionInputRule;
	/**
	 * Cached collection size. -1 means it has not been computed yet, so the size is worked out at
	 * most once per validator.
	 */
	private int size=-1;

	public CollectionInputValidator(CollectionInputRule rule, Object input) {
		super(rule);
		this.collectionInputRule = rule;
		this.input = input;
	}
	
	/**
	 * Returns the cached size and computes it on the first call. Subclasses change how the size is
	 * obtained by overriding computeCollectionSize, not this method.
	 */
	public final int getCollectionSize() throws ParseException {
		if(size == -1) {
			size = computeCollectionSize();
		}
		return size;
	}
	
	/**
	 * Subclasses whose parsed input is not a Collection override this. The JSON validators, for
	 * example, return length().
	 */
	protected int computeCollectionSize() throws ParseException {
		return getCollectionObject().size();
	}
	
	/**
	 * A Collection is used as is, and an Object array is wrapped as a fixed-size list view.
	 * Anything else goes through the rule's transformer, whose result must be a List or the cast
	 * throws ClassCastException. With no transformer, collectionObject stays null.
	 */
	protected void parse() throws ParseException {
		if(this.input instanceof Collection) {
			this.collectionObject = (Collection<?>) input;
		}else if(this.input instanceof Object[]) {
			this.collectionObject = Arrays.asList((Object[]) input);
		}else if(this.collectionInputRule.getTransformer() != null) {
			collectionObject = (List<?>) this.collectionInputRule.getTransformer().transform(input);
		}
	}
	
	protected Object getParsedObject() throws ParseException {
		return getCollectionObject();
	}
	
	/**
	 * Parses lazily. While the parse result is null, every call runs parse again.
	 */
	public Collection<?> getCollectionObject() throws ParseException {
		if(this.collectionObject == null) {
			parse();
		}
		return this.collectionObject;
	}
    
	/**
	 * <p>
	 * This validate method is used to validate the  {@link CollectionInputValidator}.
	 * 
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException 
	 */
	@Override
	public void validate() throws ValidationException,ParseException,RuleException {
    	
    	// The result starts unmatched, so every path that returns false leaves matched as false.
    	result = new ValidationResult(collectionInputRule,false);
    	
    	boolean isMatched = validateInput();
    	
    	if(isMatched) {
			// A validated object already set on the result is kept. Only when none is set is the
			// parsed object stored.
			if(result.getValidatedObject() == null) {
				result.setValidatedObject(getParsedObject());
			}
    		result.setMatched(true);
    	}
    	
    	// Called only after the outcome has been recorded on result.
    	super.validate();
	}
	
	/**
	 * <p>
	 * It validate the collection for the following conditions:
	 * 1. If collection is null.
	 * 2. If MaxSize is there then it validates the length.
	 * 3. Finally it iterates collection to validate the rulset 
	 * which are present in the collection
	 * 
	 * @return true, when LogicalExpression satisfies 
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException 
	 */
	private boolean validateInput() throws ValidationException, ParseException,RuleException{
		
		// Input that is not a collection or array, with no transformer, ends up null here. That is
		// reported as a parse failure, not as a mismatch.
		if(getParsedObject() == null) {
			LOGGER.log(Level.WARNING, "Collection is null : {0}", getParsedObject());
			throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED);
		}
		// Boxed so that null means neither the size check nor the item check ran. With MaxSize -1
		// and no item rule, the rule is rejected as invalid.
		Boolean isMatched=null;
		// -1 means no size limit. A collection over the limit returns false without checking any
		// items.
		if(collectionInputRule.getMaxSize() != -1) {
	    	isMatched = validateProperties();
	    	if(!isMatched) {
	    		return isMatched;
	    	}
		}
		if(collectionInputRule.getItemRule() != null) {
			isMatched = iterateCollection();
		}
		
    	if(isMatched == null) {
    		LOGGER.log(Level.WARNING, "The Collection Input Rule is Invalid Rule : {0}", collectionInputRule);
			throw new RuleException(RuleErrorCode.INVALID_RULE);
    	}
    	return isMatched;
	}
	
	/**
	 * <p>
	 * Iterate over actual {@link CollectionInput}  for finding matches.
	 * This Method will return true when the LogicalExpression of rule matches with any of the object in the collection. 
	 * 
	 * @return true if rule matches with the object otherwise false
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException 
	 */
	protected boolean iterateCollection() throws ValidationException, ParseException, RuleException {
		
		// An empty collection returns false whatever the logical operator is.
		boolean isMatched=false;
		for(Object object: getCollectionObject()) {
			isMatched = validateObject(object);
			// AND stops at the first failing item and OR stops at the first matching item.
			// Otherwise the last item's result is returned. With OR and item results false then
			// true, it stops at the second item and returns true.
			if(isValidMatch(isMatched)) {
				return isMatched;
			}
		}
		return isMatched;
	}
	
	/**
	 * <p>
	 * If MaxSize is there then it validates the length.
	 * This Method will return true when size of collection does not exceed the MaxSize
	 * 
	 * @return true if the collection size is within the MaxSize otherwise false
	 * @throws ValidationException
	 * @throws ParseException
	 */
	private boolean validateProperties() throws ValidationException,ParseException {

		// The limit is inclusive: 3 items pass a MaxSize of 3.
		return getCollectionSize() <= collectionInputRule.getMaxSize();
	}
	
	protected boolean validateObject(Object input) throws ValidationException, ParseException, RuleException  {
		
		// Each checked item appends its result, so result holds one entry per item up to the point
		// where iteration stopped.
		ValidationResult objectResult = ValueValidator.validate(collectionInputRule.getItemRule(), input);
		result.addCollectionRuleResult(objectResult);
		return objectResult.isMatched();
	}

	/**
	 * <p>
	 * This will check the isMatched is true or false based on logicalOperator {@link CollectionInputRule}.
	 * If logicalOperator is "AND" and isMatched is fasle it return true otherwise false which is we get on ||.
	 * If logicalOperator is "OR" and isMatched is true it return true otherwise false since && is true we can get on true.
	 * 
	 * @param isMatched true  if LogicalExpression satisfies otherwise false
	 * @return true if the result is already decided and the iteration can stop, otherwise false 
	 *  
	 */
	boolean isValidMatch(boolean isMatched) {
		
		// && binds tighter than ||, so this reads as (AND and not matched) or (OR and matched).
		// Any other operator never stops early.
		if(LogicalOperator.AND.equals(rule.getLogicalOperator()) && !isMatched || LogicalOperator.OR.equals(rule.getLogicalOperator()) && isMatched) {
			return true;
		}
		return false;
	}
	
	@Override
	public void validateAction() throws ValidationException{
		// Runs the true actions when matched and the false actions otherwise. Actions receive the
		// raw input, not the parsed collection. A GeneralException stops the remaining actions and
		// is rethrown wrapped.
		if (rule.getActions() != null) {
			List<Action> actions;
			if (result.isMatched()) {
				actions = rule.getTrueActions();
			} else {
				actions = rule.getFalseActions();
			}
			for (Action action : actions) {
				try {
					action.doAction(input, rule, result);
				} catch (GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION)
							.setCause(e);
				}
			}
		}
	}
}

package com.zoho.waf.util.tool.regex;

import com.zoho.waf.util.WAFCommonUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 *  This class holds a Match Sequence Configuration (its samples and pattern) {@link #samples}
 */
public class MatchSequence
{
	/* Key of the sample entry in a Match Sequence Configuration */
	private static final String SAMPLE = "sample";
	
	/* Key of the pattern entry in a Match Sequence Configuration */
	private static final String PATTERN = "pattern";
	
	/** Holds List of samples within a Configuration of a MatchSequence{@link #samples} */
	private List<String> samples;

	/** Holds name of a Match Sequence {@link #name} */
	private String name;
	
	/** Holds  unique numeric ID of a Match Sequence {@link #id} */ 
	private int id;

	/** Holds compiled regular expression {@link #pattern} */
	private Pattern pattern;

	/**
	 * This Constructor used to create particular Match Sequence name and its Configuration{@link #pattern}{@link #samples}{@link #id}
	 * @param 	name 			name of a Match Sequence
	 * @param 	characters 		Configuration of a Match Sequence{@link #name}
	 */
	public MatchSequence(Object name, Map<?,?> characters)
	{
		this.name=name.toString();
		this.id=WAFCommonUtil.toInt(characters.get("id"));
		Object patternObj = characters.get(PATTERN); 
		if(patternObj!= null)
		{
			// An invalid pattern throws PatternSyntaxException here; without a pattern entry
			// getPattern returns null.
			this.pattern=Pattern.compile(String.valueOf(patternObj));
		}
		Object matchSeqObject = characters.get(SAMPLE); 
		if(matchSeqObject!= null)
		{
			// sample may be one string or a list; a single string becomes a fixed-size one element
			// list.
			if(matchSeqObject instanceof String)
			{
				this.samples = Arrays.asList(matchSeqObject.toString());
			}
			else
			{
			// The list is kept as given, not copied, and its elements are not checked to be
			// strings.
			this.samples = (List<String>)matchSeqObject;
			}
		}
	}	
	
	/**
	 * This getter method returns List of samples within a Configuration of a Match Sequence {@link #samples}
	 * @return    List<String>   samples
	 */
	public List<String> getSample() 
	{
		// null when the configuration has no sample entry.
		return samples;
	}
	
	/**
	 * This getter method returns name value of a Match Sequence {@link #name}
	 * @return    String 	name
	 */
	public String getCharacterName() 
	{
		return name;
	}

	/**
	 * This getter method returns unique numeric id value of a Match Sequence {@link #id}
	 * @return   int id
	 */
	public int getId() 
	{
		return id;
	}

	/**
	 * This getter method returns compiled regular expression value of a Match Sequence {@link #pattern}
	 * @return    Pattern pattern
	 */
	public Pattern getPattern()
	{
		return pattern;
	}
}

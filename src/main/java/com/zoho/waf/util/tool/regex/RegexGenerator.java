package com.zoho.waf.util.tool.regex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This  class used to generate  Regular Expression for specific input.
 */
public class RegexGenerator
{	
	/* ONE_OR_MORE, ZERO_OR_MORE and ESCAPE are used to build the generated Regex */
	private static final String ONE_OR_MORE = "+";
	private static final String ZERO_OR_MORE = "*";
	private static final String ESCAPE = "\\";
	/** L_BRACE is "[" and R_BRACE is "]", the bounds of a regular expression character set */ 
	private static final String L_BRACE = "[";
	/** L_BRACE is "[" and R_BRACE is "]", the bounds of a regular expression character set */ 
	private static final String R_BRACE = "]"; 

	/** Holds Input for a particular field (value) to analyse a proper regex */
	private List<String> input; 
	
	/* Existing regular expression; input values matching it are skipped */  
	private Pattern inputPattern;
	
	/** Holds Ids of the Character Groups found within the given regular expression pattern */
	private List<Integer> inputPatternGroups = null;

	/** Holds individual input pattern within the given regular expression pattern */
	private List<String> inputPatterns = null;

	/** Holds Ids of the Character Groups matched for the input {@link #matchedGroups} */
	private List<Integer> matchedGroups = null;

	/* Holds information about single or more character from the given regular expression */
	private boolean oneOrMore = true;
	/* Holds information about zero or more character from the given regular expression */
	private boolean zeroOrMore;

	/**
	 * This Constructor used to create compiled Regex group of a specific input 
	 * @param 	input	Set of values to create regular expression pattern
	 */
	public RegexGenerator(List<String> input)
	{
		this.input=input; 
	}

	/**
	 * This Constructor strips the set brackets and quantifiers from the given regular expression patterns 
	 * @param 	patterns	Set of regular expression patterns
	 */
	public RegexGenerator(String[] patterns)
	{
		this.inputPatterns= new ArrayList<>();
		boolean flag= false;		
		for(int i=0; i<patterns.length; i++)
		{	
			String stringPattern = patterns[i];
			// Any pattern ending in * makes the whole generated set end in *.
			if(stringPattern.endsWith("*") && !flag)
			{
				flag=true;
			}
			if( stringPattern.startsWith(L_BRACE) && ( stringPattern.endsWith("+") || stringPattern.endsWith("*") ) )
			{
				// Drops the leading bracket and the trailing bracket and quantifier: "[a-z]+"
				// becomes "a-z".
				stringPattern= stringPattern.substring(1, stringPattern.length()-2);
			}
			else if ( stringPattern.startsWith(L_BRACE) )
			{
				// "[a-z]" becomes "a-z".
				stringPattern= stringPattern.substring(1, stringPattern.length()-1);
			}
			else if(stringPattern.endsWith("+") || stringPattern.endsWith("*"))
			{
				// "a-z+" becomes "a-z"; a pattern with no bracket or quantifier is kept as it is.
				stringPattern = stringPattern.substring(0, stringPattern.length() -1);
			}
			inputPatterns.add( stringPattern ); 
		}
		zeroOrMore=flag;
	}

	/**
	 * This Constructor combines the given input with the given regular expression patterns 
	 * @param 	input	Set of values to create regular expression pattern	 
	 * @param 	patterns	Set of regular expression patterns
	 */
	public RegexGenerator(List<String> input, String[] patterns)
	{
		this(patterns);
		this.input=input;
	}
	
	/**
	 * This Constructor used to create regular expression for the input, reusing the Character Groups
	 * already present in the given regular expression 
	 * @param 	input	Set of values to create regular expression pattern	 
	 * @param 	regex	Compiled regular expression value
	 */
	public RegexGenerator(List<String> input, Pattern regex)
	{
		this.input=input;
		this.inputPattern=regex;
		if(regex != null)
		{
			String pattern = regex.pattern();
			// Only a single quantified set such as "[a-z0-9]+" is split into groups; any other
			// regex leaves inputPatternGroups null and is only used to skip matching inputs.
			if(pattern.startsWith(L_BRACE) && ( pattern.endsWith("+") || pattern.endsWith("*") ) )
			{
				inputPatternGroups = new ArrayList<Integer>();
				int length = pattern.length();
				pattern = pattern.substring(1, length-2);
				for(CharacterGroup group : RegexConfiguration.getCharacterGroupMap().values())
				{
					String value = group.getValue();
					// Found values are removed, so the groups taken depend on the map's iteration
					// order.
					if( pattern.contains(value) )
					{
						pattern = pattern.replace( value, "" );
						inputPatternGroups.add( group.getId() );
					}
				}
			}
		}
	}	

	/** 
	 * This method finds the Character Groups contained in the input patterns and builds the regular expression from them
	 * @return   String regex, or null if no patterns were given 
	 */
	public String getRegexForPatterns()
	{
		if( inputPatterns == null )
		{
			return null;
		}
		
		if( matchedGroups ==  null )
		{
			matchedGroups = new ArrayList<Integer>();
		}
		
		Iterator<Map.Entry<Integer, CharacterGroup>> itr = RegexConfiguration.getCharacterGroupMap().entrySet().iterator();
		// Stops early once every input pattern has been fully consumed.
		while ( itr.hasNext() && inputPatterns.size() != 0 )
		{
			CharacterGroup group = itr.next().getValue();
			String value = group.getValue();
			for (int i = 0; i < inputPatterns.size(); i++) 
			{
				String pattern = inputPatterns.get( i );
				if( pattern.contains( value ) )
				{
					// remove the pattern string from the input pattern
					inputPatterns.set( i, pattern.replace( value, "" ) );  
					if( !matchedGroups.contains( group.getId() ) )
					{
						matchedGroups.add( group.getId() );
					}
					// Removes the first pattern emptied by a replacement; later patterns shift
					// down one index.
					inputPatterns.remove( "" );
				}
			}					
		}
		normalizeAndSortMatchedGroups();
		// matchedGroups is now set, so getRegex builds from the groups found here and does not
		// look at input.
		return getRegex();
	}
	
	/** 
	 * This method builds the regular expression character set from the matched Character Groups	
	 * @return   String  regex 
	 */
	public String getRegex() 
	{
		// Generated lazily once; later calls reuse matchedGroups and ignore any change to input.
		if( matchedGroups == null )
		{
			generateRegex();
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append( L_BRACE );
		for(Integer groupId : matchedGroups) 
		{
			CharacterGroup charGroup = RegexConfiguration.getCharacterGroup( groupId );
			// Entity values get a backslash so they stay literal inside the set.
			if( charGroup.isRegexEntity() )
			{
				builder.append(ESCAPE);
			}
			builder.append( charGroup.getValue() );
		}
		builder.append( R_BRACE );
		// zeroOrMore wins over oneOrMore; groups with values "a-z" and "0-9" and no blank input
		// give "[a-z0-9]+". With neither flag the set has no quantifier.
		if( zeroOrMore )
		{
			builder.append(ZERO_OR_MORE);
		}
		else if( oneOrMore )
		{
			builder.append( ONE_OR_MORE );
		}
		return builder.toString();
	}
	
	/**
	 * This method finds the Character Groups {@link #matchedGroups} occurring in the input values  
	 */
	private void generateRegex()
	{
		StringBuilder builder = new StringBuilder();
		for (String str : input) 
		{
			// A blank or whitespace-only input clears oneOrMore for the whole result.
			if("".equals(str.trim()))
			{
				oneOrMore=false;
			}
			// Inputs that already match the existing regex add no characters.
			if(inputPattern == null || !inputPattern.matcher(str).matches())
			{
				builder.append(str);
			}
		}
		
		// Kept inputs are concatenated; "abc;" and "bcd;" give "abc;bcd;".
		String fullString = builder.toString();
		matchedGroups = new ArrayList<Integer>();
		Iterator<Map.Entry<Integer, CharacterGroup>> itr = RegexConfiguration.getCharacterGroupMap().entrySet().iterator();
		while ( itr.hasNext() && fullString.length() != 0 )
		{
			CharacterGroup group = itr.next().getValue();
			// Groups taken from the existing regex are skipped here and appended after the loop.
			if( inputPatternGroups != null && inputPatternGroups.contains( group.getId() ) )
			{
				continue;
			}
			Pattern pattern = group.getPattern();
			if( pattern != null )
			{
				int before = fullString.length();
				// Matched characters are removed, so later groups only see what is left, and a
				// group counts only if it removed something.
				fullString = pattern.matcher( fullString ).replaceAll("");
				int after = fullString.length();
				if( before > after )
				{
					matchedGroups.add( group.getId() );
				}
			}
			else if( fullString.indexOf( group.getValue() ) != -1 )
			{
				matchedGroups.add( group.getId() );
			}
		}
		if( inputPatternGroups != null )
		{
			matchedGroups.addAll( inputPatternGroups );
		}
		normalizeAndSortMatchedGroups();
	}
	
	/**
	  * This method removes matched Character Groups whose parent group is matched as well and sorts the rest by id.
	  */
	public void normalizeAndSortMatchedGroups() 
	{
		// Iterates over a copy because groups are removed from matchedGroups inside the loop.
		for( Integer groupId : new ArrayList<>( matchedGroups ) ) 
		{
			// Every matched id must exist in RegexConfiguration, or the next line throws
			// NullPointerException.
			CharacterGroup group = RegexConfiguration.getCharacterGroup( groupId );
			CharacterGroup parent = group.getParent();
			while( parent != null ) 
			{
				// The whole ancestor chain is checked, so a group is dropped when any ancestor
				// matched, not only its direct parent.
				if( matchedGroups.contains( parent.getId() ) ) 
				{
					// groupId is an Integer, so remove drops it by value, not by index.
					matchedGroups.remove( groupId );
				}
				parent = parent.getParent();
			}
		}
		// Sorting by id makes the output independent of the map's iteration order.
		matchedGroups = matchedGroups.stream().sorted().collect(Collectors.toList());
	}
	
	/**
	 * This getter method used to get the Input values
	 * @return   List<String>  {@link #input}
	 */
	public List<String> getInput() 
	{
		return input;
	}

	/**
	 * This getter method used to get the all Matched Character Groups in a List
	 * @return   List<Integer>{@link #matchedGroups}
	 */
	public List<Integer> getMatchedGroups() 
	{
		return matchedGroups;
	}
	
	/**
	 * This getter method used to get the Ids of the Character Groups found in the given regular expression 
	 * @return   List<Integer>{@link #inputPatternGroups}
	 */
	public List<Integer> getInputPatternGroups() 
	{
		return inputPatternGroups;
	}

	public static void main(String[] args) 
	{
		String[] values = { "abc;", "bcd;" }; 
		new RegexGenerator(Arrays.asList(values));
	}
}

package com.zoho.waf.util.tool.regex;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * This class acts as a representation of CharacterGroup with its configuration(name, value, parent, pattern etc of a CharacterGroup).
 */
public class CharacterGroup
{				
	/** Holds name of a CharacterGroup */
	private String name;
	
	/** Holds unique numeric id of a CharacterGroup */
	private int id;
	
	/** Holds literal value of a CharacterGroup*/  
	private String value = null;
	 
	/** Holds compiled pattern of a CharacterGroup*/
	private Pattern pattern = null;
	
	/** Holds ID of one level parent of a CharacterGroup*/
	private int parentId = -1;
	
	/** Holds one level parent of a CharacterGroup, resolved lazily*/
	private CharacterGroup parent = null;

	/** True if the value of this CharacterGroup has to be escaped inside a regular expression set.*/
 	private boolean isRegexEntity;

	/**
	* This constructor used to create configuration of a particular CharacterGroup {@link #name}
	* @param 	name 		name of a CharacterGroup
	* @param 	map 		literal Configuration of a CharacterGroup
	*/
	public CharacterGroup(Object name, Map<?, ?> map)
	{
		this.name=name.toString();
		// id must be present as an Integer; a missing id throws NullPointerException on unboxing,
		// another type throws ClassCastException.
		this.id=(int) map.get("id"); 
		Object valueObj = map.get("value"); 
		if(valueObj != null)
		{
			this.value=valueObj.toString();
		}
		Object parentObj = map.get("parent"); 
		if(parentObj != null)
		{
			// When present, parent must be an Integer and entity a Boolean, or the casts throw.
			this.parentId=(int) parentObj;
		}
		 Object patternObj = map.get("pattern"); 
		if(patternObj != null)
		{
			// Compiled once here, so an invalid pattern fails construction with
			// PatternSyntaxException.
			this.pattern=Pattern.compile(patternObj.toString());
		}
		 Object entityObj = map.get("entity"); 
		if(entityObj != null)
		{
			this.isRegexEntity=(boolean) entityObj;
		}
	}
	
	/**
	* This getter method returns name value of a CharacterGroup
	* @return 	String 		{@link #name}
	*/
	public String getName() 
	{
		return name;
	}

	/**
	* This getter method returns unique numeric id of a CharacterGroup
	* @return 	int 		{@link #id}
	*/
	public int getId() 
	{
		return id;
	}	
	
	/**
	* This getter method returns value of a CharacterGroup
	* @return 	String 		{@link #value}
	*/ 
	public String getValue() 
	{
		return value;
	}
	
	/**
	* This getter method returns compiled pattern of a CharacterGroup
	* @return 	Pattern 		{@link #pattern}
	*/
	public Pattern getPattern() 
	{
		return pattern;
	}

	/**
	* This method tells whether the value of a CharacterGroup has to be escaped inside a regular expression set. 
	* @return  boolean 	true/false
	*/
	public boolean isRegexEntity() 
	{
		return isRegexEntity;
	}

	/**
	* This getter method returns parent of a CharacterGroup
	* @return 	CharacterGroup 		{@link #parent}
	*/
	public CharacterGroup getParent() 
	{
		// Resolved on first call and cached; -1 means no parent. An id missing from
		// RegexConfiguration gives null, and the lookup is repeated next call.
		if(parent == null && parentId != -1)
		{
			parent = RegexConfiguration.getCharacterGroup(parentId);
		}
		return parent; 
	}
}

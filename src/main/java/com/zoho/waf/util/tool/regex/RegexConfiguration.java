package com.zoho.waf.util.tool.regex;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.YamlUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * This class loads and stores Regular Expression and MatchSequence Configuration values. 
 */
public class RegexConfiguration 
{
	/** Holds Match Sequences from match_sequence.yaml as values and unique numeric ID of a MatchSequence Configuration as key*/
	private static Map<Integer, MatchSequence> matchSequences= new LinkedHashMap<>();

	/** Holds Character Groups from pattern.yaml as values and unique numeric ID of a CharacterGroup Configuration as key*/
	private static Map<Integer, CharacterGroup> characterGroupMap = new HashMap<Integer, CharacterGroup>();
	
	/** Holds list of Data Types of Regular expression*/
	private static Map<String, TypeMapping> typeMappingMap = new HashMap<>();
	
	private static final Logger LOGGER = Logger.getLogger(RegexConfiguration.class.getName());

	/**
	 * Runs once on first use of the class. A missing resource leaves its maps empty; a parse error
	 * throws during class initialization and later uses fail with NoClassDefFoundError.
	 */
	static 
	{
		InputStream in = WAFCommonUtil.getResourceAsStream(RegexConfiguration.class , "pattern.yaml");
		if (in != null) 
		{
			Map<String, Object> config = YamlUtil.parseYamlDoc(in);
			// Character groups must be loaded before CharacterGroup.getParent can resolve a parent
			// id.
			init(config);
			LOGGER.log(Level.SEVERE, " Successfully loaded \"pattern.yaml\"");
		}

		LOGGER.log(Level.SEVERE, " Character Groups : {0}, typeMapping : {1} ", new Object[] { characterGroupMap.size(), typeMappingMap.size() } );

		InputStream inputStream = WAFCommonUtil.getResourceAsStream(RegexConfiguration.class , "match_sequence.yaml");
		if (inputStream != null) {
			Map<String, Object> config = YamlUtil.parseYamlDoc(inputStream);
			for (Map.Entry<?, ?> matchSequenceObject : config.entrySet())
			{
				MatchSequence matchSequence = new MatchSequence(matchSequenceObject.getKey(),
						(Map<?, ?>) matchSequenceObject.getValue());
				// A repeated id replaces the earlier sequence but keeps its original position in
				// the LinkedHashMap.
				matchSequences.put(matchSequence.getId(), matchSequence);
			}
			LOGGER.log(Level.SEVERE, " Successfully loaded \"match_sequence.yaml\"");
		}
		LOGGER.log(Level.SEVERE, " No . of Match Sequences loaded : {0}", matchSequences.size());
	}
	
	/**
	 * This method loads Character groups and DataType Mappings from the pattern.yaml configuration
	 */
	public static void init(Map<String, Object> config)
	{
		// Both CharacterGroups and DataTypes sections are required; a missing one throws
		// NullPointerException. Calling init again merges into the maps and overwrites equal ids.
		Map<?, ?> characterGroups = (Map<?, ?>) config.get("CharacterGroups"); 
		for (Map.Entry<?, ?> charGroup : characterGroups.entrySet()) 
		{
			Map<?, ?> charGroupObj = (Map<?, ?>) charGroup.getValue();
			CharacterGroup characterGroup = new CharacterGroup( charGroup.getKey(), charGroupObj );
			// A HashMap, so iteration is not in id order; RegexGenerator walks groups in this
			// iteration order.
			characterGroupMap.put( characterGroup.getId(), characterGroup );
		}

		Map<?, ?> dataTypes = (Map<?,?>) config.get("DataTypes"); 
		for (Map.Entry<?, ?> dataType : dataTypes.entrySet()) 
		{
			Map<?, ?> dataTypeObj = (Map<?, ?>) dataType.getValue();
			TypeMapping mapping = new TypeMapping( dataType.getKey(), dataTypeObj );
			typeMappingMap.put( mapping.getTypeName(), mapping );
		}
	}

	/**
	 * This getter method returns Configuration of a CharacterGroup {@link #characterGroupMap} for particular Character Group ID
	 * @return    CharacterGroup  
	 */
	public static CharacterGroup getCharacterGroup(int id)
	{
		return characterGroupMap.get(id);
	}

	/**
	 * This getter method returns all Character Groups of the Regular Expression Configuration {@link #characterGroupMap}
	 * @return    Map<Integer, CharacterGroup> 
	 */
	public static Map<Integer, CharacterGroup> getCharacterGroupMap()
	{
		// Returns the live map, not a copy.
		return characterGroupMap;
	}

	/**
	 * This getter method returns all Match Sequences of the Match Sequence Configuration {@link #matchSequences}
	 * @return    Map<Integer, MatchSequence>
	 */
	public static Map<Integer, MatchSequence> getMatchSequences()
	{
		return matchSequences;
	}

	/*
	 * This Main method is used to test Regular expression of a particular input 
	 */
	public static void main(String[] args)
	{
	  // Builds a regex for one sample value and compiles it to check that it is a valid pattern.
	  String[] values = { "application/json" };
	  String pattern = "[a-zA-Z0-9\\s@;!~`#$%^&*()-]+" ;
	  RegexGenerator generator = new RegexGenerator(Arrays.asList(values)); 
	  LOGGER.log(Level.SEVERE, "regex :: {0} ", new Object[] { generator.getRegex() } );
	  Pattern.compile( generator.getRegex() );
	}
}

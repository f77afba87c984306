/*
 * Keeps character groups and data-type mappings from a YAML resource in shared static maps. The
 * static block loads pattern.yaml when the class is first used and fills both maps through init,
 * and lookups read those maps.
 */
package com.zoho.waf.util.tool.regex;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.YamlUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class RegexGenConfiguration {

    private static Map<Integer, CharacterGroup> characterGroupMap = new HashMap<>();
    private static Map<String, TypeMapping> typeMappingMap = new HashMap<>();
    private static final Logger LOGGER = Logger.getLogger(RegexGenConfiguration.class.getName());

    static {
        // If the resource is missing, both maps stay empty and the size log reports 0 and 0.
        InputStream inputStream = WAFCommonUtil.getResourceAsStream(RegexGenConfiguration.class, "pattern.yaml");
        if(inputStream != null) {
            Map<String, Object> config = YamlUtil.parseYamlDoc(inputStream);
            init(config);
            LOGGER.log(Level.SEVERE, " Successfully loaded \"pattern.yaml\"");
        }
        LOGGER.log(Level.SEVERE, " Character Groups : {0}, typeMapping : {1} ",  new Object[] {characterGroupMap.size(), typeMappingMap.size()});
    }

    /**
     * Both keys must be present, because a missing one yields null and entrySet then throws
     * NullPointerException. The maps are never cleared, so calling init again adds entries, and a
     * repeated id or type name replaces the earlier entry.
     */
    public static void init(Map<String, Object> config) {
        Map<?, ?> characterGroups = (Map<?, ?>) config.get("CharacterGroups");
        for (Map.Entry<?, ?> charGroup : characterGroups.entrySet()) {
            Map<?, ?> charGroupObj = (Map<?, ?>) charGroup.getValue();
            CharacterGroup characterGroup = new CharacterGroup(charGroup.getKey(), charGroupObj);
            characterGroupMap.put(characterGroup.getId(), characterGroup);
        }

        Map<?, ?> dataTypes = (Map<?, ?>) config.get("DataTypes");
        for (Map.Entry<?, ?> dataType : dataTypes.entrySet()) {
            Map<?, ?> dataTypeObj = (Map<?, ?>) dataType.getValue();
            TypeMapping mapping = new TypeMapping(dataType.getKey(), dataTypeObj);
            typeMappingMap.put(mapping.getTypeName(), mapping);
        }
    }

    /**
     * Returns null for an unknown id.
     */
    public static CharacterGroup getCharacterGroup(int id) {
        return characterGroupMap.get(id);
    }

    /**
     * Returns the shared map itself, so a caller's change affects every later lookup.
     */
    public static Map<Integer, CharacterGroup> getCharacterGroupMap() {
        return characterGroupMap;
    }

    public static void main(String arg[]) {
        String[] values = {"application/json"};
        String pattern = "[a-zA-Z0-9\\s@;!~`#$%^&*()-]+";
        RegexGenerator generator = new RegexGenerator(Arrays.asList(values));
        LOGGER.log(Level.SEVERE, "regex :: {0} ", new Object[] {generator.getRegex()});
        // Throws PatternSyntaxException if the generated regex is not valid syntax.
        Pattern.compile(generator.getRegex());
    }
}

/*
 * Builds an in-memory attack indicator list from a DataFormat record. The constructor reads the
 * list's auto id and type, then collects the NAME string of each JSON object found under the
 * lowercased indicator key.
 */
package com.zoho.waf.agent.attack_indicators;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AttackIndicatorList  {
	
	private List<String> attackIndicators;
	
	private long attackIndicatorListAutoId;
	
	private String type;
	
	private static final String NAME="NAME";
	private static final String ATTACK_INDICATOR_LIST_AUTO_ID="ATTACK_INDICATOR_LIST_AUTO_ID";
	private static final String TYPE="TYPE";
	
	public static final String RESOURCE_NAME = "AttackIndicatorList";
	public static final String ATTACK_INDICATOR = "AttackIndicator";
	
	public AttackIndicatorList(DataFormat ro) {
		
		this.attackIndicatorListAutoId = WAFCommonUtil.toLong(ro.get(ATTACK_INDICATOR_LIST_AUTO_ID));
		this.type=ro.getString(TYPE);
		// The key looked up is ATTACK_INDICATOR lowercased, and its value must be a JSONArray,
		// since it is cast and then iterated without a null check.
		this.initAttackIndicators( (JSONArray) ro.get(ATTACK_INDICATOR.toLowerCase()) );
	}
	
	private void initAttackIndicators(JSONArray attackIndicatorDatas) {
		
		if(attackIndicators == null) {
			attackIndicators = new ArrayList<>();
		}
			
		// Each element must be a JSON object that has a NAME string. Names are added in array
		// order, and duplicates are kept.
		for( int i=0; i<attackIndicatorDatas.length(); i++) {
			
			attackIndicators.add( attackIndicatorDatas.getJSONObject(i).getString(NAME) );
		}
	}
	
	public long getAttackIndicatorListAutoId() {
		return this.attackIndicatorListAutoId;
	}
	
	public List<String> getAttackIndicators() {
		return this.attackIndicators;
	}
	
	public String getType() {
		return this.type;
	}

}

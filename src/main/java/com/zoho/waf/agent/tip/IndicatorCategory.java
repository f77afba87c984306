/*
 * Maps threat categories between numeric codes 1 to 8 and lowercase labels, with lookups in both
 * directions.
 */
package com.zoho.waf.agent.tip;

public enum IndicatorCategory {
	BOT("bot",1),
	TOR("tor",2),
	PROXY("proxy",3),
	MALICIOUS("malicious",4),                       
	C2C("c2",5), 
	PHISHING("phishing",6),
	EXFILTRATION("exfiltration",7),
	SPAM("spam",8);
	
	private int type;
	
	private String indicatorType;
	
	IndicatorCategory(String indicatorType,int type) {
		this.indicatorType = indicatorType;
		this.type = type;
	}

	public int getType() {
		return type;
	}
	
	public String getIndicatorType()
	{
		return indicatorType;
	}
	
	public static String getIndicatorType(int val)
	{
		IndicatorCategory indType = getIndicatorCategory(val);
		if(indType!=null)
			return indType.getIndicatorType();
		else 
			return null;
	}
	/**
	 * Linear scan; an unknown code returns null, which getIndicatorType(int) passes on.
	 */
	public static IndicatorCategory getIndicatorCategory(int val)
	{
		for(IndicatorCategory indType : IndicatorCategory.values())
		{
			if(indType.getType() == val)
				return indType;
		}
		return null;
	}
	public static int getType(String indicatorType)
	{
		for(IndicatorCategory indType : IndicatorCategory.values())
		{
			// Prefix match in declaration order: "c2-server" yields 5 via "c2"; no match returns
			// -1 and a null label throws.
			if(indicatorType.startsWith(indType.getIndicatorType()))
				return indType.getType();
		}
		return -1;
	}
}

/*
 * Holds the fields common to every org event: name, event type, score, severity, creation time and
 * host IP, plus the details of a detected attack. An event is either created fresh from a type and
 * name, which stamps the current time, or rebuilt from a DataFormat or JSONObject read back from
 * storage. getData writes the fields into a new DataFormat from the given FormatFactory and leaves
 * out unset values, so its output uses the same keys the DataFormat constructor reads. Subclasses
 * add their own fields on top of both paths and must implement resolveAttackType.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.EventConstant.EventField;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import org.json.JSONObject;

@SuppressWarnings("PMD.ClassNamingShouldBeCamelRule")
public abstract class WAFOrgEvent {

	/**
	 * Rebuilds an event from a DataFormat. The created-time entry must hold a Long, and the type
	 * entry must name an EVENT_TYPE constant. The blocked flag is converted by
	 * WAFCommonUtil.toBoolean, so it need not be stored as a Boolean.
	 */
	public WAFOrgEvent(DataFormat representationObject) {
		this.name = (String) representationObject.getString(EventField.NAME.getName());
		this.type = EVENT_TYPE.valueOf(representationObject.getString(EventField.TYPE.getName()));
		this.hostIPAddress = representationObject.getString(EventField.HOST_IP_ADDRESS.getName());
		Object score = representationObject.get(EventField.SCORE.getName());
        // A missing score becomes -1, the "unset" value that getData skips when writing.
        this.score = score != null ? (Integer) score : -1;
		Object severity = representationObject.get(EventField.SEVERITY.getName());
		if(severity != null) {
			// Severity is stored as an ordinal, either as an Integer or as a numeric string: 3 or
			// "3" both give HIGH. Values outside 0 to 4 throw an ArrayIndexOutOfBoundsException.
			this.severity = SEVERITY_TYPE.values()[severity instanceof Integer ? (Integer) severity : Integer.parseInt((String)severity)];
		}
		this.createdTime = (Long) representationObject.get(EventField.CREATED_TIME.getName());
		this.attack = (String) representationObject.getString(EventField.ATTACK.getName());
		this.attackPayload = (String) representationObject.getString(EventField.ATTACK_PAYLOAD.getName());
		this.attackPayloadCarrier = (String) representationObject.getString(EventField.ATTACK_PAYLOAD_CARRIER.getName());
		this.attackBlocked = WAFCommonUtil.toBoolean(representationObject.get(EventField.ATTACK_BLOCKED.getName()));
	}

	/**
	 * Creates a new event with only its type and name, timestamped with the current system time in
	 * milliseconds.
	 */
	public WAFOrgEvent(EVENT_TYPE type, String name){
		this.name = name;
		this.type = type;
		setCreatedTime();
	}

	/**
	 * Reads only name, type, host IP, score and created time. The org.json getters throw
	 * JSONException if any of these keys is missing, and severity and attack fields stay unset.
	 */
	public WAFOrgEvent(JSONObject orgEventObj) {
		this.name = orgEventObj.getString(EventField.NAME.getName());
		this.type = EVENT_TYPE.valueOf(orgEventObj.getString(EventField.TYPE.getName()));
		this.hostIPAddress = orgEventObj.getString(EventField.HOST_IP_ADDRESS.getName());
		this.score = orgEventObj.getInt(EventField.SCORE.getName());
		this.createdTime = orgEventObj.getLong(EventField.CREATED_TIME.getName());
	}

	public final String getName() {
		return this.name;
	}
	
	public enum EVENT_TYPE {
		HTTP_REQUEST,
		API_ACCESS,
		API_RESOURCE_ACCESS,
		API_OS_COMMAND_EXECUTION,
		API_CODE_EXECUTION,
		COUNT,
		PHISHING,
		DNS_QUERY,
		FORTI_TRAFFIC,
		SQUID_PROXY
	}
	
	/**
	 * Declared from least to most severe, and the ordinal is what gets stored, so reordering or
	 * inserting constants changes how stored severities are read back.
	 */
	public enum SEVERITY_TYPE {
		INFORMATIVE,
		LOW,
		MEDIUM,
		HIGH,
		CRITICAL
	}

	public EVENT_TYPE getType() {
		return this.type;
	}

	public void setScore(int score) {
		this.score = score;
	}

    public int getScore() {
		return this.score;
	}

	public void setSeverity(SEVERITY_TYPE severity) {
		this.severity = severity;
	}

	public SEVERITY_TYPE getSeverity() {
		return this.severity;
	}

	public long getCreatedTime() {
		return this.createdTime;
	}

    public String getHostIPAddress() {
		return this.hostIPAddress;
	}

	public void setHostIPAddress(String hostIPAddress) {
		this.hostIPAddress = hostIPAddress;
	}

	public void setCreatedTime() {
		this.createdTime = System.currentTimeMillis();
	}
	
	public String getAttack() {
		return this.attack;
	}

	public void setAttack(String attack) {
		this.attack = attack;
	}

	public void setAttackPayload(String attackPayload) {
		this.attackPayload = attackPayload;
	}

	public String getAttackPayload() {
		return this.attackPayload;
	}
	
	public void setAttackPayloadCarrier(String attackPayloadCarrier) {
		this.attackPayloadCarrier = attackPayloadCarrier;
	}

	public String getAttackPayloadCarrier() {
		return this.attackPayloadCarrier;
	}
	
	public boolean isAttackBlocked() {
		return this.attackBlocked;
	}
	
	/**
	 * Records a detected attack that was not blocked.
	 */
	public void attack(Attack attack,String attackPayload, String attackPayloadCarrier) {
		this.attack(attack, attackPayload, attackPayloadCarrier, false);
	}
	
	/**
	 * Records an attack that was blocked.
	 */
	public void blocked(Attack attack,String attackPayload, String attackPayloadCarrier) {
		this.attack(attack, attackPayload, attackPayloadCarrier, true);
	}

	/**
	 * Stores the attack as its name() string, so only that name survives serialisation.
	 */
	public void attack(Attack attack,String attackPayload, String attackPayloadCarrier, boolean attackBlocked) {
		this.attack = attack.name();
		this.attackPayload = attackPayload;
		this.attackPayloadCarrier = attackPayloadCarrier;
		this.attackBlocked = attackBlocked;
	}
	
	public abstract void resolveAttackType();
	
	public DataFormat getData(FormatFactory Formatter) {
		DataFormat data = Formatter.newInstance();
		data.put(EventField.NAME.getName(), getName());
		data.put(EventField.TYPE.getName(), getType().name());
		// -1 means the time was never set, as happens with the JSONObject path if that key held
		// -1, so the entry is left out.
		if (getCreatedTime() != -1) {
			data.put(EventField.CREATED_TIME.getName(), getCreatedTime());
		}
		data.put(EventField.HOST_IP_ADDRESS.getName(), this.hostIPAddress);
		if (getScore() != -1) {
			data.put(EventField.SCORE.getName(), getScore());
		}
		if (getSeverity()!= null) {
			// Written as the ordinal, e.g. HIGH becomes 3, which the DataFormat constructor maps
			// back through values().
			data.put(EventField.SEVERITY.getName(), getSeverity().ordinal());
		}
		if (this.attack != null) {
			data.put(EventField.ATTACK.getName(), this.attack);
			// The blocked flag is written only together with an attack name, so an event without
			// an attack carries no blocked entry.
			data.put(EventField.ATTACK_BLOCKED.getName(), this.isAttackBlocked());
		}
		if (getAttackPayload() != null) {
			data.put(EventField.ATTACK_PAYLOAD.getName(), getAttackPayload());
		}
		if (getAttackPayloadCarrier() != null) {
			data.put(EventField.ATTACK_PAYLOAD_CARRIER.getName(), getAttackPayloadCarrier());
		}
		return data;
	}
	
	//Org Common
	private String name;
	private EVENT_TYPE type;
	/**
	 * -1 marks "no score"; getData omits it and the DataFormat constructor restores it when the
	 * entry is absent.
	 */
	private int score = -1;
	private SEVERITY_TYPE severity;
	private long createdTime = -1;
	private String hostIPAddress;
	//Attack Related
	private String attack;
	/**
	 * These attack fields are protected, so subclasses can read and change them directly.
	 */
	protected String attackPayload;
	protected String attackPayloadCarrier;
	protected boolean attackBlocked;
    
}

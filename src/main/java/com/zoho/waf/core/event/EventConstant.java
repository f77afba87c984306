/*
 * Catalogues the fields an event can carry. Each EventField constant pairs the key its value is
 * stored under in event data with its value kinds (EventFieldType), its contexts
 * (EventFieldContext), a group-by flag, a resolvable flag and an optional parent field. Event
 * classes such as WAFHttpRequestEvent and OSCommandExecutionEvent read and write their data
 * through getName() of these constants. Changing a key here therefore changes what they emit and
 * which incoming entries they find. TRAFFIC_TYPE is a separate two-value direction enum.
 */
package com.zoho.waf.core.event;

public class EventConstant {

	/**
	 * The kinds of value a field carries. An EventField holds an array of these, though each
	 * constant below supplies exactly one.
	 */
	public static enum EventFieldType 
	{
		STRING,
		BOOLEAN,
		LONG,
		INTEGER,
		IP,
		URL,
		USER_AGENT,
		USER,
		JSON_OBJECT,
		JSON_ARRAY,
	}

	public static enum TRAFFIC_TYPE {
		INGRESS, 
		EGRESS
	}
	
	/**
	 * The groups a field belongs to. As with types, each EventField keeps an array, and each
	 * constant below names exactly one group.
	 */
	public static enum EventFieldContext{
		COMMON,
		API,
		HTTP_REQUEST,
		COUNT,
		PHISHING,
		SQUID_PROXY,
		FORTI_TRAFFIC,
		DNS_QUERY,
		RESOURCE,
		ATTACK,
		CALL,
		OS_COMMAND_EXECUTION,
		CODE_EXECUTION,
	}
	
	public static enum EventField 
	{
		/**
		 * Arguments in order are the data key, value kind and context, then optionally the
		 * group-by flag, a parent field and the resolvable flag; an omitted flag means false and
		 * an omitted parent means null.
		 */
		NAME("NAME",EventFieldType.STRING, EventFieldContext.COMMON,true),
		TYPE("TYPE",EventFieldType.STRING, EventFieldContext.COMMON,true),
		SCORE("SCORE",EventFieldType.INTEGER,EventFieldContext.COMMON,true),
		SEVERITY("SEVERITY",EventFieldType.STRING,EventFieldContext.COMMON,true),
		CREATED_TIME("CREATED_TIME",EventFieldType.STRING,EventFieldContext.COMMON),
		HOST_IP_ADDRESS("HOST_IP_ADDRESS",EventFieldType.STRING,EventFieldContext.COMMON),
		RULE_NAME("RULE_NAME",EventFieldType.STRING,EventFieldContext.COMMON,true),
		RULE_ID("RULE_ID",EventFieldType.LONG,EventFieldContext.COMMON,true),
		LOG_SERVICE_NAME("LOG_SERVICE_NAME",EventFieldType.STRING,EventFieldContext.COMMON,true),
		/**
		 * The key differs from the constant name: data carries this field under "SERVICE", so
		 * lookups must go through getName() rather than name().
		 */
		SERVICE_NAME("SERVICE",EventFieldType.STRING,EventFieldContext.COMMON,true),
		SOURCE("SOURCE",EventFieldType.STRING,EventFieldContext.COMMON,true),
		APP_API_ID("APP_API_ID",EventFieldType.STRING,EventFieldContext.API,true),
		PROTOCOL("PROTOCOL",EventFieldType.STRING,EventFieldContext.API,true),
		PATH("PATH",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true),
        ACTION_PARAM_NAME("ACTION_PARAM_NAME",EventFieldType.STRING,EventFieldContext.API,true),
        ACTION_PARAM_VALUE("ACTION_PARAM_VALUE",EventFieldType.STRING,EventFieldContext.API,true),
		METHOD("METHOD",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true),
		STATUS("STATUS",EventFieldType.INTEGER,EventFieldContext.HTTP_REQUEST,true),
		/**
		 * Marked resolvable, as are USER_AGENT, REFERER and ZUID; these four are the only entries
		 * passing true as the last argument.
		 */
		REMOTE_IP("REMOTE_IP",EventFieldType.IP,EventFieldContext.HTTP_REQUEST,true,null,true), 
		PARAMS("PARAMS",EventFieldType.JSON_ARRAY,EventFieldContext.HTTP_REQUEST),
		USER_AGENT("USER_AGENT",EventFieldType.USER_AGENT,EventFieldContext.HTTP_REQUEST,true,null,true),
		REFERER("REFERER",EventFieldType.URL,EventFieldContext.HTTP_REQUEST,false,null,true),
		HOST("HOST",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true), 
		FILES("FILES",EventFieldType.JSON_ARRAY,EventFieldContext.HTTP_REQUEST,false),
		/**
		 * Only this entry and the next three, all with _R_ keys, carry a parent, either REMOTE_IP
		 * or USER_AGENT. Java rejects a forward reference to a later constant in these arguments,
		 * so a parent must stay declared above its children.
		 */
		REMOTE_IP_COUNTRY("_R_REMOTE_IP_COUNTRY",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true, REMOTE_IP),
		REMOTE_IP_TYPE("_R_REMOTE_IP_TYPE",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true,REMOTE_IP),
		REQUEST_HEADERS("REQUEST_HEADERS", EventFieldType.JSON_ARRAY,EventFieldContext.HTTP_REQUEST),
		RESPONSE_HEADERS("RESPONSE_HEADERS", EventFieldType.JSON_ARRAY,EventFieldContext.HTTP_REQUEST),
		USER_AGENT_TYPE("_R_USER_AGENT_TYPE",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true, USER_AGENT),
		USET_AGENT_JSON("_R_USER_AGENT_JSON",EventFieldType.JSON_OBJECT,EventFieldContext.HTTP_REQUEST,false, USER_AGENT),
		ZAID("ZAID",EventFieldType.LONG,EventFieldContext.HTTP_REQUEST,true),
		ZOID("ZOID",EventFieldType.LONG,EventFieldContext.HTTP_REQUEST,true),
		ZUID("ZUID",EventFieldType.USER,EventFieldContext.HTTP_REQUEST,true,null,true),
		WAF_STATUS("_C_ZSEC_WAF_STATUS",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true),
		/**
		 * ZL_HOST and ZL_GROUP_NAME are stored under EVENT_HOST and EVENT_GROUP_NAME, not under
		 * their constant names.
		 */
		ZL_HOST("EVENT_HOST",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true),
		ZL_GROUP_NAME("EVENT_GROUP_NAME",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST,true),
		REQ_ID("REQ_ID",EventFieldType.LONG,EventFieldContext.HTTP_REQUEST),
		ZL_TIMESTAMP("_ZL_TIMESTAMP",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST),
		REQUEST_URI("REQUEST_URI",EventFieldType.STRING,EventFieldContext.HTTP_REQUEST),
		INPUT_KEY("INPUT_KEY",EventFieldType.JSON_OBJECT,EventFieldContext.COUNT),
		INPUT_KEY_HASH("INPUT_KEY_HASH",EventFieldType.STRING,EventFieldContext.COUNT),
		INPUT_KEY_COMPONENT("INPUT_KEY_COMPONENT",EventFieldType.STRING,EventFieldContext.COUNT),
		COUNT("COUNT",EventFieldType.STRING, EventFieldContext.COUNT),
		START_TIME("START_TIME",EventFieldType.STRING,EventFieldContext.COUNT),
		START_TIME_IN_MILLI("START_TIME_IN_MILLI",EventFieldType.STRING,EventFieldContext.COUNT),
		TIME_FRAME("TIME_FRAME",EventFieldType.LONG,EventFieldContext.COUNT),
		SCOPE("SCOPE",EventFieldType.STRING,EventFieldContext.COUNT),
		
		CONFIDENCE("CONFIDENCE",EventFieldType.STRING, EventFieldContext.PHISHING), //Phishing
		RESULT("RESULT",EventFieldType.JSON_OBJECT,EventFieldContext.PHISHING),
		
		REQUEST_URL("REQUEST_URL",EventFieldType.STRING,EventFieldContext.SQUID_PROXY),
		/**
		 * Uses the same key "METHOD" as METHOD above, so in one data map the two read and write
		 * the same entry.
		 */
		REQUEST_METHOD("METHOD",EventFieldType.STRING, EventFieldContext.SQUID_PROXY),
		/**
		 * Several keys here and below drop the underscore of the constant name, e.g. SERVER_IP is
		 * stored as "SERVERIP" and SOURCE_IP as "SRCIP".
		 */
		SERVER_IP("SERVERIP",EventFieldType.STRING,EventFieldContext.SQUID_PROXY),
		USERNAME("USERNAME",EventFieldType.STRING,EventFieldContext.SQUID_PROXY),
		
		SOURCE_IP("SRCIP",EventFieldType.IP, EventFieldContext.FORTI_TRAFFIC),
		DESTINATION_IP("DSTIP",EventFieldType.IP, EventFieldContext.FORTI_TRAFFIC),
		SOURCE_PORT("SRCPORT",EventFieldType.STRING, EventFieldContext.FORTI_TRAFFIC),
		DESTINATION_PORT("DSTPORT",EventFieldType.STRING, EventFieldContext.FORTI_TRAFFIC),
		TRAFFIC_ALLOWED("TRAFFIC_ALLOWED",EventFieldType.BOOLEAN, EventFieldContext.FORTI_TRAFFIC),
		TRANDISP("TRANDISP",EventFieldType.STRING, EventFieldContext.FORTI_TRAFFIC),
		
		QUERY("QUERY",EventFieldType.STRING, EventFieldContext.DNS_QUERY),
		RECORD_TYPE("RECORDTYPE",EventFieldType.STRING, EventFieldContext.DNS_QUERY),
		DNS("DNS",EventFieldType.STRING, EventFieldContext.DNS_QUERY),
		CLIENT_IP("CLIENTIP",EventFieldType.STRING, EventFieldContext.DNS_QUERY),
		
		ATTACK("ATTACK",EventFieldType.STRING, EventFieldContext.ATTACK),
		ATTACK_PAYLOAD("ATTACK_PAYLOAD",EventFieldType.STRING, EventFieldContext.ATTACK),
		ATTACK_PAYLOAD_CARRIER("ATTACK_PAYLOAD_CARRIER",EventFieldType.STRING, EventFieldContext.ATTACK),
		ATTACK_BLOCKED("ATTACK_BLOCKED",EventFieldType.STRING, EventFieldContext.ATTACK),
		
		RESOURCE_TYPE("RESOURCE_TYPE",EventFieldType.STRING, EventFieldContext.RESOURCE),
		RESOURCE_ACCESS_STATUS("RESOURCE_ACCESS_STATUS",EventFieldType.STRING, EventFieldContext.RESOURCE),
		RESOURCE_ACCESS_ERROR("RESOURCE_ACCESS_ERROR",EventFieldType.STRING, EventFieldContext.RESOURCE),
		DB_QUERY("DB_QUERY",EventFieldType.STRING, EventFieldContext.RESOURCE),
		DB_ERROR_CODE("DB_ERROR_CODE",EventFieldType.STRING, EventFieldContext.RESOURCE),
		FILE_PATH("FILE_PATH",EventFieldType.STRING, EventFieldContext.RESOURCE),
		API_URL("API_URL",EventFieldType.STRING, EventFieldContext.RESOURCE),
		
		REPORTING_SOURCE("REPORTING_SOURCE", EventFieldType.STRING,EventFieldContext.COMMON),
		REPORTING_SOURCES("REPORTING_SOURCES", EventFieldType.JSON_ARRAY, EventFieldContext.COMMON),
		CONFIDENCE_SCORE("CONFIDENCE_SCORE", EventFieldType.INTEGER,EventFieldContext.COMMON),
		TRAFFIC_TYPE("TRAFFIC_TYPE", EventFieldType.STRING, EventFieldContext.COMMON),
		
		CALL_STATUS("CALL_STATUS", EventFieldType.STRING, EventFieldContext.CALL),
		CALL_ERROR("CALL_ERROR", EventFieldType.STRING, EventFieldContext.CALL),
		
		OS_COMMAND("OS_COMMAND",EventFieldType.STRING,EventFieldContext.OS_COMMAND_EXECUTION),
		CODE("CODE",EventFieldType.STRING,EventFieldContext.CODE_EXECUTION),
		
		;
		
		/**
		 * Set only by the last constructor and never changed afterwards, since there are no
		 * setters; only the contents of the two arrays can still be altered.
		 */
		private String name;
		private EventFieldType[] type;
		private EventField parentField;
		private EventFieldContext[] context;
		/**
		 * Boxed, but always filled from a primitive boolean in the constructor, so neither flag is
		 * ever null.
		 */
		private Boolean isGroupBy;
		private Boolean isResolvable;
		
		/**
		 * Every constructor chains down to the six-argument array form; the scalar forms wrap type
		 * and context in one-element arrays.
		 */
		private EventField(String name, EventFieldType type,EventFieldContext context)
		{
			// Goes through the five-argument array constructor, which adds false for isResolvable.
			this(name, new EventFieldType[] {type}, new EventFieldContext[] {context}, false, null);
		}
		
		private EventField(String name, EventFieldType type,EventFieldContext context, boolean isGroupBy)
		{
			this(name, new EventFieldType[] {type}, new EventFieldContext[] {context}, isGroupBy, null);
		}
		
		private EventField(String name, EventFieldType type,EventFieldContext context, boolean isGroupBy ,EventField parentField)
		{
			this(name, new EventFieldType[] {type}, new EventFieldContext[] {context}, isGroupBy, parentField, false);
		}
		
		private EventField(String name, EventFieldType type,EventFieldContext context, boolean isGroupBy ,EventField parentField, boolean isResolvable)
		{
			this(name, new EventFieldType[] {type}, new EventFieldContext[] {context}, isGroupBy, parentField,isResolvable);
		}
		
		private EventField(String name, EventFieldType[] type, EventFieldContext[] context)
		{
			this(name, type, context, false, null, false);
		}
		
		private EventField(String name, EventFieldType[] type, EventFieldContext[] context, boolean isGroupBy)
		{
			this(name, type, context, isGroupBy, null);
		}
		
		private EventField(String name, EventFieldType[] type, EventFieldContext[] context, boolean isGroupBy ,EventField parentField)
		{
			this(name, type, context, isGroupBy, parentField,false);
		}
		
		/**
		 * The one constructor that assigns fields; the arrays are stored as given, not copied.
		 */
		private EventField(String name, EventFieldType[] type,EventFieldContext[] context , boolean isGroupBy ,EventField parentField, boolean isResolvable)
		{
			this.name = name;
			this.type = type;
			this.context = context;
			this.isGroupBy = isGroupBy;
			this.parentField = parentField;
			this.isResolvable = isResolvable;
		}
		
		/**
		 * Returns the data key, falling back to the enum identifier from name() only when the key
		 * given was null; e.g. SERVICE_NAME yields "SERVICE".
		 */
		public String getName()
		{
			if(this.name == null)
			{
				return this.name();
			}
			return this.name;
		}
		
		/**
		 * Returns the stored array itself, so a caller writing into it changes the type for every
		 * user of the constant; getContext behaves the same way.
		 */
		public EventFieldType[] getType()
		{
			return this.type;
		}
		
		/**
		 * Non-null only for the four _R_ entries, which return REMOTE_IP or USER_AGENT.
		 */
		public EventField getParentField()
		{
			return this.parentField;
		}
		
		public EventFieldContext[] getContext()
		{
			return this.context;
		}
		
		public Boolean getIsGroupBy()
		{
			return this.isGroupBy;
		}
		
		public Boolean getIsResolvable()
		{
		    return this.isResolvable;
        }
	}
}

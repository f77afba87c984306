package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.core.event.WAFEventQueue;
import com.zoho.waf.core.event.transfer.JavaLogsTransferAPI;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * The agent of one app: it loads the app and its portal through a configuration manager, starts the agent's rule
 * engine and its event queue, and answers for the app's configuration (its feature switches, regexes and IP groups)
 * to the rest of the agent.
 */
public class WAFAgentProxy {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentProxy.class.getName());

	/** Names of the app (or portal) configurations that switch the agent's features; "true" turns one on. */
	static final String API_DISCOVERY = "API_DISCOVERY";
	static final String DEFAULT_PROTECTION_POLICY = "DEFAULT_PROTECTION_POLICY";
	static final String ATTACK_INDICATOR_LISTS = "ATTACK_INDICATOR_LISTS";
	/** Path segments that API discovery takes for ids, for resource names, and the names it keeps as they are. */
	static final String API_DISCOVERY_ID_REGEX = "API_DISCOVERY_ID_REGEX";
	static final String API_DISCOVERY_RESOURCE_REGEX = "API_DISCOVERY_RESOURCE_REGEX";
	static final String API_DISCOVERY_FEATURES = "API_DISCOVERY_FEATURES";

	private static final String DEFAULT_ID_REGEX = "[0-9]+|[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}";
	private static final String DEFAULT_RESOURCE_REGEX = "[a-zA-Z][a-zA-Z_-]*";
	private static final int EVENT_QUEUE_SIZE = 1000;

	private static volatile WAFAgentProxy instance;

	private final WAFAgentConfiguration agentConfiguration;
	private WAFApp app;
	private WAFPortal portal;
	private WAFAgent agent;
	private final WAFEventQueue eventQueue;
	private final Map<String, Object> attackIndicatorLists = new HashMap<>();

	private boolean apiDiscoveryEnabled;
	private boolean defaultProtectionPolicyEnabled;
	private boolean attackIndicatorListsEnabled;
	private Pattern apiDiscoveryIDRegex = Pattern.compile(DEFAULT_ID_REGEX);
	private Pattern apiDiscoveryResourceRegex = Pattern.compile(DEFAULT_RESOURCE_REGEX);
	private List<String> apiDiscoveryFeatureList = Collections.emptyList();

	public WAFAgentProxy(WAFAgentConfiguration agentConfiguration) throws WAFAgentException {
		this.agentConfiguration = agentConfiguration;
		this.agent = new WAFAgent(null, System.getProperty("user.name"), getLocalAddress(), agentConfiguration.getAgentPort());
		try {
			WAFAgentRuleEngineManager.init(this);
		} catch (RuleException e) {
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
		}
		newLocalConfigurationManager().initialize();
		List<WAFOrgEventTransferAPI> transferApis = Collections.singletonList(new JavaLogsTransferAPI());
		eventQueue = WAFEventQueue.getInstance(EVENT_QUEUE_SIZE, transferApis);
		eventQueue.setEventQueueEnable(true);
		Thread eventThread = new Thread(eventQueue, "waf_event_queue");
		eventThread.setDaemon(true);
		eventThread.start();
		instance = this;
		LOGGER.log(Level.INFO, "WAF agent of app {0} initialised", app.getName());
	}

	public static WAFAgentProxy getInstance() throws WAFAgentException {
		if (instance == null) {
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
		}
		return instance;
	}

	protected WAFLocalConfigurationManager newLocalConfigurationManager() throws WAFAgentException {
		return new WAFLocalConfigurationManager(this);
	}

	private static String getLocalAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/** Reads the feature switches from the app's configuration, or else the portal's. */
	void initConfigurationContext() {
		apiDiscoveryEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(API_DISCOVERY));
		defaultProtectionPolicyEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(DEFAULT_PROTECTION_POLICY));
		attackIndicatorListsEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(ATTACK_INDICATOR_LISTS));
		String idRegex = getConfigurationValue(API_DISCOVERY_ID_REGEX);
		apiDiscoveryIDRegex = Pattern.compile(idRegex != null ? idRegex : DEFAULT_ID_REGEX);
		String resourceRegex = getConfigurationValue(API_DISCOVERY_RESOURCE_REGEX);
		apiDiscoveryResourceRegex = Pattern.compile(resourceRegex != null ? resourceRegex : DEFAULT_RESOURCE_REGEX);
		String features = getConfigurationValue(API_DISCOVERY_FEATURES);
		apiDiscoveryFeatureList = features != null ? StringUtil.splitToList(',', features) : Collections.emptyList();
	}

	/** The authentication providers come with api.auth, which this build does not have yet. */
	void loadAuthProviders() {
	}

	private String getConfigurationValue(String name) {
		WAFConfiguration configuration = app != null ? app.getConfiguration(name) : null;
		if (configuration == null && portal != null) {
			configuration = portal.getConfiguration(name);
		}
		return configuration != null ? configuration.getValue() : null;
	}

	public WAFApp getWAFApp() {
		return app;
	}

	void setWAFApp(WAFApp app) {
		this.app = app;
	}

	public WAFPortal getWAFPortal() {
		return portal;
	}

	void setWAFPortal(WAFPortal portal) {
		this.portal = portal;
	}

	public WAFAgent getWAFAgent() {
		return agent;
	}

	public String getAgentConfigLocation() {
		return agentConfiguration.getAgentConfigLocation();
	}

	public WAFEventQueue getEventQueue() {
		return eventQueue;
	}

	public boolean isApiDiscoveryEnabled() {
		return apiDiscoveryEnabled;
	}

	public boolean isDefaultProtectionPolicyEnabled() {
		return defaultProtectionPolicyEnabled;
	}

	public boolean isAttackIndicatorListsEnabled() {
		return attackIndicatorListsEnabled;
	}

	public Map<String, Object> getAttackIndicatorLists() {
		return attackIndicatorLists;
	}

	public Pattern getAPIDiscoveryIDRegex() {
		return apiDiscoveryIDRegex;
	}

	public Pattern getAPIDiscoveryResourceRegex() {
		return apiDiscoveryResourceRegex;
	}

	public List<String> getAPIDiscoveryFeatureList() {
		return apiDiscoveryFeatureList;
	}

	public Pattern getWAFAppRegex(String regexId) {
		return app.getAppRegex(regexId);
	}

	public Pattern getWAFPortalRegex(String regexId) {
		return portal != null ? portal.getPortalRegex(regexId) : null;
	}

	/** The IP group of the app with this id, or else the portal's. */
	public WAFIPGroup getIPGroup(long groupId) {
		WAFIPGroup group = app.getIPGroup(groupId);
		if (group == null && portal != null) {
			group = portal.getIPGroup(groupId);
		}
		return group;
	}
}

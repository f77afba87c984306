package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil;
import com.zoho.waf.agent.listener.ConfigurationListenerManager;
import com.zoho.waf.agent.trace.TraceConstant;
import com.zoho.waf.agent.trace.TraceIDGenerator;
import com.zoho.waf.api.auth.AuthenticationProvider;
import com.zoho.waf.api.auth.AuthenticationProviderRegistry;
import com.zoho.waf.api.auth.AuthorizationProvider;
import com.zoho.waf.api.auth.AuthorizationProviderRegistry;
import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.api.http.HttpAPIAccessCollection;
import com.zoho.waf.api.http.HttpAPIAccessStatCollection;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.ma.zohomalware.ZohoMalwareConfig;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFEventQueue;
import com.zoho.waf.core.event.transfer.JavaLogsTransferAPI;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.lib.urlconnection.WAFProxyServer;
import com.zoho.waf.pii.PIIDetector;
import com.zoho.waf.util.constant.AppConstant;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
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
	/** Switches of request validation: API rules required, which parts are validated, what else is watched. */
	static final String API_SECURITY = "API_SECURITY";
	static final String HEADER_VALIDATION = "HEADER_VALIDATION";
	static final String COOKIE_VALIDATION = "COOKIE_VALIDATION";
	static final String BODY_VALIDATION = "BODY_VALIDATION";
	static final String EXTRA_REQUEST_HEADER_ALLOW = "EXTRA_REQUEST_HEADER_ALLOW";
	static final String UPLOAD_FILE_WAF_PARSER = "UPLOAD_FILE_WAF_PARSER";
	static final String API_ACCESS_STATS = "API_ACCESS_STATS";
	static final String PII_DETECTION = "PII_DETECTION";
	static final String MONITOR_MALICIOUS_REMOTE_IP = "MONITOR_MALICIOUS_REMOTE_IP";
	static final String MONITOR_MALICIOUS_REFERER = "MONITOR_MALICIOUS_REFERER";
	/** The resources (files, tables, URLs) each API accesses are recorded. */
	static final String RESOURCE_ACCESS_DISCOVERY = "RESOURCE_ACCESS_DISCOVERY";
	/** The HTTP proxies of outbound connections, host:port comma separated, tried in turn. */
	static final String HTTP_PROXY_SERVERS = "HTTP_PROXY_SERVERS";
	/** The name of the CSRF client id cookie and parameter, and the URL of the malware scanner. */
	static final String CLIENT_ID_NAME = "CLIENT_ID_NAME";
	static final String MALWARE_SCANNER_URL = "MALWARE_SCANNER_URL";
	/** Class names of authentication and authorization providers, comma separated. */
	static final String AUTH_PROVIDERS = "AUTH_PROVIDERS";

	private static final String DEFAULT_ID_REGEX = "[0-9]+|[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}";
	private static final String DEFAULT_RESOURCE_REGEX = "[a-zA-Z][a-zA-Z_-]*";
	private static final int EVENT_QUEUE_SIZE = 1000;
	private static final int MALWARE_SCAN_TIMEOUT_MILLIS = 30000;

	private static volatile WAFAgentProxy instance;

	private final WAFAgentConfiguration agentConfiguration;
	private WAFApp app;
	private WAFPortal portal;
	private WAFAgent agent;
	private final WAFEventQueue eventQueue;
	private final Thread eventThread;
	private final Map<String, Object> attackIndicatorLists = new HashMap<>();

	private boolean apiDiscoveryEnabled;
	private boolean defaultProtectionPolicyEnabled;
	private boolean attackIndicatorListsEnabled;
	private Pattern apiDiscoveryIDRegex = Pattern.compile(DEFAULT_ID_REGEX);
	private Pattern apiDiscoveryResourceRegex = Pattern.compile(DEFAULT_RESOURCE_REGEX);
	private List<String> apiDiscoveryFeatureList = Collections.emptyList();
	private boolean enabledAPISecurity;
	private boolean headerValidationEnabled;
	private boolean cookieValidationEnabled;
	private boolean bodyValidationEnabled;
	private boolean extraRequestHeaderAllowed;
	private boolean uploadFileWAFParserEnabled;
	private boolean apiAccessStatsEnabled;
	private boolean piiDetectionEnabled;
	private boolean monitorMaliciousRemoteIP;
	private boolean monitorMaliciousReferer;
	private boolean resourceAccessDiscoveryEnabled;
	private List<WAFProxyServer> httpProxyServers;
	private String clientIdName = TraceConstant.WAF_CLIENT_ID_KEY;
	private ZohoMalwareConfig zohoMalwareConfig;
	private PIIDetector piiDetector;
	private AttackTaintTracker attackTaintTracker;
	private final TraceIDGenerator traceIdGenerator;
	private final HttpAPIAccessCollection httpAPIAccessStats = new HttpAPIAccessStatCollection(new AgentStatsCollector());

	public WAFAgentProxy(WAFAgentConfiguration agentConfiguration) throws WAFAgentException {
		this.agentConfiguration = agentConfiguration;
		this.agent = new WAFAgent(null, System.getProperty("user.name"), getLocalAddress(), agentConfiguration.getAgentPort());
		this.traceIdGenerator = new TraceIDGenerator(agent);
		try {
			WAFAgentRuleEngineManager.init(this);
		} catch (RuleException e) {
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
		}
		newLocalConfigurationManager().initialize();
		if (app.getJavaInstrumentationConfigs() != null) {
			for (WAFJavaInstrumentation javaInstrumentation : app.getJavaInstrumentationConfigs()) {
				WAFInstrumentUtil.loadJavaInstrumentationConfig(javaInstrumentation);
			}
		}
		List<WAFOrgEventTransferAPI> transferApis = Collections.singletonList(new JavaLogsTransferAPI());
		eventQueue = WAFEventQueue.getInstance(EVENT_QUEUE_SIZE, transferApis);
		eventQueue.setEventQueueEnable(true);
		eventThread = new Thread(eventQueue, "waf_event_queue");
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

	public static boolean isInstanceInitialised() {
		return instance != null;
	}

	/** Stops the agent's event queue. */
	public void destroy() {
		eventQueue.setEventQueueEnable(false);
		eventThread.interrupt();
		LOGGER.log(Level.INFO, "WAF agent of app {0} stopped", app.getName());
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
		enabledAPISecurity = WAFCommonUtil.toBoolean(getConfigurationValue(API_SECURITY));
		headerValidationEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(HEADER_VALIDATION));
		cookieValidationEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(COOKIE_VALIDATION));
		bodyValidationEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(BODY_VALIDATION));
		extraRequestHeaderAllowed = WAFCommonUtil.toBoolean(getConfigurationValue(EXTRA_REQUEST_HEADER_ALLOW));
		uploadFileWAFParserEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(UPLOAD_FILE_WAF_PARSER));
		apiAccessStatsEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(API_ACCESS_STATS));
		piiDetectionEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(PII_DETECTION));
		monitorMaliciousRemoteIP = WAFCommonUtil.toBoolean(getConfigurationValue(MONITOR_MALICIOUS_REMOTE_IP));
		monitorMaliciousReferer = WAFCommonUtil.toBoolean(getConfigurationValue(MONITOR_MALICIOUS_REFERER));
		resourceAccessDiscoveryEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(RESOURCE_ACCESS_DISCOVERY));
		String proxyServers = getConfigurationValue(HTTP_PROXY_SERVERS);
		httpProxyServers = null;
		if (proxyServers != null) {
			httpProxyServers = new ArrayList<>();
			for (String proxyServer : StringUtil.splitToList(',', proxyServers)) {
				int port = proxyServer.lastIndexOf(':');
				InetSocketAddress address = InetSocketAddress.createUnresolved(proxyServer.substring(0, port).trim(), Integer.parseInt(proxyServer.substring(port + 1).trim()));
				httpProxyServers.add(new WAFProxyServer(new Proxy(Proxy.Type.HTTP, address)));
			}
		}
		String clientId = getConfigurationValue(CLIENT_ID_NAME);
		clientIdName = clientId != null ? clientId : TraceConstant.WAF_CLIENT_ID_KEY;
		String scannerURL = getConfigurationValue(MALWARE_SCANNER_URL);
		zohoMalwareConfig = scannerURL != null ? new ZohoMalwareConfig(scannerURL, MALWARE_SCAN_TIMEOUT_MILLIS) : null;
		piiDetector = new PIIDetector(portal != null ? portal.getPIICategories() : null);
	}

	/** Registers the providers that the AUTH_PROVIDERS configuration names, each with the registries of its kinds. */
	void loadAuthProviders() throws WAFAgentException {
		String providers = getConfigurationValue(AUTH_PROVIDERS);
		if (providers == null) {
			return;
		}
		for (String className : StringUtil.splitToList(',', providers)) {
			Object provider;
			try {
				provider = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				LOGGER.log(Level.SEVERE, "Auth provider " + className + " cannot be created", e);
				throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
			}
			if (provider instanceof AuthenticationProvider) {
				AuthenticationProviderRegistry.addAuthenticationProvider((AuthenticationProvider) provider);
			}
			if (provider instanceof AuthorizationProvider) {
				AuthorizationProviderRegistry.addAuthorizationProvider((AuthorizationProvider) provider);
			}
		}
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

	public boolean isEnabledAPISecurity() {
		return enabledAPISecurity;
	}

	public boolean isHeaderValidationEnabled() {
		return headerValidationEnabled;
	}

	public boolean isCookieValidationEnabled() {
		return cookieValidationEnabled;
	}

	public boolean isBodyValidationEnabled() {
		return bodyValidationEnabled;
	}

	public boolean isApiHttpRequestExtraHeaderAllow() {
		return extraRequestHeaderAllowed;
	}

	public boolean isApiHttpUploadFileWAFParserEnabled() {
		return uploadFileWAFParserEnabled;
	}

	public boolean isAPIAccessStatsEnabled() {
		return apiAccessStatsEnabled;
	}

	public boolean isPIIDetectionEnabled() {
		return piiDetectionEnabled;
	}

	public boolean isMonitorMaliciousRemoteIPEnable() {
		return monitorMaliciousRemoteIP;
	}

	public boolean isMonitorMaliciousRefererEnable() {
		return monitorMaliciousReferer;
	}

	public boolean isAPIResourceAccessDiscoveryEnabled() {
		return resourceAccessDiscoveryEnabled;
	}

	public List<WAFProxyServer> getHttpProxyServerList() {
		return httpProxyServers;
	}

	public String getClientIdName() {
		return clientIdName;
	}

	public ZohoMalwareConfig getZohoMalwareConfig() {
		return zohoMalwareConfig;
	}

	public PIIDetector getPIIDetector() {
		return piiDetector;
	}

	/** Attack taints are tracked once a tracker is set. */
	public boolean isAttackTaintEnabled() {
		return attackTaintTracker != null;
	}

	public AttackTaintTracker getAttackTaintTracker() {
		return attackTaintTracker;
	}

	public TraceIDGenerator getTraceIdGenerator() {
		return traceIdGenerator;
	}

	public HttpAPIAccessCollection getHttpAPIAccessStats() {
		return httpAPIAccessStats;
	}

	public WAFAppHttpAPIRequestHeader getDefaultContentLengthHeader() {
		return app.getDefaultContentLengthHeader();
	}

	public WAFAppHttpAPIRequestHeader getDefaultHeader(String headerName) {
		return app.getDefaultRequestHeader(headerName);
	}

	public WAFAppHttpAPICookie getDefaultCookie(String cookieName) {
		return app.getDefaultCookie(cookieName);
	}

	/** Whether the app or its portal whitelists IPs: then only those may call the app. */
	public boolean isWhitelistIPAvailable() {
		return app.isWhitelistIPAvailable() || (portal != null && portal.isWhitelistIPAvailable());
	}

	public boolean isWhitelistIP(IP ip) {
		return app.isWhitelistIP(ip) || (portal != null && portal.isWhitelistIP(ip));
	}

	/** The threat actor of the app with this IP, or else the portal's. */
	public WAFIPThreatActor getIPThreatActor(IP ip) {
		WAFIPThreatActor threatActor = app.getIPThreatActor(ip);
		if (threatActor == null && portal != null) {
			threatActor = portal.getIPThreatActor(ip);
		}
		return threatActor;
	}

	/** The threat actor of the app with this user id, or else the portal's. */
	public WAFUserThreatActor getUserThreatActor(long userId) {
		WAFUserThreatActor threatActor = app.getUserThreatActor(userId);
		if (threatActor == null && portal != null) {
			threatActor = portal.getUserThreatActor(userId);
		}
		return threatActor;
	}

	/** The client's address: the remote address of the request, as no inbound load balancer is known to this agent. */
	public String switchIP(String remoteAddr, HttpAPIDefinition request) throws WAFAgentException {
		return remoteAddr;
	}

	/** /showcaptcha: the image of the captcha with this digest, or null when there is none. */
	public Object handleWAFScopedUrl(AppConstant.AGENT_SCOPED_URLS url, String digest) {
		Captcha captcha = CaptchaProvider.getCaptchaFromCache(digest);
		return captcha != null ? captcha.getImage() : null;
	}

	/** /wafagentnotify: hands the notified configuration data to its listeners; null when they did not take it. */
	public Object handleWAFScopedUrl(AppConstant.AGENT_SCOPED_URLS url, String configData, String service) {
		LOGGER.log(Level.INFO, "Configuration notified by {0}", service);
		if (configData != null && ConfigurationListenerManager.parseDataToNotify(configData)) {
			return "{\"status\":\"success\"}";
		}
		return null;
	}
}

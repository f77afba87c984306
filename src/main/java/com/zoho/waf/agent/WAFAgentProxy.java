/*
 * Builds the agent of one app and publishes it as the process-wide instance: the constructor names
 * the agent by address and port, registers its milestone, starts the rule engine, lets a remote or
 * local configuration manager fill in the app and portal, loads their Java instrumentation, starts
 * a daemon thread over the event queue and schedules background jobs. Feature switches are plain
 * fields that initConfigurationContext refills from the app's configurations, else the portal's;
 * until then they keep their defaults. With a remote source each synced change reaches the manager
 * through a listener. Lookups likewise ask the app first, then the portal.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.attack_indicators.AttackIndicatorList;
import com.zoho.waf.agent.attack_indicators.GetAttackIndicatorList;
import com.zoho.waf.agent.ip.WAFFirewallIPList;
import com.zoho.waf.agent.ip.WAFInboundLoadBalancerIPGet;
import com.zoho.waf.agent.listener.ConfigType;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.agent.tip.TIPAgent;
import com.zoho.waf.agent.tip.TIPAgentException;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.core.parser.geoip.ZohoGeoIPParser;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.constant.AgentConfigurationConstant;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.waf.util.function.CheckedConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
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
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPIRegistry;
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
	/**
	 * Handed to ZohoGeoIPParser on every refill of the switches; when it is absent, null is handed
	 * on.
	 */
	static final String GEO_IP_URL = "GEO_IP_URL";
	/** The class name of the tracker of attack taints (the IAST runtime's), which the protectors then follow. */
	static final String ATTACK_TAINT_TRACKER = "ATTACK_TAINT_TRACKER";
	/** Class names of authentication and authorization providers, comma separated. */
	static final String AUTH_PROVIDERS = "AUTH_PROVIDERS";
	/** Jobs of an agent with a WAF server: data sync, the packages and the dependency evidence it reports, TIP lookups. */
	static final String DATA_SYNC = "DATA_SYNC";
	static final String PACKAGE_MILESTONE_DISCOVERY = "PACKAGE_MILESTONE_DISCOVERY";
	static final String PACKAGE_CACERTS_DISCOVERY = "PACKAGE_CACERTS_DISCOVERY";
	static final String DEPENDENCY_EVIDENCE = "DEPENDENCY_EVIDENCE";
	static final String TIP_AGENT = "TIP_AGENT";

	/**
	 * A path segment counts as an id when it is all digits, such as 42, or a UUID with or without
	 * its dashes, such as 550e8400-e29b-41d4-a716-446655440000; it stays in use until
	 * API_DISCOVERY_ID_REGEX is configured.
	 */
	private static final String DEFAULT_ID_REGEX = "[0-9]+|[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}";
	/**
	 * A letter followed by letters, underscores or hyphens, such as orders or line-items; a
	 * segment holding a digit, such as v2, does not fit the whole pattern.
	 */
	private static final String DEFAULT_RESOURCE_REGEX = "[a-zA-Z][a-zA-Z_-]*";
	private static final int EVENT_QUEUE_SIZE = 1000;
	/**
	 * 30000 ms, so 30 seconds, passed together with the scanner URL to ZohoMalwareConfig.
	 */
	private static final int MALWARE_SCAN_TIMEOUT_MILLIS = 30000;
	/**
	 * 300000 ms, so five minutes, given as both timing arguments of the stats publisher task.
	 */
	private static final long STATS_PUBLISH_INTERVAL_MILLIS = 300000;
	/**
	 * Read by switchIP, and only for requests whose remote address is a known inbound load
	 * balancer.
	 */
	private static final String FORWARDED_FOR = "X-Forwarded-For";

	/**
	 * Volatile so that request threads see the agent once the constructor assigns it; getInstance
	 * fails until that assignment, which comes after the event thread has started.
	 */
	private static volatile WAFAgentProxy instance;

	private final WAFAgentConfiguration agentConfiguration;
	/**
	 * Starts as a placeholder built from the configured app name and may be replaced through
	 * setWAFApp; the listener lambdas read this field when an event arrives, not when they are
	 * registered.
	 */
	private WAFApp app;
	/**
	 * Built from the configured portal id; the null checks on portal elsewhere cover a portal set
	 * to null through setWAFPortal.
	 */
	private WAFPortal portal;
	private WAFAgent agent;
	private final WAFEventQueue eventQueue;
	private final Thread eventThread;
	/**
	 * Keyed by the string form of each list's auto id; initAttackIndicatorList clears and refills
	 * it, and getAttackIndicatorLists hands out this same map.
	 */
	private final Map<String, Object> attackIndicatorLists = new HashMap<>();

	private boolean apiDiscoveryEnabled;
	private boolean defaultProtectionPolicyEnabled;
	private boolean attackIndicatorListsEnabled;
	/**
	 * Both discovery patterns hold their defaults until initConfigurationContext compiles the
	 * configured ones.
	 */
	private Pattern apiDiscoveryIDRegex = Pattern.compile(DEFAULT_ID_REGEX);
	private Pattern apiDiscoveryResourceRegex = Pattern.compile(DEFAULT_RESOURCE_REGEX);
	/**
	 * Empty until API_DISCOVERY_FEATURES is configured.
	 */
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
	/**
	 * Null when HTTP_PROXY_SERVERS is not configured, so callers of getHttpProxyServerList must
	 * handle null.
	 */
	private List<WAFProxyServer> httpProxyServers;
	private String clientIdName = TraceConstant.WAF_CLIENT_ID_KEY;
	/**
	 * Null whenever no MALWARE_SCANNER_URL is configured.
	 */
	private ZohoMalwareConfig zohoMalwareConfig;
	private PIIDetector piiDetector;
	/**
	 * Null unless loadAuthProviders finds ATTACK_TAINT_TRACKER; isAttackTaintEnabled tests exactly
	 * that.
	 */
	private AttackTaintTracker attackTaintTracker;
	private final TraceIDGenerator traceIdGenerator;
	private final AgentStatsCollector agentStatsCollector = new AgentStatsCollector();
	/**
	 * Built over agentStatsCollector, which must already be set; field initialisers run in textual
	 * order, so moving this line above that field would hand it null.
	 */
	private final HttpAPIAccessCollection httpAPIAccessStats = new HttpAPIAccessStatCollection(agentStatsCollector);
	private boolean dataSyncEnabled;
	private boolean packageMilestoneDiscoveryEnabled;
	private boolean packageCACertsDiscoveryEnabled;
	private boolean dependencyEvidenceEnabled;
	private boolean tipAgentEnabled;
	/**
	 * The milestone made once at construction; getWAFAgentMilestone returns this same object.
	 */
	private final WAFAgentMilestone wafAgentMilestone;
	private final WAFAgentPackageRegistry agentPackageRegistry = new WAFAgentPackageRegistry();
	/**
	 * A sync built from null data stands until intDataSync replaces it.
	 */
	private WAFDataSync dataSync = new WAFDataSync(null);
	/**
	 * Created only for a remote configuration source; it stays null for a local one, and only the
	 * remote-only jobs are handed it.
	 */
	private WAFLocalCacheStore localCacheStore;
	/**
	 * Stays null for a local source or when the fetch fails, and switchIP then returns the remote
	 * address unchanged.
	 */
	private WAFFirewallIPList inboundLoadBalancerIPs;
	private final WAFAgentScheduler scheduler = new WAFAgentScheduler();
	/**
	 * Names of the scheduled tasks: destroy stops them by name, and configurationChanged checks it
	 * so that API discovery is not scheduled twice.
	 */
	private final List<String> scheduledTasks = new ArrayList<>();

	public WAFAgentProxy(WAFAgentConfiguration agentConfiguration) throws WAFAgentException {
		this.agentConfiguration = agentConfiguration;
		String address = getLocalAddress();
		// the agent is known by its address and port, also to the local cache of a remote configuration
		this.agent = new WAFAgent(address + "-" + agentConfiguration.getAgentPort(), System.getProperty("user.name"), address, agentConfiguration.getAgentPort());
		this.traceIdGenerator = new TraceIDGenerator(agent);
		this.wafAgentMilestone = initWAFAgentMilestone();
		// The milestone is always registered; the CA certs package joins only later, in
		// scheduleTasks, for a remote agent that reports it.
		agentPackageRegistry.addPackage(wafAgentMilestone);
		try {
			// The rule engine starts before any configuration manager, since the policy listeners
			// build their policies against WAFAgentRuleEngineManager.getInstance(); a
			// RuleException fails construction as AGENT_INITIALISATION_FAILED.
			WAFAgentRuleEngineManager.init(this);
		} catch (RuleException e) {
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
		}
		boolean remote = agentConfiguration.getWAFConfigSource() == AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE.REMOTE;
		// the app and portal by name, until the configuration fills them in (the remote cache is laid out by them)
		app = new WAFApp(agentConfiguration.getAppName());
		portal = new WAFPortal(agentConfiguration.getPortalID());
		if (remote) {
			// The cache store and the manager receive this agent while it is still being built, so
			// they see only the fields assigned above this point.
			localCacheStore = new WAFLocalCacheStore(this);
			WAFRemoteConfigurationManager remoteConfigurationManager = newRemoteConfigurationManager(localCacheStore);
			remoteConfigurationManager.initialize();
			// Listeners are registered after initialize, and the load balancer IPs are fetched
			// after them; a failed fetch is only logged.
			registerConfigurationListeners(remoteConfigurationManager);
			initInboundLoadBalancerIPs();
		} else {
			newLocalConfigurationManager().initialize();
		}
		// Runs after the manager has filled in the app, whose instrumentation configurations may
		// be null when none are set.
		if (app.getJavaInstrumentationConfigs() != null) {
			for (WAFJavaInstrumentation javaInstrumentation : app.getJavaInstrumentationConfigs()) {
				WAFInstrumentUtil.loadJavaInstrumentationConfig(javaInstrumentation);
			}
		}
		List<WAFOrgEventTransferAPI> transferApis = WAFOrgEventTransferAPIRegistry.getOrgEventTransferAPIs();
		eventQueue = WAFEventQueue.getInstance(EVENT_QUEUE_SIZE, transferApis);
		eventQueue.setEventQueueEnable(true);
		eventThread = new Thread(eventQueue, "waf_event_queue");
		// A daemon thread, so the event queue never keeps the JVM running once the application's
		// own threads end.
		eventThread.setDaemon(true);
		eventThread.start();
		// Published before scheduleTasks, so getInstance already returns this agent while the jobs
		// are created and scheduled.
		instance = this;
		scheduleTasks(remote);
		LOGGER.log(Level.INFO, "WAF agent of app {0} initialised", app.getName());
	}

	/** The build of this agent, as the WAF server is told */
	public WAFAgentMilestone initWAFAgentMilestone() {
		// Public and overridable; the constructor calls it before the rule engine starts and
		// before any configuration is loaded, so an override cannot rely on configuration.
		return new WAFAgentMilestone();
	}

	/**
	 * Factory hook, like newLocalConfigurationManager, so that a subclass can supply another
	 * manager; it is called from the constructor.
	 */
	protected WAFRemoteConfigurationManager newRemoteConfigurationManager(WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		return new WAFRemoteConfigurationManager(this, localCacheStore);
	}

	/** Starts what runs beside the requests: data sync and what the agent reports to the server, TIP lookups. */
	private void scheduleTasks(boolean remote) throws WAFAgentException {
		// The switch fields are read as they stand after the configuration manager's initialize;
		// of these jobs only API discovery can still start later, through configurationChanged.
		if (remote) {
			if (isDataSyncEnabled()) {
				schedule(new DataSyncScheduler(this, localCacheStore));
			}
			if (apiDiscoveryEnabled) {
				schedule(new DiscoveredAppAPISenderScheduleTask(this, app));
			}
			if (apiAccessStatsEnabled) {
				schedule(new WAFAgentPeriodicScheduleTask("waf_stats_publisher", STATS_PUBLISH_INTERVAL_MILLIS, STATS_PUBLISH_INTERVAL_MILLIS) {
					@Override
					protected void process() {
						publishStats();
					}
				});
			}
			if (packageCACertsDiscoveryEnabled) {
				// the trust store is read and hashed only for an agent that reports it
				agentPackageRegistry.addPackage(new WAFAgentCACerts());
			}
			// One notifier job serves either switch, created at most once.
			if (packageMilestoneDiscoveryEnabled || packageCACertsDiscoveryEnabled) {
				WAFAgentPackageNotifier packageNotifier = new WAFAgentPackageNotifier(this, localCacheStore);
				schedule(new WAFAgentFixedDelayScheduleTask("waf_package_notifier") {
					@Override
					protected void process() {
						try {
							packageNotifier.send();
						} catch (GeneralException e) {
							LOGGER.log(Level.SEVERE, "Agent packages notification failed", e);
						}
					}
				});
			}
			if (dependencyEvidenceEnabled) {
				// The package list is loaded from the local cache before the notifier that sends
				// the evidence is created.
				WAFAgentDependencyEvidenceNotifier.getPackageListfromLocalCacheStore(localCacheStore);
				WAFAgentDependencyEvidenceNotifier evidenceNotifier = new WAFAgentDependencyEvidenceNotifier(this);
				schedule(new WAFAgentFixedDelayScheduleTask("waf_dependency_evidence_notifier") {
					@Override
					protected void process() {
						evidenceNotifier.sendEvidence();
					}
				});
			}
		}
		// TIP lookups start for local and remote sources alike; a TIPAgentException fails
		// construction.
		if (tipAgentEnabled) {
			try {
				TIPAgent.init();
			} catch (TIPAgentException e) {
				throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
			}
		}
	}

	/** A synced configuration changed: the switches are read again, and API discovery switched on starts its job */
	private void configurationChanged() throws WAFAgentException {
		initConfigurationContext();
		// A task is built on every change only for its name; a task with that name already
		// recorded is not scheduled again, and a discovery switch turned off leaves a running task
		// in place.
		DiscoveredAppAPISenderScheduleTask discoveryTask = new DiscoveredAppAPISenderScheduleTask(this, app);
		if (apiDiscoveryEnabled && !scheduledTasks.contains(discoveryTask.getName())) {
			schedule(discoveryTask);
		}
	}

	private void schedule(WAFAgentScheduleTask task) throws WAFAgentException {
		// The name is recorded only after the scheduler accepts the task, so destroy never tries
		// to stop one that failed to schedule.
		scheduler.scheduleTask(task);
		scheduledTasks.add(task.getName());
	}

	/** Hands the API access stats of the windows that ended to the WAF server. */
	void publishStats() {
		try {
			((HttpAPIAccessStatCollection) httpAPIAccessStats).flush();
			if (agentStatsCollector.hasStats()) {
				new WAFServerAgentStatsPulisher(this, agentStatsCollector).send();
				// Cleared only after a successful send; when sending throws, the stats stay and go
				// out with the next run.
				agentStatsCollector.clear();
			}
		} catch (GeneralException | IOException e) {
			LOGGER.log(Level.SEVERE, "API access stats publishing failed", e);
		}
	}

	/**
	 * Applies each configuration change the WAF server syncs to the app, through the remote configuration manager; the
	 * switches are read again when a configuration changes.
	 */
	private void registerConfigurationListeners(WAFRemoteConfigurationManager manager) {
		// Configuration events refill the switches after the manager applies them, since every
		// switch comes from a configuration; regex, IP and the other events leave the switches as
		// they are.
		listen(ConfigType.APP_CONFIG_ADD, data -> { manager.addAppConfiguration(new WAFConfiguration(data)); configurationChanged(); });
		listen(ConfigType.APP_CONFIG_MODIFY, data -> { manager.updateAppConfiguration(new WAFConfiguration(data)); configurationChanged(); });
		listen(ConfigType.APP_CONFIG_DELETE, data -> { manager.removeAppConfiguration(new WAFConfiguration(data)); configurationChanged(); });
		listen(ConfigType.PORTAL_CONFIG_ADD, data -> { manager.addPortalConfiguration(new WAFConfiguration(data)); configurationChanged(); });
		listen(ConfigType.PORTAL_CONFIG_MODIFY, data -> { manager.updatePortalConfiguration(new WAFConfiguration(data)); configurationChanged(); });
		listen(ConfigType.PORTAL_CONFIG_DELETE, data -> { manager.removePortalConfiguration(new WAFConfiguration(data)); configurationChanged(); });
		listen(ConfigType.APP_REGEX_ADD, data -> manager.addAppRegex(new WAFRegex(data)));
		listen(ConfigType.APP_REGEX_MODIFY, data -> manager.updateAppRegex(new WAFRegex(data)));
		listen(ConfigType.APP_REGEX_DELETE, data -> manager.removeAppRegex(new WAFRegex(data)));
		listen(ConfigType.APP_PROTECTION, manager::updateAppProtection);
		// app is read when the event arrives, so these headers, params and cookies belong to the
		// app set at that moment.
		listen(ConfigType.APP_DEFAULT_REQ_HEADER_ADD, data -> manager.addAppDefaultReqHeader(new WAFAppHttpAPIRequestHeader(app, data)));
		listen(ConfigType.APP_DEFAULT_REQ_HEADER_MODIFY, data -> manager.updateAppDefaultReqHeader(new WAFAppHttpAPIRequestHeader(app, data)));
		listen(ConfigType.APP_DEFAULT_REQ_HEADER_DELETE, data -> manager.removeAppDefaultReqHeader(new WAFAppHttpAPIRequestHeader(app, data)));
		listen(ConfigType.APP_DEFAULT_PARAM_ADD, data -> manager.addAppDefaultParam(new WAFAppHttpAPIParam(app, data)));
		listen(ConfigType.APP_DEFAULT_PARAM_MODIFY, data -> manager.updateAppDefaultParam(new WAFAppHttpAPIParam(app, data)));
		listen(ConfigType.APP_DEFAULT_PARAM_DELETE, data -> manager.removeAppDefaultParam(new WAFAppHttpAPIParam(app, data)));
		listen(ConfigType.APP_DEFAULT_COOKIE_ADD, data -> manager.addAppDefaultCookie(new WAFAppHttpAPICookie(app, data)));
		listen(ConfigType.APP_DEFAULT_COOKIE_MODIFY, data -> manager.updateAppDefaultCookie(new WAFAppHttpAPICookie(app, data)));
		listen(ConfigType.APP_DEFAULT_COOKIE_DELETE, data -> manager.removeAppDefaultCookie(new WAFAppHttpAPICookie(app, data)));
		listen(ConfigType.APP_API_PROTECTION_ADD, manager::addAppApiProtection);
		listen(ConfigType.APP_API_PROTECTION_MODIFY, manager::updateAppApiProtection);
		listen(ConfigType.APP_API_PROTECTION_DELETE, manager::removeAppApiProtection);
		listen(ConfigType.API_ADD, data -> manager.addAppAPI(WAFAppAPI.getInstance(app, data)));
		listen(ConfigType.API_MODIFY, data -> manager.updateAppAPI(WAFAppAPI.getInstance(app, data)));
		listen(ConfigType.API_DELETE, data -> manager.removeAppAPI(WAFAppAPI.getInstance(app, data)));
		// Policies are built against the rule engine that the constructor initialised before these
		// listeners were registered.
		listen(ConfigType.POLICY_ADD, data -> manager.addPolicy(new WAFProtectionPolicy(WAFAgentRuleEngineManager.getInstance(), data)));
		listen(ConfigType.POLICY_MODIFY, data -> manager.updatePolicy(new WAFProtectionPolicy(WAFAgentRuleEngineManager.getInstance(), data)));
		listen(ConfigType.POLICY_DELETE, data -> manager.removePolicy(new WAFProtectionPolicy(WAFAgentRuleEngineManager.getInstance(), data)));
		listen(ConfigType.RULE_ADD, manager::addPolicyRule);
		listen(ConfigType.RULE_MODIFY, manager::updatePolicyRule);
		listen(ConfigType.RULE_DELETE, manager::removePolicyRule);
		listen(ConfigType.APP_IP_GROUP_ADD, manager::addAppIPGroup);
		listen(ConfigType.APP_IP_GROUP_MODIFY, manager::updateAppIPGroup);
		listen(ConfigType.APP_IP_GROUP_DELETE, manager::removeAppIPGroup);
		listen(ConfigType.APP_IP_CONFIG_ADD, manager::addAppIPConfig);
		listen(ConfigType.APP_IP_CONFIG_MODIFY, manager::updateAppIPConfig);
		listen(ConfigType.APP_IP_CONFIG_DELETE, manager::removeAppIPConfig);
		listen(ConfigType.APP_WHITELIST_IP_ADD, manager::addAppWhitelistIP);
		listen(ConfigType.APP_WHITELIST_IP_MODIFY, manager::updateAppWhitelistIP);
		listen(ConfigType.APP_WHITELIST_IP_DELETE, manager::removeAppWhitelistIp);
		listen(ConfigType.APP_IP_THREAT_ACTOR_ADD, manager::addAppIPThreatActor);
		listen(ConfigType.APP_IP_THREAT_ACTOR_MODIFY, manager::updateAppIPThreatActor);
		listen(ConfigType.APP_IP_THREAT_ACTOR_DELETE, manager::removeAppIPThreatActor);
		listen(ConfigType.APP_USER_THREAT_ACTOR_ADD, manager::addAppUserThreatActor);
		listen(ConfigType.APP_USER_THREAT_ACTOR_MODIFY, manager::updateAppUserThreatActor);
		listen(ConfigType.APP_USER_THREAT_ACTOR_DELETE, manager::removeAppUserThreatActor);
		listen(ConfigType.PORTAL_IP_GROUP_ADD, manager::addPortalIPGroup);
		listen(ConfigType.PORTAL_IP_GROUP_MODIFY, manager::updatePortalIPGroup);
		listen(ConfigType.PORTAL_IP_GROUP_DELETE, manager::removePortalIPGroup);
		listen(ConfigType.PORTAL_IP_CONFIG_ADD, manager::addPortalIPConfig);
		listen(ConfigType.PORTAL_IP_CONFIG_MODIFY, manager::updatePortalIPConfig);
		listen(ConfigType.PORTAL_IP_CONFIG_DELETE, manager::removePortalIPConfig);
		listen(ConfigType.PORTAL_WHITELIST_IP_ADD, manager::addPortalWhitelistIP);
		listen(ConfigType.PORTAL_WHITELIST_IP_MODIFY, manager::updatePortalWhitelistIP);
		listen(ConfigType.PORTAL_WHITELIST_IP_DELETE, manager::removePortalWhitelistIp);
		listen(ConfigType.PORTAL_IP_THREAT_ACTOR_ADD, manager::addPortalIPThreatActor);
		listen(ConfigType.PORTAL_IP_THREAT_ACTOR_MODIFY, manager::updatePortalIPThreatActor);
		listen(ConfigType.PORTAL_IP_THREAT_ACTOR_DELETE, manager::removePortalIPThreatActor);
		listen(ConfigType.PORTAL_USER_THREAT_ACTOR_ADD, manager::addPortalUserThreatActor);
		listen(ConfigType.PORTAL_USER_THREAT_ACTOR_MODIFY, manager::updatePortalUserThreatActor);
		listen(ConfigType.PORTAL_USER_THREAT_ACTOR_DELETE, manager::removePortalUserThreatActor);
	}

	private static void listen(ConfigType configType, CheckedConsumer<DataFormat, Exception> change) {
		// The config type is ignored, as each listener serves one type; the raw value is wrapped
		// in a JSONDataFormat for the handler.
		ConfigurationListenerManager.addListener(configType, (type, value) -> change.accept(new JSONDataFormat(value)));
	}

	public static WAFAgentProxy getInstance() throws WAFAgentException {
		// Throws rather than returning null, so callers cannot go on without an agent;
		// isInstanceInitialised asks without throwing.
		if (instance == null) {
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
		}
		return instance;
	}

	public static boolean isInstanceInitialised() {
		return instance != null;
	}

	/** Stops the agent's scheduled tasks and its event queue. */
	public void destroy() {
		for (String task : scheduledTasks) {
			try {
				// Each recorded task is stopped by name; a failure is logged and the remaining
				// tasks are still stopped.
				scheduler.stopTask(task);
			} catch (WAFAgentException e) {
				LOGGER.log(Level.WARNING, "Agent task {0} could not be stopped", task);
			}
		}
		// The queue is disabled before its thread is interrupted; the static instance keeps
		// pointing at this agent afterwards.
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
		// Every switch is read again on each call, so each one follows the configurations as they
		// stand now.
		apiDiscoveryEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(API_DISCOVERY));
		defaultProtectionPolicyEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(DEFAULT_PROTECTION_POLICY));
		attackIndicatorListsEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(ATTACK_INDICATOR_LISTS));
		String idRegex = getConfigurationValue(API_DISCOVERY_ID_REGEX);
		// A missing regex brings back the default; a configured regex that does not compile throws
		// PatternSyntaxException here, leaving the fields above updated and those below as they
		// were.
		apiDiscoveryIDRegex = Pattern.compile(idRegex != null ? idRegex : DEFAULT_ID_REGEX);
		String resourceRegex = getConfigurationValue(API_DISCOVERY_RESOURCE_REGEX);
		apiDiscoveryResourceRegex = Pattern.compile(resourceRegex != null ? resourceRegex : DEFAULT_RESOURCE_REGEX);
		String features = getConfigurationValue(API_DISCOVERY_FEATURES);
		// Split on commas, so "a,b" gives two features, and a missing value gives an empty list.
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
		dataSyncEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(DATA_SYNC));
		packageMilestoneDiscoveryEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(PACKAGE_MILESTONE_DISCOVERY));
		packageCACertsDiscoveryEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(PACKAGE_CACERTS_DISCOVERY));
		dependencyEvidenceEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(DEPENDENCY_EVIDENCE));
		tipAgentEnabled = WAFCommonUtil.toBoolean(getConfigurationValue(TIP_AGENT));
		String proxyServers = getConfigurationValue(HTTP_PROXY_SERVERS);
		// Reset first, so removing HTTP_PROXY_SERVERS removes the proxies too.
		httpProxyServers = null;
		if (proxyServers != null) {
			httpProxyServers = new ArrayList<>();
			for (String proxyServer : StringUtil.splitToList(',', proxyServers)) {
				// Splitting at the last colon, "proxy.example:3128" gives host proxy.example and
				// port 3128; every entry needs a colon and a numeric port, or this loop throws.
				int port = proxyServer.lastIndexOf(':');
				// Created unresolved, so no DNS lookup happens while the switches are read.
				InetSocketAddress address = InetSocketAddress.createUnresolved(proxyServer.substring(0, port).trim(), Integer.parseInt(proxyServer.substring(port + 1).trim()));
				httpProxyServers.add(new WAFProxyServer(new Proxy(Proxy.Type.HTTP, address)));
			}
		}
		String clientId = getConfigurationValue(CLIENT_ID_NAME);
		clientIdName = clientId != null ? clientId : TraceConstant.WAF_CLIENT_ID_KEY;
		String scannerURL = getConfigurationValue(MALWARE_SCANNER_URL);
		zohoMalwareConfig = scannerURL != null ? new ZohoMalwareConfig(scannerURL, MALWARE_SCAN_TIMEOUT_MILLIS) : null;
		// Set on every refill, with null when GEO_IP_URL is absent.
		ZohoGeoIPParser.setGeoIpUrl(getConfigurationValue(GEO_IP_URL));
		// A new detector on each refill, from the portal's PII categories, or from null when there
		// is no portal.
		piiDetector = new PIIDetector(portal != null ? portal.getPIICategories() : null);
	}

	/**
	 * Registers the providers that the AUTH_PROVIDERS configuration names, each with the registries of its kinds, and
	 * creates the attack taint tracker that ATTACK_TAINT_TRACKER names.
	 */
	void loadAuthProviders() throws WAFAgentException {
		String tracker = getConfigurationValue(ATTACK_TAINT_TRACKER);
		// The tracker is replaced on each call and is null without ATTACK_TAINT_TRACKER; a named
		// class that is not an AttackTaintTracker throws ClassCastException here.
		attackTaintTracker = tracker != null ? (AttackTaintTracker) newInstance(tracker) : null;
		String providers = getConfigurationValue(AUTH_PROVIDERS);
		if (providers == null) {
			return;
		}
		// A class implementing both interfaces is registered in both registries; one implementing
		// neither is created and then dropped.
		for (String className : StringUtil.splitToList(',', providers)) {
			Object provider = newInstance(className);
			if (provider instanceof AuthenticationProvider) {
				AuthenticationProviderRegistry.addAuthenticationProvider((AuthenticationProvider) provider);
			}
			if (provider instanceof AuthorizationProvider) {
				AuthorizationProviderRegistry.addAuthorizationProvider((AuthorizationProvider) provider);
			}
		}
	}

	private static Object newInstance(String className) throws WAFAgentException {
		try {
			// Names are trimmed, so "A, B" works; the class needs a no-argument constructor this
			// code may call, and a constructor that throws surfaces as InvocationTargetException,
			// which this catch covers as well.
			return Class.forName(className.trim()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			LOGGER.log(Level.SEVERE, className + " cannot be created", e);
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
		}
	}

	private String getConfigurationValue(String name) {
		// The app's configuration wins whenever it exists, even with a null value; the portal is
		// then not consulted and null is returned.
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
		// Null when there is no portal.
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

	/** The client's address: the last address a known inbound load balancer forwards, else the remote address. */
	public String switchIP(String remoteAddr, HttpAPIDefinition request) throws WAFAgentException {
		// Only an IPv4 remote address on the balancer list, compared as its long value, takes the
		// forwarded address; IPv6 and unlisted peers keep remoteAddr.
		if (inboundLoadBalancerIPs != null && IPUtil.isValidIPv4(remoteAddr) && inboundLoadBalancerIPs.getWhiteListIPs() != null && inboundLoadBalancerIPs.getWhiteListIPs().contains(IPUtil.ipToLong(remoteAddr))) {
			String forwardedFor = request.getHeader(FORWARDED_FOR);
			if (forwardedFor != null) {
				String[] forwarded = forwardedFor.split(",");
				return forwarded[forwarded.length - 1].trim();
			}
		}
		return remoteAddr;
	}

	/** The inbound load balancers of the portal, from the WAF server */
	private void initInboundLoadBalancerIPs() {
		try {
			// Fetched once, at construction; null data leaves no balancer list.
			JSONObject ipList = new WAFInboundLoadBalancerIPGet(this).getData();
			inboundLoadBalancerIPs = ipList != null ? new WAFFirewallIPList(new JSONDataFormat(ipList)) : null;
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Inbound load balancer IPs could not be fetched", e);
		}
	}

	/** The attack indicator lists of the app, by id, from the WAF server */
	void initAttackIndicatorList() {
		// Cleared first, so a disabled switch or a failed fetch leaves the map empty.
		attackIndicatorLists.clear();
		if (!attackIndicatorListsEnabled) {
			return;
		}
		try {
			JSONArray lists = new GetAttackIndicatorList(this).getDataCollection();
			if (lists != null) {
				for (DataFormat listData : JSONUtil.toDataFormat(lists)) {
					AttackIndicatorList list = new AttackIndicatorList(listData);
					// Lists with the same auto id overwrite one another, and the last one is kept.
					attackIndicatorLists.put(String.valueOf(list.getAttackIndicatorListAutoId()), list);
				}
			}
		} catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Attack indicator lists could not be fetched", e);
		}
	}

	void intDataSync(DataFormat dataSyncData) {
		// Replaces the sync object that getdataSync hands out.
		dataSync = new WAFDataSync(dataSyncData);
	}

	WAFDataSync getdataSync() {
		return dataSync;
	}

	public boolean isDataSyncEnabled() {
		return dataSyncEnabled;
	}

	public boolean isPackageWAFMilestoneDiscoveryEnabled() {
		return packageMilestoneDiscoveryEnabled;
	}

	public boolean isPackageCACertsDiscoveryEnabled() {
		return packageCACertsDiscoveryEnabled;
	}

	public WAFAgentMilestone getWAFAgentMilestone() {
		return wafAgentMilestone;
	}

	public WAFAgentPackageRegistry getAgentPackageRegistry() {
		return agentPackageRegistry;
	}

	public String getWAFServerHost() {
		return agentConfiguration.getWAFServerHost();
	}

	public AgentAuthenticator getAgentAuthenticator() {
		return agentConfiguration.getAgentAuthenticator();
	}

	/** The directory of the local cache of the remote configuration */
	public String getAgentLocalCacheStore() {
		return agentConfiguration.getAgentConfigCache();
	}

	/** /showcaptcha: the image of the captcha with this digest, or null when there is none. */
	public Object handleWAFScopedUrl(AppConstant.AGENT_SCOPED_URLS url, String digest) {
		// The captcha is looked up by its digest in CaptchaProvider's cache.
		Captcha captcha = CaptchaProvider.getCaptchaFromCache(digest);
		return captcha != null ? captcha.getImage() : null;
	}

	/** /wafagentnotify: hands the notified configuration data to its listeners; null when they did not take it. */
	public Object handleWAFScopedUrl(AppConstant.AGENT_SCOPED_URLS url, String configData, String service) {
		LOGGER.log(Level.INFO, "Configuration notified by {0}", service);
		// Null data is not parsed, and a parse that reports false also yields null.
		if (configData != null && ConfigurationListenerManager.parseDataToNotify(configData)) {
			// A fixed JSON success body.
			return "{\"status\":\"success\"}";
		}
		return null;
	}
}

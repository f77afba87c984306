package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.internal.util.ZohoLogsUtil;

import org.json.JSONObject;

/**
 * Fetches the app data from the server.
 *
 * @see WAFAgentServerGetCall
 */
public class WAFAppDataFetcher extends WAFAgentServerGetCall
{
	/** {@value} */
	public static final String APP_NAME = "appName";

	/** {@value} */
	public static final String AGENT_IP = "agentIP";

	/** {@value} */
	public static final String AGENT_PORT = "agentPort";

	/** {@value} */
	public static final String AGENT_USER = "agentUser";

	/** {@value} */
	public static final String AGENT_VERSION = "agentVersion";

	/** {@value} */
	public static final String PARAM_INCLUDE_PORTAL = "includePortal";

	/** {@value} */
	public static final String LOG_SERVICE_NAME = "logServiceName";

	private String appName;

	private String agentIP;

	private int agentPort;

	private String agentUser;

	private String agentVersion;

	private long dataSyncedVersion;

	private WAFLocalCacheStore localCacheStore;

	private String logServiceName;

	/**
	 * Constructs a new WAFAppDataFetcher object with the specified WAFAgentProxy instance.
	 * 
	 * @param agent
	 *            The WAFAgentProxy instance to use for the data fetcher.
	 */
	public WAFAppDataFetcher(WAFAgentProxy agent)
	{
		// Every fetch goes to this data-sync endpoint.
		super(agent, "/waf/agent/v1/app/dataSync");

		this.appName = agent.getWAFApp().getName();

		WAFAgent wafAgent = agent.getWAFAgent();
		this.agentIP = wafAgent.getIp();
		this.agentPort = wafAgent.getPort();
		this.agentUser = wafAgent.getUser();
		this.agentVersion = getAgentProxy().getWAFAgentMilestone().getVersion();
		// The synced version is read once, here. A fetcher made before a sync keeps sending the
		// older version.
		this.dataSyncedVersion = agent.getdataSync().getDataSyncedVersion();
		this.logServiceName = ZohoLogsUtil.getLogServiceName();
	}

	/**
	 * agentVersion and logServiceName are left out when null. The port is sent as its decimal
	 * string, for example 8080 becomes "8080".
	 */
	private void intQueryParams()
	{
		addPortalIdToQueryParam();
		addQueryParam(APP_NAME, appName);
		addQueryParam(AGENT_IP, agentIP);
		addQueryParam(AGENT_PORT, String.valueOf(agentPort));
		addQueryParam(AGENT_USER, agentUser);

		if(agentVersion != null)
		{
			addQueryParam(AGENT_VERSION, agentVersion);
		}
		addQueryParam(PARAM_INCLUDE_PORTAL, "true");
		// Sent so the server can compare against the version this agent last synced.
		addQueryParam("syncedVersion", String.valueOf(dataSyncedVersion));

		if(logServiceName != null)
		{
			addQueryParam(LOG_SERVICE_NAME, logServiceName);
		}
	}

	/**
	 * Adds the query parameters and fetches the app data.
	 *
	 * @throws WAFAgentServerCallException
	 * @throws WAFAgentException
	 */
	public JSONObject fetchData() throws WAFAgentServerCallException, WAFAgentException
	{
		// Parameters carry the values captured when this fetcher was constructed, not current
		// ones.
		intQueryParams();
		return getData();
	}
}

/*
 * Holds an agent's identity, address, port, enabled flag and optional version, and converts them
 * to and from a DataFormat keyed by fixed uppercase names. The DataFormat constructor and getData
 * use the same keys, so data written by getData can be read back by the constructor.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Logger;

/**
 * Represents an Agent and
 * provides APIs to do create and get the Agent data.
 *
 */
public class WAFAgent {
    private static final Logger LOGGER = Logger.getLogger(WAFAgent.class.getName());

    /**
     * Keys shared by the DataFormat constructor and getData; renaming one stops data written under
     * the old name from being read.
     */
    private static final String AGENT_ID = "AGENT_ID";
    private static final String USER = "USER";
    private static final String IP = "IP";
    private static final String PORT = "PORT";
    private static final String AGENT_ENABLED = "AGENT_ENABLED";
    private static final String AGENT_VERSION = "AGENT_VERSION";


    private String agentId;
    private String user;
    private String ip;
    private int port;
    private boolean agentEnabled;
    private String agentVersion;

    public WAFAgent(DataFormat data){
        this.agentId = data.getString(AGENT_ID);
        this.user = data.getString(USER);
        this.ip = data.getString(IP);

        // PORT may arrive as an Integer or as a numeric String. A non-numeric string throws
        // NumberFormatException, and a missing value leaves the port at 0.
        Object obj = data.get(PORT);
        if(obj != null){
            port = obj instanceof Integer ? (int) obj : Integer.parseInt((String)obj);
        }


        Object enabledObj = data.get(AGENT_ENABLED);
        // Agents default to enabled unless AGENT_ENABLED holds a Boolean, so a missing value and a
        // string such as "false" both give true.
        agentEnabled = enabledObj instanceof Boolean ? (Boolean)enabledObj : true;
        agentVersion = data.getString(AGENT_VERSION);
    }

    /**
     * Uses port 8080 when none is given.
     */
    public WAFAgent(String agentId, String user, String ip) {
        this(agentId, user, ip, 8080);
    }

    /**
     * Leaves agentVersion null, so getData omits the AGENT_VERSION key.
     */
    public WAFAgent(String agentId, String user, String ip, int port) {
        this.agentId = agentId;
        this.user = user;
        this.ip = ip;
        this.port = port;
        this.agentEnabled = true;
    }

    /**
     *
     * @return agent id
     */
    public String getAgentId() {
        return agentId;
    }

    /**
     *
     * @return user name
     */
    public String getUser() {
        return user;
    }

    /**
     *
     * @return the ip of the agent machine
     */
    public String getIp() {
        return ip;
    }

    /**
     *
     * @return Agent port
     */
    public int getPort() {
        return port;
    }

    /**
     *
     * @return true if the agent is enabled
     */
    public boolean isAgentEnabled() {
        return agentEnabled;
    }

    public DataFormat getData(FormatFactory formatter){
        DataFormat data = formatter.newInstance();
        data.put(AGENT_ID, getAgentId());
        data.put(USER, getUser());
        data.put(IP, getIp());
        data.put(PORT, getPort());
        data.put(AGENT_ENABLED, isAgentEnabled());
        if(agentVersion != null) {
            data.put(AGENT_VERSION, agentVersion);
        }
        return data;
    }
}

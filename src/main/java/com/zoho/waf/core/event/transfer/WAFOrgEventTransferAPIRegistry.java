/*
 * Keeps a process-wide map from transfer name to transfer API, with the JavaLogs transfer added
 * when the class loads. Names stay unique: adding a second API under an existing name logs a
 * SEVERE message and keeps the first one.
 */
package com.zoho.waf.core.event.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFOrgEventTransferAPIRegistry {
    
    private static final Logger LOGGER = Logger.getLogger(WAFOrgEventTransferAPIRegistry.class.getName());
    
    private static Map<String, WAFOrgEventTransferAPI> wafOrgEventTransferAPIMap = new HashMap<>();
    static {
	addOrgEventTransferAPI(new JavaLogsTransferAPI());
    }
    
    public static void addOrgEventTransferAPI(WAFOrgEventTransferAPI wafOrgEventTransferAPI) {
	String name = wafOrgEventTransferAPI.getName();
	if(!wafOrgEventTransferAPIMap.containsKey(name)) {
	    wafOrgEventTransferAPIMap.put(name, wafOrgEventTransferAPI);
	}
	else {
	    LOGGER.log(Level.SEVERE, "Org event transfer api already exists : {0}", name);
	}
    }
    
    /**
     * Returns null for a name that was never registered.
     */
    public static WAFOrgEventTransferAPI getOrgEventTransferAPI(String name) {
	return wafOrgEventTransferAPIMap.get(name);
    }

    /** The transfer APIs registered, to which the agent's events go */
    public static List<WAFOrgEventTransferAPI> getOrgEventTransferAPIs() {
	// A new list on each call, so callers changing it leave the registry untouched; its order
	// follows HashMap iteration and is not defined.
	return new ArrayList<>(wafOrgEventTransferAPIMap.values());
    }

}

/*
 * Detects whether the log client's application handler is installed on the root logger and, if so,
 * lazily reads and caches the service name from the agent configuration.
 */
package com.zoho.waf.internal.util;

import com.zoho.logs.manager.agent.AgentConf;

import java.util.logging.Handler;
import java.util.logging.Logger;

public class ZohoLogsUtil {

    private static String logServiceName;
    private static boolean isZohoLogsUsed = false;

    static {
        // The check runs once at class initialisation and matches by handler class name, so a
        // handler added to the root logger later is not seen.
        Handler[] handlers = Logger.getLogger("").getHandlers();
        for(Handler handler : handlers) {
            if("com.zoho.logs.logclient.logger.ApplicationLogHandler".equals(handler.getClass().getName())) {
                isZohoLogsUsed = true;
                break;
            }
        }
    }

    public static String getLogServiceName() {
        if(logServiceName == null && isZohoLogsUsed) {
            // A null result is not cached, so the next call asks the configuration again.
            logServiceName = AgentConf.globalConf.getServiceName();
        }
        return logServiceName;
    }

    public static boolean isZohoLogsUsed() {
        return isZohoLogsUsed;
    }

}

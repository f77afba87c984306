/*
 * Declares the settings an agent needs. Only the app name and portal ID must be implemented; the
 * rest fall back to a localhost server, port 8080, the LOCAL config source, the default config
 * directory, the user home directory as cache, and no authenticator.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.FileUtil;
import com.zoho.waf.util.constant.AgentConfigurationConstant;

import java.io.IOException;

public interface WAFAgentConfiguration {

    String getAppName();

    String getPortalID();

    default String getWAFServerHost() {
        return "http://localhost:8080";
    }

    default int getAgentPort(){
        return 8080;
    }


    default AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE getWAFConfigSource(){
        return AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE.LOCAL;
    }

    default String getAgentConfigLocation(){
        // Returns null if the canonical path of the default directory cannot be resolved.
        try {
            return ConfigLocationUtil.getDefaultWAFConfigurationDir().getCanonicalPath();
        } catch (IOException ignored) {
        }
        return null;
    }

    default String getAgentConfigCache(){
        return FileUtil.getUserHomeDir();
    }

    default AgentAuthenticator getAgentAuthenticator(){
        return null;
    }

}

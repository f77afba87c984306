/*
 * Authenticates outgoing HTTP calls by adding an Authorization header of the form "SystemAuth
 * <signature>". WAFSystemAuthUtil computes the signature from the app name and a private key. The
 * key can be given directly or as a string that WAFSystemAuthUtil converts. A null key makes
 * either constructor throw.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.HttpCall;
import com.zoho.waf.agent.error.WAFAgentException;

import java.security.PrivateKey;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntraDCSystemAuthenticator implements AgentAuthenticator
{
  private static final Logger LOGGER = Logger.getLogger(IntraDCSystemAuthenticator.class.getName());
  
  private static final String SYSTEM_AUTH_HEADER = "SystemAuth";
  
  private final String appName;
  private final PrivateKey privateKey;
  
  public IntraDCSystemAuthenticator(String appName, PrivateKey privateKey) throws WAFAgentException
  {
    this.appName = appName;
    this.privateKey = privateKey;
    // The null check follows the field assignments, but the exception means no instance is ever
    // returned with a null key.
    if (privateKey == null)
    {
      LOGGER.log(Level.WARNING, "System auth key not configured");
      throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.SYSTEM_AUTH_KEY_NOT_CONFIGURED);
    }
  }
  
  public IntraDCSystemAuthenticator(String appName, String privateKey) throws WAFAgentException
  {
    // The string form goes through the same null check once WAFSystemAuthUtil has converted it.
    this(appName, WAFSystemAuthUtil.getPrivateKeyInstance(privateKey));
  }

  @Override
  public void authenticate(HttpCall httpCall) throws WAFAgentException
  {
    // A signature is computed on every call rather than cached, so each request gets its own
    // value.
    String iscSignature = WAFSystemAuthUtil.getSignature(this.appName, this.privateKey);
    httpCall.addHeader("Authorization", SYSTEM_AUTH_HEADER+" "+iscSignature);
  }
}

/*
 * Checked exception for agent failures; each error code carries only message text, and callers
 * create the exception from that text, so the error kind is later recovered by comparing message
 * strings.
 */
package com.zoho.waf.agent.tip;

public class TIPAgentException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum TIPAgentErrorCode {
		
		INDICATOR_NOT_READY("BINARY FILE OF INDICATOR NOT READY"),
		INVALID_IP_ADDRESS("INVALID_IP_ADDRESS"),
		FILE_NOT_INITIALISED("BINARY FILE NOT INITIALISED"),
		TIP_AGENT_NOT_INITIALISED("TIP AGENT NOT INITIALISED"),
		CONNECTION_REFUSED("Unable to make a connection with TIP server");
		
		private final String message;
		
		private TIPAgentErrorCode(String string) {
			message = string;
		}

		public String getMessage() {
			return message;
		}
	}
	
	public TIPAgentException(String message) {
		super(message);
	}
	
	public TIPAgentException(String message, Exception e) {
		super(message, e);
	}
	
}

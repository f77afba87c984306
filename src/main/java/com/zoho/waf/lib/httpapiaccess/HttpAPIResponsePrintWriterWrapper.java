/*
 * Checks every piece of text written to an HTTP API response for reflected XSS, then passes it
 * unchanged to the wrapped writer. Each write or print override first sends its text, together
 * with the API definition it belongs to, to one XSS protector. That protector is built once in the
 * constructor from the agent's app protection settings. It is null when the agent is not
 * initialised or the XSS rule is missing or disabled, and then text passes straight through
 * unchecked.
 */
package com.zoho.waf.lib.httpapiaccess;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.protection.XSSProtector;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;

import java.io.PrintWriter;

public class HttpAPIResponsePrintWriterWrapper extends PrintWriter {

	private HttpAPIDefinition inputHttpAPI;
	private XSSProtector reflectedXSSProtector;

	public HttpAPIResponsePrintWriterWrapper(HttpAPIDefinition inputHttpAPI,PrintWriter out) throws AttackProtectionException {
		super(out);
		this.inputHttpAPI = inputHttpAPI;
		reflectedXSSProtector = newReflectedXSSProtector();
	}

	/**
	 * Returns null rather than failing when the agent is not initialised, so the wrapper still
	 * works before agent startup. A failure to fetch the agent instance becomes
	 * ATTACK_PROTECTION_FAILED. The method is called from the constructor, so an override runs
	 * before any subclass fields are set.
	 */
	protected XSSProtector newReflectedXSSProtector() throws AttackProtectionException {
		if(!WAFAgentProxy.isInstanceInitialised()) {
			return null;
		}
		WAFAgentProxy agentProxy;
		try {
			agentProxy = WAFAgentProxy.getInstance();
		} catch (WAFAgentException e) {
			throw new AttackProtectionException(AttackProtectionErrorCode.ATTACK_PROTECTION_FAILED,e);
		}
		WAFApp app = agentProxy.getWAFApp();
		if(app.getAppProtection() != null) {
			AppProtection appProtection = app.getAppProtection();
			HttpAPIAttackProtection reflectedXSSProtectionRule = appProtection.getXSSProtection();
			if(reflectedXSSProtectionRule != null && reflectedXSSProtectionRule.isEnabled()) {
				return new XSSProtector(agentProxy, reflectedXSSProtectionRule.getAttackProtection());
			}
		}
		return null;
	}

	@Override
	public void write(String s) {
		protectContent(s);
		// The three-argument super method writes directly, so the text is not sent back through
		// the overridden write(String, int, int) and checked a second time.
		super.write(s, 0, s.length());
	}

	@Override
	public void print(String s) {
		protectContent(s);
		super.print(s);
	}

	@Override
	public void write(String s, int off, int len) {
		// Only the slice being written is checked. An out-of-range offset or length makes
		// substring throw before anything reaches the output.
		protectContent(s.substring(off, off + len));
		super.write(s, off, len);
	}

	@Override
	public void write(char[] buf, int off, int len) {
		protectContent(new String(buf, off, len));
		super.write(buf, off, len);
	}

	@Override
	public void write(int c) {
		// The cast keeps only the low 16 bits of the int, so 65 is checked as "A".
		protectContent(String.valueOf((char) c));
		super.write(c);
	}

	private void protectContent(String s) {
		if(reflectedXSSProtector != null) {
			try {
				reflectedXSSProtector.protect(inputHttpAPI, s);
			} catch (AttackProtectionException e) {
				// The checked exception is rethrown unchecked because Writer overrides cannot
				// declare it. Only the message is kept, and the write is abandoned before the
				// wrapped writer sees the text.
				throw new RuntimeException(e.getMessage());
			}
		}
	}
}

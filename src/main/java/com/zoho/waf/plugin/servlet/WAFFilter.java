/*
 * For each request, doFilter wraps the request, skips the application when isWAFRequest is true,
 * and otherwise runs interceptBefore, the chain and interceptAfter. A GeneralException from any of
 * these becomes an error status. The per-thread WAF context is cleared in every case.
 */
package com.zoho.waf.plugin.servlet;

import com.zoho.waf.agent.WAFContextManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.http.WAFHttpAPIInterceptor;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.util.error.GeneralException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The WAF agent as a servlet filter: it answers the agent's own URLs, judges each request before the application
 * sees it, refuses it with the status its error carries, and checks the response afterwards.
 */
public class WAFFilter extends WAFHttpAPIInterceptor implements Filter {

	protected static final Logger LOGGER = Logger.getLogger(WAFFilter.class.getName());

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			// A failing configuration is rethrown as ServletException, which fails the filter's
			// initialization.
			init(new WAFAgentServletConfigImpl(filterConfig));
		} catch (WAFAgentException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * A subclass can override this to supply another wrapper; doFilter casts the result and its
	 * response to servlet types.
	 */
	public HttpAPIDefinition getWrappedRequest(ServletRequest servletRequest, ServletResponse servletResponse) throws ServletException {
		return new WAFRequestWrapper((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// With the agent disabled, requests pass through unwrapped and nothing else here runs.
		if (!isAgentEnabled()) {
			chain.doFilter(request, response);
			return;
		}
		HttpAPIDefinition apiDefinition = getWrappedRequest(request, response);
		try {
			if (isWAFRequest(apiDefinition)) {
				// The chain is not called, so the application never sees this request.
				return;
			}
			interceptBefore(apiDefinition);
			// The wrapped request and response are passed on, so the application reads the
			// wrapper's body and writes through the wrapper's response. If the chain throws
			// IOException or ServletException, interceptAfter is skipped, but the finally block
			// still runs.
			chain.doFilter((ServletRequest) apiDefinition, (ServletResponse) apiDefinition.getResponse());
			interceptAfter(apiDefinition);
		} catch (GeneralException e) {
			int status = e.getErrorCode().getStatusCode();
			LOGGER.log(Level.SEVERE, "Request refused with {0} ({1}). Path : {2}", new Object[] { status, e.getErrorCode(), apiDefinition.getPath() });
			// Once the original response is committed, its status can no longer change, so the
			// refusal is only logged.
			if (!response.isCommitted()) {
				((HttpServletResponse) response).sendError(status);
			}
		} finally {
			// In finally so that context left by this request never reaches the next request
			// served on the same thread.
			WAFContextManager.getInstance().clear();
		}
	}

	@Override
	public void destroy() {
		// Only destroys the agent when initialization completed.
		if (isInitialized()) {
			agentProxy.destroy();
		}
	}
}

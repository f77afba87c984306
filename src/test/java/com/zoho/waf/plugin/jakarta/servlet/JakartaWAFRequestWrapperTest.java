/*
 * Builds an HttpServletRequest and an HttpServletResponse as dynamic proxies that answer by method
 * name. It wraps them in JakartaWAFRequestWrapper and checks what the wrapper reports. The body is
 * read twice, first as a string and then as a stream, so the second read passes only if the
 * wrapper keeps its own copy of the bytes.
 */
package com.zoho.waf.plugin.jakarta.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/** The jakarta request wrapper over a jakarta request: its path, cookies, headers by any case, a body it reads again, its response. */
class JakartaWAFRequestWrapperTest {

	@Test
	void wrapsAJakartaRequest() throws Exception {
		ByteArrayInputStream body = new ByteArrayInputStream("hello body".getBytes(StandardCharsets.UTF_8));
		// The stream reads from one ByteArrayInputStream, so after getRequestBody drains it,
		// nothing is left for a second read of the original request.
		ServletInputStream input = new ServletInputStream() {
			@Override public int read() { return body.read(); }
			@Override public boolean isFinished() { return body.available() == 0; }
			@Override public boolean isReady() { return true; }
			@Override public void setReadListener(ReadListener listener) { }
		};
		// Nine name-to-answer pairs, within Map.of's limit of ten. Any method not listed returns
		// null, which fails with a NullPointerException if that method returns a primitive.
		// getHeaderNames returns the same Enumeration object on every call, so it can be walked
		// only once.
		Map<String, Object> answers = Map.of("getServletPath", "/notes", "getRequestURI", "/notes", "getMethod", "POST",
				"getContentType", "text/plain", "getCharacterEncoding", "UTF-8", "getInputStream", input,
				"getCookies", new Cookie[] { new Cookie("sid", "abc") },
				"getHeaderNames", Collections.enumeration(List.of("User-Agent")), "getHeaders", Collections.enumeration(List.of("curl/8")));
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> answers.get(method.getName()));
		StringWriter written = new StringWriter();
		// Only getWriter answers; each call returns a new PrintWriter, but every one writes into
		// the same StringWriter, so the print and flush on separate calls still meet there.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> "getWriter".equals(method.getName()) ? new PrintWriter(written) : null);

		JakartaWAFRequestWrapper wrapper = new JakartaWAFRequestWrapper(request, response);
		assertEquals("/notes", wrapper.getPath());
		assertEquals("abc", wrapper.getCookie("sid"));
		assertEquals("curl/8", wrapper.getHeader("User-Agent"));
		assertEquals("hello body", wrapper.getRequestBody());
		assertEquals("hello body", new String(wrapper.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		wrapper.getResponse().getWriter().print("page");
		wrapper.getResponse().getWriter().flush();
		assertEquals("page", written.toString());
	}
}

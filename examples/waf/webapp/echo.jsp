<%@ page contentType="text/html; charset=UTF-8" %><%
// writes the message back into a script through the response writer, which the WAF checks for reflected XSS
response.getWriter().print("<html><body><script>var message = '" + request.getParameter("msg") + "';</script>Echoed</body></html>");
%>

<%@ page contentType="text/plain; charset=UTF-8" %><%
javax.servlet.http.Part doc = request.getPart("doc");
String content = new String(doc.getInputStream().readAllBytes(), "UTF-8");
%>Stored <%= doc.getSubmittedFileName() %>: <%= content %>

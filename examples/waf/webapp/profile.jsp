<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>Saved <%= request.getParameter("name") %> for <%= request.getUserPrincipal() %></p></body></html>

<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><p>Results for <%= request.getParameter("q") %>, page <%= request.getParameter("page") == null ? "1" : request.getParameter("page") %></p></body></html>

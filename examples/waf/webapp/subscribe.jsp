<%@ page contentType="text/plain; charset=UTF-8" %>Subscribed <%= request.getParameter("email") %>

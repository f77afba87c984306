<%@ page contentType="text/plain; charset=UTF-8" %>Imported <%= new String(request.getInputStream().readAllBytes(), "UTF-8").trim().split("\n").length - 1 %> rows

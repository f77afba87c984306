<%@ page contentType="text/plain; charset=UTF-8" %>Thank you, your captcha answer was right.

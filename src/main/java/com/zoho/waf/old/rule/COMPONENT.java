/*
 * Names of configuration sections and request parts; names passed to CONFIG.getComponent must
 * match these lower-case constants exactly.
 */
package com.zoho.waf.old.rule;

public enum COMPONENT
{
	configurationmapping, configurations, regexps, policies, protocol, http, headers, params, requests, css, csv, key,json, html, jsonobject, jsonarray, attribute, remoteip, param, header, file, body, response, uri, path, method, querystring, server, port, multipartparam 
}

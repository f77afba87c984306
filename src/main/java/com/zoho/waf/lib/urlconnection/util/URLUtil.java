package com.zoho.waf.lib.urlconnection.util;

import com.zoho.waf.lib.urlconnection.error.URLConnectionErrorCode;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.util.DomainUtil;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static helpers that parse URLs and reject non-HTTP schemes, malformed host names and internal
 * hosts.
 */
public final class URLUtil {

    private static final Logger LOGGER = Logger.getLogger(URLUtil.class.getName());

    /**
     * Parses the given string and converts it to an URL without performing any URL validation
     *
     *
     * @param urlAsString the string to be parsed as URL
     * @return URL the resultant URL
     * @throws com.zoho.waf.lib.urlconnection.error.URLConnectionException if something goes wrong while parsing the string as URL
     *
     */
    public static URL parse(String urlAsString) throws URLConnectionException {
        // With no context, urlAsString must be an absolute URL, or parsing fails.
        return parse(null, urlAsString);
    }

    /**
     * Parses the URL as String into proper URL
     *
     *
     * @param urlConext the context of the URL to be parsed
     * @param urlAsString the URL string in String object form to be parsed
     * @return URL the parsed URL
     * @throws com.zoho.waf.lib.urlconnection.error.URLConnectionException
     *
     */
    public static URL parse(URL urlConext, String urlAsString) throws URLConnectionException {
        try {
            URL url = new URL(urlConext, urlAsString);
            return url;
        } catch (MalformedURLException ex) {
            // Only masked forms of the URL and context are logged. The cause appears by message
            // only and is not attached to the thrown exception.
            LOGGER.log(Level.SEVERE, "Unable to parse the URL : {0} and URL Context {1}, Exception : {2}",
                    new Object[]{WAFCommonUtil.getMaskedUrl(urlAsString), getMaskedUrl(urlConext), ex.getMessage()});
            throw new URLConnectionException(URLConnectionErrorCode.URL_PARSING_FAILED);
        } 

    }

    /**
     * parse and validate the given URL
     *
     *
     * @param urlAsString the URL string in String object form to be parsed
     * @param allowInternalHost Flag to specify whether we want to allow internal host or not
     * @return URL the parsed URL
     * @throws com.zoho.waf.lib.urlconnection.error.URLConnectionException
     *
     */
    public static URL parseAndValidate(String urlAsString, boolean allowInternalHost) throws URLConnectionException {
        return parseAndValidate(null, urlAsString,allowInternalHost);
    }

    /**
     * parse and validate the given URL using the URL context
     *
     *
     * @param urlConext the context of the URL to be parsed
     * @param urlAsString the URL string in String object form to be parsed
     * @param allowInternalHost Flag to specify whether we want to allow internal host or not
     * @return URL the parsed URL
     * @throws com.zoho.waf.lib.urlconnection.error.URLConnectionException
     *
     */
    public static URL parseAndValidate(URL urlConext, String urlAsString, boolean allowInternalHost) throws URLConnectionException {
        // Parsing comes first, so validation only ever sees a well-formed URL.
        URL url = parse(urlConext, urlAsString);
        validate(url,allowInternalHost);
        return url;
    }

    /**
     * Validates the given URL
     *
     *
     * @param url URL to be validated
     * @param allowInternalHost Flag to specify whether we want to allow internal host or not
     * @throws com.zoho.waf.lib.urlconnection.error.URLConnectionException
     *
     */
    public static void validate(final URL url, boolean allowInternalHost) throws URLConnectionException {
        // used to allow http/https protocol only
        validateURLScheme(url);
        // The scheme is checked before the host, so a non-HTTP URL fails as
        // UNSUPPORTED_URL_PROTOCOL, whatever its host.
        String hostName = url.getHost();
        if (!WAFCommonUtil.isValid(hostName)) {
            LOGGER.log(Level.SEVERE, "Host name \"{0}\" is not valid. URL : \"{1}\"",
                    new Object[]{hostName, WAFCommonUtil.getMaskedUrl(url.toString())});
            throw new URLConnectionException(URLConnectionErrorCode.INVALID_DOMAIN_NAME);
        }

        boolean isIPAddress = IPUtil.isValidIP(hostName);
        // A host must be an IP literal or a fully qualified domain name. Anything else is
        // INVALID_DOMAIN_NAME.
        if (!(isIPAddress || DomainUtil.isFQDN(hostName))) {
            LOGGER.log(Level.SEVERE, "Host name \"{0}\" is not valid. URL : \"{1}\"",
                    new Object[]{hostName, WAFCommonUtil.getMaskedUrl(url.toString())});
            throw new URLConnectionException(URLConnectionErrorCode.INVALID_DOMAIN_NAME);
        }

        // internal hosts may only be allowed when given as a domain name, never as an IP address
        if (!(!isIPAddress && allowInternalHost)) {
            // IP hosts always take this check; domain names only when allowInternalHost is false.
            // A host DomainUtil cannot resolve fails with UNKNOWN_HOST rather than passing.
            if (isInternal(hostName)) {
                LOGGER.log(Level.SEVERE, "Attempting to access internal host via URL. ACCESS DENIED for URL {0}", WAFCommonUtil.getMaskedUrl(url.toString()));
                throw new URLConnectionException(URLConnectionErrorCode.INTERNAL_HOST_ACCESS_DENIED);
            }
        }

    }

    /**
     * Validates the scheme of the url
     *
     *
     * @param url
     * @throws com.zoho.waf.lib.urlconnection.error.URLConnectionException
     *
     */
    public static void validateURLScheme(URL url) throws URLConnectionException {
        // Only http and https are accepted at present.
        validateHttpScheme(url);
    }

    /**
     * Validate if it is HTTP URL or not
     *
     *
     * @param url
     * @throws URLConnectionException
     *
     */
    public static void validateHttpScheme(final URL url) throws URLConnectionException {
        String protocol = url.getProtocol();
        if (!("http".equals(protocol) || "https".equals(protocol))) {
            LOGGER.log(Level.SEVERE, "Unsupported url protocol \"{0}\". URL : \"{1}\"",
                    new Object[]{protocol, WAFCommonUtil.getMaskedUrl(url.toString())});
            throw new URLConnectionException(URLConnectionErrorCode.UNSUPPORTED_URL_PROTOCOL);
        }
    }

    private static boolean isInternal(String hostName) throws URLConnectionException {
        try {
            return DomainUtil.isInternal(hostName);
        } catch (UnknownHostException ex) {
            LOGGER.log(Level.SEVERE, "Unknown host :: {0}", hostName);
            throw new URLConnectionException(URLConnectionErrorCode.UNKNOWN_HOST);
        }
    }

    /**
     * Null-tolerant for logging: returns null for a null URL.
     */
    public static String getMaskedUrl(URL url) {
        if (url != null) {
            return WAFCommonUtil.getMaskedUrl(url.toString());
        }
        return null;
    }

}

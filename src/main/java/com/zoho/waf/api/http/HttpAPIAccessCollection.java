/*
 * Offers addAPIAccess as the entry point for recorded HttpAPIAccess objects.
 */
package com.zoho.waf.api.http;

public class HttpAPIAccessCollection {

    public void addAPIAccess(HttpAPIAccess httpAPIAccess) {
    }

}

/*
 * Wraps a string in an IP only when WAFCommonUtil.isValid and then IPUtil.isValidIPv4 both accept
 * it, and returns null otherwise.
 */
package com.zoho.waf.core.parser;

import com.zoho.waf.core.type.IP;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.WAFCommonUtil;

public class IPParser implements Parser {

    private String ip;

    public IPParser(String ip) {
        this.ip = ip;
    }

    @Override
    public Object parse() throws Exception {
        if (WAFCommonUtil.isValid(ip)
                && IPUtil.isValidIPv4(ip)) {
            return new IP(ip);
        } else return null;
    }
}

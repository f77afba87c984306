/*
 * Builds a Domain from a domain name split into labels: the last label, the one before it, and all
 * text ahead of those two. It returns null when DomainUtil.isFQDN rejects the input, and drops a
 * trailing dot before splitting.
 */
package com.zoho.waf.core.parser;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.Domain;
import com.zoho.waf.util.DomainUtil;
import com.zoho.waf.util.StringUtil;

import java.util.List;

public class DomainParser implements Parser {

    private static final String DOT_CHAR = "\\.";

    private String domain;

    public DomainParser(String domain) {
        this.domain = domain;
    }

    @Override
    public Object parse() throws ParseException {
        if (!DomainUtil.isFQDN(domain)) {
            return null;
        }
        String str = domain;
        if (str.endsWith(".")) {
            str = str.substring(0, str.length() - 1);
        }
        List<String> strs = StringUtil.splitToList(".", str);
        int len = strs.size();
        String tld = null, sld = null, lld = null;
        if (len > 1) {
            tld = strs.get(len - 1);
            sld = strs.get(len - 2);
            if (len > 2) {
                lld = str.substring(0, str.length() - tld.length() - sld.length() - 2);
            }
        }
        return getNewDomainInstance(str, tld, sld, lld);
    }

    protected Domain getNewDomainInstance(String domain, String tld, String sld, String lld) {
        return new Domain(domain, tld, sld, lld);
    }
}

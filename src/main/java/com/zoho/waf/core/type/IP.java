/*
 * Wraps an IP address string and works out its parsed address, private flag, IPv4 flag and numeric
 * IPv4 form through IPUtil. Each is computed on its first call and then cached in a field. The
 * bot, Tor, malicious and proxy checks return false.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.IPUtil;

import java.net.InetAddress;
import java.util.logging.Logger;

public class IP implements IPDefinition {

    private static final Logger LOGGER = Logger.getLogger(IP.class.getName());

    protected String ipValue;
    private InetAddress inetAddress;
    /**
     * Boxed so that null can mean the value has not been computed yet.
     */
    private Boolean isInternal, isIPv4;
    /**
     * -1 means the number has not been computed. It stays -1 for non-IPv4 input because the
     * conversion is skipped.
     */
    private long ipv4AsLong = -1;

    public IP(String ipValue) {
        this.ipValue = ipValue;
    }

    public InetAddress getInetAddress() {
        // The parse result is cached only when it is non-null, so a null result is parsed again on
        // the next call.
        if (inetAddress == null) {
            inetAddress = IPUtil.parseAddress(ipValue);
        }
        return inetAddress;
    }

    @Override
    public boolean isInternal() {
        if (isInternal == null) {
            isInternal = IPUtil.isPrivateIP(ipValue);
        }
        return isInternal;
    }

    @Override
    public boolean isBot() {
        return false;
    }

    @Override
    public boolean isTor() {
        return false;
    }

    @Override
    public boolean isMalicious() {
        return false;
    }

    @Override
    public boolean isProxy() {
        return false;
    }

    public boolean isIPv4(){
        if (isIPv4 == null) {
            isIPv4 = IPUtil.isValidIPv4(ipValue);
        }
        return isIPv4;
    }

    public long getIPv4AsLong(){
        if (ipv4AsLong == -1 && isIPv4()) {
            ipv4AsLong = IPUtil.ipToLong(ipValue);
        }
        return ipv4AsLong;
    }

    @Override
    public Object getValue() {
        return ipValue;
    }

    @Override
    public String toString() {
        Object value = getValue();
        if(value != null) {
            return value.toString();
        }
        return null;
    }

    /**
     * This type neither stores nor returns parsed components.
     */
    @Override
    public void setParsedComponentValue(Component component, ParsedObject componentValue) {
    }

    @Override
    public ParsedObject getParsedComponentValue(Component component) {
        return null;
    }
}

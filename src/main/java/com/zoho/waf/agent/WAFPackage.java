/*
 * Contract for items carrying a name, version and checksum, with a default serializer that always
 * writes the name and the other two only when non-null.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * <code>WAFPackage</code> is the interface which identifies
 * a resource is from the package of the WAF module.
 */

public interface WAFPackage
{
    public static final String NAME = "NAME";
    public static final String VERSION = "VERSION";
    public static final String CHECKSUM = "CHECKSUM";

    public String getName();

    public String getVersion();

    public String getChecksum();

    default DataFormat getData(FormatFactory format)
    {
        DataFormat data = format.newInstance();
        data.put(NAME, getName());
        // An absent version or checksum leaves its key out rather than storing null.
        if(getVersion() != null)
        {
            data.put(VERSION, getVersion());
        }
        if(getChecksum() != null)
        {
            data.put(CHECKSUM, getChecksum());
        }
        return data;
    }
}

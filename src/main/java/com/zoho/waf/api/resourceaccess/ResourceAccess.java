/*
 * Base record of an access to an application resource and when it last happened; subclasses add
 * operation flags. The self-referential A parameter makes update accept the same concrete
 * subclass.
 */
package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.AppResource;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.concurrent.atomic.AtomicLong;

public abstract class ResourceAccess <R extends AppResource, A extends ResourceAccess<R, A>> {

    /**
     * Kept in an AtomicLong so that replacing the time in update and reading it are each atomic.
     */
    private AtomicLong accessedTime;
    private R resource;

    /**
     * The accessed time starts at the construction instant, in epoch milliseconds.
     */
    public ResourceAccess(R resource) {
        this.accessedTime = new AtomicLong(System.currentTimeMillis());
        this.resource = resource;
    }

    /**
     * Inverse of getData: the resource comes from the RESOURCE child and the time from
     * ACCESSED_TIME. The cast to R is unchecked.
     */
    public ResourceAccess(DataFormat data) {
        this.resource = (R) AppResource.getInstance(data.getFirstChildAsFormat("RESOURCE"));
        this.accessedTime = new AtomicLong(WAFCommonUtil.toLong(data.get("ACCESSED_TIME")));
    }

    public long getAccessedTime() {
        return accessedTime.get();
    }

    public R getResource() {
        return resource;
    }

    /**
     * Overwrites the time with the argument's value rather than keeping the later of the two.
     */
    protected void update(A resourceAccess) {
        accessedTime.set(resourceAccess.getAccessedTime());
    }

    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        data.putChildViaFormat("RESOURCE", getResource().getData(formatter));
        data.put("ACCESSED_TIME", getAccessedTime());
        return data;
    }
}

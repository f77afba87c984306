/*
 * Binds an application API resource to the generic access record without adding any operation
 * flags.
 */
package com.zoho.waf.api.resourceaccess;

import com.zoho.waf.agent.resource.AppAPIResource;

public class AppAPIResourceAccess extends ResourceAccess<AppAPIResource, AppAPIResourceAccess> {

    public AppAPIResourceAccess(AppAPIResource appAPIResource) {
        super(appAPIResource);
    }
}

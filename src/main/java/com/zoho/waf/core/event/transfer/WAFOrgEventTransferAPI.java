/*
 * Contract for a named destination that org events are pushed to, one per call.
 */
package com.zoho.waf.core.event.transfer;

import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.event.transfer.error.EventTransferException;

public interface WAFOrgEventTransferAPI {
    
    public String getName();

    public void doPush(WAFOrgEvent event) throws EventTransferException;
}

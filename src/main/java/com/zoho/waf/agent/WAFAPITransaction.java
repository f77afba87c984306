/*
 * Collects the per-request WAF state for one API call: the request definition, validators, access
 * tracker, and the events and attacks recorded while checking it. getInstance returns the
 * transaction stored in the current WAFContext, creating and storing one on first use, so callers
 * in the same context share it. setAgentProxy must run before setCurrentRequest when the request
 * has no trace_id header, because the proxy supplies the trace ID generator. Attacks are grouped
 * by type and also reported to the access tracker when one is set. completed() cleans the request,
 * passes the tracker's access record to the proxy's stats and queues every tracked event.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.http.HttpAPIAccessTracker;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.http.AppProtectionValidator;
import com.zoho.waf.api.http.HttpAPIAccess;
import com.zoho.waf.api.http.HttpAPIAccessCollection;
import com.zoho.waf.api.http.HttpAPIValidator;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.WAFOrgEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

public class WAFAPITransaction implements Transaction {

    /**
     * Supplies the trace ID generator, the access stats collection and the event queue;
     * completed() uses it whenever a tracker or events exist.
     */
    private WAFAgentProxy agentProxy;
    private WAFAppAPI currentAppAPI = null;
    private HttpAPIDefinition currentRequest = null;
    private DocumentBuilder documentBuilder = null;
    private HttpAPIAccessTracker httpAPIAccessTracker;
    /**
     * Created lazily on the first tracked event, so it stays null for a transaction that has none.
     */
    private Collection<WAFOrgEvent> events;
    /**
     * Tracked attacks keyed by attack type; null until the first attack is tracked.
     */
    private Map<Attack, Collection<AbstractAttack>> attacks;
    private AppProtectionValidator appProtectionValidator;
    private HttpAPIValidator httpAPIValidator;
    private String traceId;

    public void setAgentProxy(WAFAgentProxy agentProxy) {
        this.agentProxy = agentProxy;
    }

    public void setCurrentAppAPI(WAFAppAPI currentAppAPI) {
        this.currentAppAPI = currentAppAPI;
    }

    public WAFAppAPI getCurrentAppAPI() {
        return currentAppAPI;
    }

    /**
     * Keeps the trace_id header when the caller sent one, otherwise generates an ID through the
     * agent proxy, and writes the result back onto the request. A null request throws
     * NullPointerException. The _zwaf_client_id cookie, if present, becomes the request's client
     * ID.
     */
    public void setCurrentRequest(HttpAPIDefinition currentRequest) {
        this.currentRequest = currentRequest;
        traceId = currentRequest.getHeader("trace_id");
        if (traceId == null) {
            traceId = this.agentProxy.getTraceIdGenerator().generateTraceId();
        }
        currentRequest.setTraceId(traceId);
        String clientId = currentRequest.getCookie("_zwaf_client_id");
        if (clientId != null) {
            currentRequest.setClientId(clientId);
        }
    }

    public HttpAPIDefinition getCurrentRequest() {
        return currentRequest;
    }

    public void setDocumentBuilder(DocumentBuilder documentBuilder) {
        this.documentBuilder = documentBuilder;
    }

    public DocumentBuilder getDocumentBuilder() {
        return this.documentBuilder;
    }

    public void setHttpAPIAccessTracker(HttpAPIAccessTracker httpAPIFirewallTracker) {
        this.httpAPIAccessTracker = httpAPIFirewallTracker;
    }

    public HttpAPIAccessTracker getHttpAPIAccessTracker() {
        return this.httpAPIAccessTracker;
    }

    public void setHttpAPIValidator(HttpAPIValidator httpAPIValidator) {
        this.httpAPIValidator = httpAPIValidator;
    }

    public void setAppProtectionValidator(AppProtectionValidator appProtectionValidator) {
        this.appProtectionValidator = appProtectionValidator;
    }

    public AppProtectionValidator getCurrentAppProtectionValidator() {
        return this.appProtectionValidator;
    }

    public HttpAPIValidator getCurrentAPIValidator() {
        return this.httpAPIValidator;
    }

    /**
     * Suspected and blocked events go into the same list, so the two kinds are not told apart
     * here.
     */
    public void trackSuspectedEvent(WAFOrgEvent event) {
        trackEvent(event);
    }

    public void trackBlockedEvent(WAFOrgEvent event) {
        trackEvent(event);
    }

    public String getTraceId() {
        return this.traceId;
    }

    private void trackEvent(WAFOrgEvent event) {
        if (this.events == null) {
            this.events = new ArrayList<>();
        }
        this.events.add(event);
    }

    /**
     * Records the attack under its type and, only when an access tracker is set, counts it as
     * suspected for that type.
     */
    public void trackSuspectedAttack(AbstractAttack attack) {
        trackAttack(attack);
        if (httpAPIAccessTracker != null) {
            this.httpAPIAccessTracker.suspected(attack.getType());
        }
    }

    public void trackBlockedAttack(AbstractAttack attack) {
        trackAttack(attack);
        if (httpAPIAccessTracker != null) {
            this.httpAPIAccessTracker.blocked(attack.getType());
        }
    }

    /**
     * Example: tracking two attacks of type A and then one of type B gives {A: [a1, a2], B: [b1]},
     * with insertion order kept within each type.
     */
    private void trackAttack(AbstractAttack attack) {
        Collection<AbstractAttack> attackList;
        if (this.attacks == null) {
            this.attacks = new HashMap<>();
            attackList = new ArrayList<>();
            this.attacks.put(attack.getType(), attackList);
        } else {
            attackList = this.attacks.get(attack.getType());
            if (attackList == null) {
                attackList = new ArrayList<>();
                this.attacks.put(attack.getType(), attackList);
            }
        }
        attackList.add(attack);
    }

    /**
     * Returns null both when nothing has been tracked and when no attack of the given type was
     * tracked.
     */
    public Collection<AbstractAttack> getTrackedAttacks(Attack attackType) {
        if (this.attacks == null) {
            return null;
        }
        return this.attacks.get(attackType);
    }
    /**
     * The tracker is told the transaction ended before its access record is read and added to the
     * proxy's stats. Events are queued in the order they were tracked.
     */
    @Override
    public void completed() {
        if (this.currentRequest != null) {
            this.currentRequest.clean();
        }
        if (this.httpAPIAccessTracker != null) {
            this.httpAPIAccessTracker.apiTransactionCompleted();
            HttpAPIAccess httpAPIAccess = this.httpAPIAccessTracker.getTrackedHttpAPIAccess();
            HttpAPIAccessCollection apiList = this.agentProxy.getHttpAPIAccessStats();
            apiList.addAPIAccess(httpAPIAccess);
        }
        if (this.events != null) {
            for (WAFOrgEvent event : this.events) {
                this.agentProxy.getEventQueue().addEventToQueue(event);
            }
        }
    }

    /**
     * The cast assumes that any object held by the context is a WAFAPITransaction.
     */
    public static WAFAPITransaction getInstance() {
        WAFContext context = WAFContextManager.getInstance();
        WAFAPITransaction object = (WAFAPITransaction) context.get();
        if (object == null) {
            object = new WAFAPITransaction();
            context.set(object);
        }
        return object;
    }
}

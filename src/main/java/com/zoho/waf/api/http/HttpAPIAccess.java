/*
 * Gathers what is known about one HTTP API call after WAF processing: request, response, timing,
 * matched API rule, outcome status, blocked and suspected attacks, and file uploads. Final fields
 * are set once by the constructor from the references passed in and exposed through getters;
 * HttpAPIAccessStat reads them to build a statistics key.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.Collection;
import java.util.List;

public class HttpAPIAccess {

    private final HttpAPIDefinition apiDefinition;
    private final HttpResponseDefinition response;
    private final long startTime;
    private final long timeTaken;
    /**
     * The matched API rule; HttpAPIAccessStat treats null as no match.
     */
    private final WAFAppHttpAPI httpAPIRule;
    private final WAFStatus status;
    private final Collection<Attack> blockedAttacks;
    private final Collection<Attack> suspectedAttacks;
    private final List<HttpAPIFileUpload> fileUploads;

    public HttpAPIAccess(HttpAPIDefinition apiDefinition, HttpResponseDefinition response, long startTime, long timeTaken, WAFAppHttpAPI httpAPIRule, WAFStatus status, Collection<Attack> blockedAttacks, Collection<Attack> suspectedAttacks, List<HttpAPIFileUpload> fileUploads) {
        this.apiDefinition = apiDefinition;
        this.response = response;
        this.startTime = startTime;
        this.timeTaken = timeTaken;
        this.httpAPIRule = httpAPIRule;
        this.status = status;
        this.blockedAttacks = blockedAttacks;
        this.suspectedAttacks = suspectedAttacks;
        this.fileUploads = fileUploads;
    }

    public HttpAPIDefinition getHttpAPI() {
        return apiDefinition;
    }

    /**
     * Returns the same object as getHttpAPI, typed as a plain request.
     */
    public HttpRequestDefinition getRequest() {
        return apiDefinition;
    }

    public HttpResponseDefinition getResponse() {
        return response;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    public WAFAppHttpAPI getHttpAPIRule() {
        return httpAPIRule;
    }

    public WAFStatus getStatus() {
        return status;
    }

    public Collection<Attack> getBlockedAttacks() {
        return blockedAttacks;
    }

    public Collection<Attack> getSuspectedAttacks() {
        return suspectedAttacks;
    }

    public List<HttpAPIFileUpload> getFileUploads() {
        return fileUploads;
    }
}

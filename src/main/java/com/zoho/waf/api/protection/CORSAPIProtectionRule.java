/*
 * Configuration for CORS handling: whether preflight requests are committed, plus a set of extra
 * response headers. Both are parsed from a DataFormat, with the headers given as RESPONSE_HEADER
 * child records of NAME and VALUE. getData rebuilds that same shape so the rule round-trips.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CORSAPIProtectionRule extends HttpAPIProtectionRule {
    private static final String COMMIT_PREFLIGHT = "COMMIT_PREFLIGHT"; // NO I18N
    /**
     * Starts as true. The constructor passes this value, and update passes the literal true, as
     * the first argument to WAFCommonUtil.toBoolean, so both paths use the same first argument.
     */
    private boolean commitPreFlight = true;

    private static final String RESPONSE_HEADER = "RESPONSE_HEADER"; // NO I18N
    private static final String RESPONSE_HEADER_RESOURCE_NAME = "CORSAPIResponseHeader"; // NO I18N
    private static final String RESPONSE_HEADER_NAME = "NAME"; // NO I18N
    private static final String RESPONSE_HEADER_VALUE = "VALUE"; // NO I18N
    /**
     * Null when no RESPONSE_HEADER children were supplied, which tells getData and the validator
     * to add nothing.
     */
    private Map<String, String> responseHeaders;

    public CORSAPIProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
        super(app, data);
        this.commitPreFlight = WAFCommonUtil.toBoolean(this.commitPreFlight, data.get(COMMIT_PREFLIGHT));

        Collection<DataFormat> responseHeaderDatas = data.getAllChildAsFormat(RESPONSE_HEADER);
        if (responseHeaderDatas != null) {
            this.responseHeaders = new HashMap<>();
            // The map is keyed by header name, so two children with the same NAME collapse to the
            // later one. A HashMap keeps no configured order.
            for (DataFormat responseHeaderData : responseHeaderDatas) {
                this.responseHeaders.put(responseHeaderData.getString(RESPONSE_HEADER_NAME), responseHeaderData.getString(RESPONSE_HEADER_VALUE));
            }
        }
    }

    @Override
    public void update(DataFormat data) throws RuleException, APIException {
        super.update(data);
        this.commitPreFlight = WAFCommonUtil.toBoolean(true, data.get(COMMIT_PREFLIGHT));

        Collection<DataFormat> responseHeaderDatas = data.getAllChildAsFormat(RESPONSE_HEADER);
        if (responseHeaderDatas != null) {
            this.responseHeaders = new HashMap<>();
            for (DataFormat responseHeaderData : responseHeaderDatas) {
                this.responseHeaders.put(responseHeaderData.getString(RESPONSE_HEADER_NAME), responseHeaderData.getString(RESPONSE_HEADER_VALUE));
            }
        } else {
            // Clearing the map when the children are absent stops headers from the previous
            // configuration surviving an update.
            this.responseHeaders = null;
        }
    }

    public boolean isCommitPreFlight() {
        return commitPreFlight;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public DataFormat getData(FormatFactory format) {
        DataFormat data = super.getData(format);
        // Written on every call, even when it holds its starting value.
        data.put(COMMIT_PREFLIGHT, isCommitPreFlight());
        if (getResponseHeaders() != null) {
            Collection<DataFormat> responseHeaderDatas = new ArrayList<>();
            for (Map.Entry<String, String> headerEntry : getResponseHeaders().entrySet()) {
                // Each map entry becomes its own child record named by
                // RESPONSE_HEADER_RESOURCE_NAME, mirroring the NAME/VALUE pairs the constructor
                // reads.
                DataFormat responseHeaderData = format.newInstance(RESPONSE_HEADER_RESOURCE_NAME);
                responseHeaderData.put(RESPONSE_HEADER_NAME, headerEntry.getKey());
                responseHeaderData.put(RESPONSE_HEADER_VALUE, headerEntry.getValue());
                responseHeaderDatas.add(responseHeaderData);
            }
            data.putChildViaFormat(RESPONSE_HEADER, responseHeaderDatas);
        }
        return data;
    }
}

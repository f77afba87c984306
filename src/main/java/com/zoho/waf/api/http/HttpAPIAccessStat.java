/*
 * Reduces one HttpAPIAccess to a statistics record for the HTTP_API measurement, keeping only the
 * values used for grouping. These are the matched rule's path, method and action parameter; the
 * WAF status; one representative attack; the response status; and type, extension and malware name
 * of the first upload flagged as malware. hash and equal cover the same ten values, including the
 * inherited start timestamp, so accesses that agree on all of them count as one key.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.api.ma.FileScanResult;
import com.zoho.waf.api.ma.MalwareDetails;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.util.HashCodeUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.stats.StatsKeyBase;
import com.zoho.waf.util.stats.StatsManager;

import java.util.Collection;
import java.util.Objects;

public class HttpAPIAccessStat extends StatsKeyBase {

    public final String path;
    public final String method;
    public final String actionParam;
    public final WAFStatus wafStatus;
    public final Attack attack;
    public final int status;
    public final String mimeType;
    public final String extension;
    public final String malware;

    public HttpAPIAccessStat(HttpAPIAccess httpAPIAccess) {
        // The start time goes to the base class, where hash and equal read it as startTimestamp.
        super(httpAPIAccess.getStartTime());
        String path = null;
        String method = null;
        String actionParam = null;
        WAFAppHttpAPI httpAPIRule = httpAPIAccess.getHttpAPIRule();
        // With no matched rule, path, method and actionParam all stay null.
        if (httpAPIRule != null) {
            path = httpAPIRule.getPath();
            method = httpAPIRule.getMethod();
            // The action parameter is recorded only when both its name and its value exist, joined
            // with the "=" separator.
            if (httpAPIRule.getActualActionParamName() != null && httpAPIRule.getActualActionParamValue() != null) {
                actionParam = StringUtil.combineStrings("=", httpAPIRule.getActualActionParamName(), httpAPIRule.getActualActionParamValue());
            }
        }
        this.path = path;
        this.method = method;
        this.actionParam = actionParam;
        this.wafStatus = httpAPIAccess.getStatus();

        Attack attack = null;

        // An attack is recorded only for blocked or suspected outcomes; any other status leaves it
        // null.
        if (wafStatus == WAFStatus.blocked) {
            attack = getFirstAttack(httpAPIAccess.getBlockedAttacks());
        } else if (wafStatus == WAFStatus.suspected) {
            attack = getFirstAttack(httpAPIAccess.getSuspectedAttacks());
        }
        this.attack = attack;
        this.status = httpAPIAccess.getResponse().getStatus();

        // Picks the first upload whose scan reports MALWARE_DETECTED; a null list or no such
        // upload leaves mimeType, extension and malware null.
        HttpAPIFileUpload httpAPIFileUpload = httpAPIAccess.getFileUploads() != null ? httpAPIAccess.getFileUploads().stream()
                .filter(fileUpload -> fileUpload.getFileScanResult() != null && fileUpload.getFileScanResult().status() == FileScanResult.Status.MALWARE_DETECTED)
                .findFirst().orElse(null) : null;

        if (httpAPIFileUpload != null) {
            this.mimeType = httpAPIFileUpload.getValidatedUploadedFile().getDetectedContentType();
            this.extension = httpAPIFileUpload.getValidatedUploadedFile().getFileExtension();
            MalwareDetails malwareDetails = httpAPIFileUpload.getFileScanResult().getMalwareDetails();
            this.malware = malwareDetails.getMalwareName();
        } else {
            this.mimeType = null;
            this.extension = null;
            this.malware = null;
        }
    }

    /**
     * Takes the first element in the collection's iteration order; a null or empty collection
     * gives null.
     */
    private Attack getFirstAttack(Collection<Attack> attacks) {
        if (attacks != null && !attacks.isEmpty()) {
            return attacks.iterator().next();
        }
        return null;
    }

    @Override
    public int hash() {
        return HashCodeUtil.hash(startTimestamp, path, method, actionParam, HashCodeUtil.hash(wafStatus), HashCodeUtil.hash(attack), status, mimeType, extension, malware);
    }

    @Override
    public boolean equal(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HttpAPIAccessStat that = (HttpAPIAccessStat) o;

        // attack is compared by reference, matching how hash treats it separately.
        if (startTimestamp != that.startTimestamp) return false;
        if (!Objects.equals(path, that.path)) return false;
        if (!Objects.equals(method, that.method)) return false;
        if (!Objects.equals(actionParam, that.actionParam)) return false;
        if (wafStatus != that.wafStatus) return false;
        if (attack != that.attack) return false;
        if (status != that.status) return false;
        if (!Objects.equals(mimeType, that.mimeType)) return false;
        if (!Objects.equals(extension, that.extension)) return false;
        if (!Objects.equals(malware, that.malware)) return false;

        return true;
    }

    @Override
    public StatsManager.Measurement getMeasurement() {
        return StatsManager.Measurement.HTTP_API;
    }
}

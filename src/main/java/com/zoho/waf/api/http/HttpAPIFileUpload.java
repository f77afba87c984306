/*
 * Holds one uploaded file with the form field it came from, plus the file rule and malware scan
 * result attached to it later. The rule and scan result setters are package-private, so only code
 * in this package can fill them in; getters return null until then.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.api.ma.FileScanResult;
import com.zoho.waf.core.type.def.UploadedFileDefinition;

public class HttpAPIFileUpload {
    private String fieldName;
    private UploadedFileDefinition uploadedFile;
    private WAFAppHttpAPIFile httpAPIFileRule;
    private FileScanResult fileScanResult;
    public HttpAPIFileUpload(String fieldName, UploadedFileDefinition uploadedFile) {
        this.fieldName = fieldName;
        this.uploadedFile = uploadedFile;
    }
    /**
     * Leaves every field null; reachable from subclasses and from this package.
     */
    protected HttpAPIFileUpload() {}
    public String getFieldName() {
        return fieldName;
    }
    /**
     * Returns the file passed to the public constructor, or null when built through the
     * no-argument one.
     */
    public UploadedFileDefinition getValidatedUploadedFile() {
        return uploadedFile;
    }
    void setHttpAPIFileRule(WAFAppHttpAPIFile httpAPIFileRule) {
        this.httpAPIFileRule = httpAPIFileRule;
    }
    public WAFAppHttpAPIFile getHttpAPIFileRule() {
        return httpAPIFileRule;
    }

    void setFileScanResult(FileScanResult fileScanResult) {
        this.fileScanResult = fileScanResult;
    }

    public FileScanResult getFileScanResult() {
        return fileScanResult;
    }
}

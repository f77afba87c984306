/*
 * Pairs a scan status with malware details exactly as given. The constructor checks neither for
 * null nor that the details agree with the status.
 */
package com.zoho.waf.api.ma;

/**
 * What a malware scanner said of a file.
 */
public class FileScanResult {

	public enum Status {
		CLEAN,
		MALWARE_DETECTED,
		SCAN_FAILED
	}

	private final Status status;
	private final MalwareDetails malwareDetails;

	public FileScanResult(Status status, MalwareDetails malwareDetails) {
		this.status = status;
		this.malwareDetails = malwareDetails;
	}

	public Status status() {
		return status;
	}

	public MalwareDetails getMalwareDetails() {
		return malwareDetails;
	}
}

/*
 * Holds one indicator's lookup result: a confidence score, its categories and the reporting
 * source. Lookup results arrive as a byte list whose first byte is a category bitmask and whose
 * second byte is the score; fixed sources pass one category directly.
 */
package com.zoho.waf.agent.tip;

import java.util.ArrayList;
import java.util.List;

public class IndicatorDetails {
	
	/**
	 * Stands for no match: score -1, null categories and null source.
	 */
	public static final IndicatorDetails EMPTY_INDICATOR_DETAILS = new IndicatorDetails();

	public static final IndicatorDetails CS_INDICATOR_DETAILS = new IndicatorDetails(90, IndicatorCategory.MALICIOUS, "CROWD_STRIKE");
	
    int confidenceScore;

    List<IndicatorCategory> indicatorCategories;
    
    private final String reportingSource;

    public IndicatorDetails(List<Byte> bytes) {
        // A list shorter than two bytes throws IndexOutOfBoundsException.
        this.setIndicatorCategories(bytes.get(0));
        this.setConfidenceScore(bytes.get(1));
        this.reportingSource = "TIP";
    }

    public IndicatorDetails(int confidenceScore, IndicatorCategory category, String reportingSource) {
    	this.setIndicatorCategories(category);
    	// Narrowed to a byte, so 90 stays 90 but 200 becomes -56.
    	this.setConfidenceScore((byte) confidenceScore);
		this.reportingSource = reportingSource;
	}

	private IndicatorDetails() {
		confidenceScore = -1;
		this.indicatorCategories = null;
		this.reportingSource = null;
	}

	public void setConfidenceScore(byte confidenceScore) {
        this.confidenceScore = confidenceScore;
    }
    
    public void setIndicatorCategories(IndicatorCategory category) {
		this.indicatorCategories = new ArrayList<>();
		this.indicatorCategories.add(category);
	}

	// Each set bit of the byte marks one indicator category.
	private void setIndicatorCategories(byte type) {
    	this.indicatorCategories = new ArrayList<>();
		// Bits are read lowest first, so 0x05 yields the bit-0 category and then the bit-2
		// category; a zero byte gives an empty list.
		for (int bit = 0; bit < 8; bit++) {
            if ((type & (1 << bit)) != 0) {
            	indicatorCategories.add(IndicatorCategory.getIndicatorCategory(bit));
            }
        }
    }

    public String getReportingSource() {
		return this.reportingSource;
	}
    
    public int getConfidenceScore() {
		return confidenceScore;
	}
    
	public List<IndicatorCategory> getIndicatorCategories() {
		return this.indicatorCategories;
	}

}

/*
 * Orders byte arrays by their first differing byte, compared as signed values like BufferReader's
 * search, and only over the first array's length.
 */
package com.zoho.waf.agent.tip;

import java.util.Comparator;

public class ByteArrayComparator implements Comparator<byte[]> {

	@Override
	public int compare(byte[] byteArray1, byte[] byteArray2) {
		return compareBytes(byteArray1, byteArray2);
	}

	private int compareBytes(byte[] byteArray1, byte[] byteArray2) {
		for (int i = 0; i < byteArray1.length; i++) {
			if (byteArray1[i] < byteArray2[i]) {
				return -1;
			} else if (byteArray1[i] > byteArray2[i]) {
				return 1;
			}
		}
		return 0;
	}

}

/*
 * Looks up fixed-size records in a sorted binary file by memory-mapping it read-only and binary
 * searching for a key, returning the two bytes at the end of the matching record.
 */
package com.zoho.waf.agent.tip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BufferReader {

	private static final String MODE = "r";
	private static final int INITIAL_BUFFER_POSITION = 0;
	private final RandomAccessFile file;
	private final ByteBuffer buffer;
	private final long fileSize;
	private final int indicatorSize;

	public BufferReader(File f, int byteSize, boolean containsMetaData) throws IOException {
		// Record size is the key width plus 2 metadata bytes when containsMetaData is true; e.g.
		// byteSize 4 gives 6-byte records.
		this.indicatorSize = byteSize + (containsMetaData ? 2 : 0);
		this.file = new RandomAccessFile(f, MODE);
		this.fileSize = file.getChannel().size();
		this.buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, INITIAL_BUFFER_POSITION, fileSize);
	}

	public BufferReader(File f, int byteSize, int metaCount) throws IOException {
		this.indicatorSize = byteSize + metaCount;
		this.file = new RandomAccessFile(f, MODE);
		this.fileSize = file.getChannel().size();
		this.buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, INITIAL_BUFFER_POSITION, fileSize);
	}

	public List<Byte> search(byte[] bytes) {
		long low = 0;
		// Searches by record index; a 60-byte file of 6-byte records gives indices 0 to 9, and any
		// trailing partial record is ignored.
		long high = (fileSize / indicatorSize) - 1;

		return searchIndicator(low, high, bytes);
	}

	private List<Byte> searchIndicator(long low, long high, byte[] bytes) {
		while (low <= high) {
			// mid is a byte offset, the middle record index times the record size; it is divided
			// back by the size when the range is narrowed.
			long mid = (low + (high - low) / 2) * indicatorSize;
			if (compare(bytes, (int) mid) == 0) {
				return getType(buffer.get((int) (mid + (indicatorSize - 2))),
						buffer.get((int) (mid + (indicatorSize - 1))));
			} else if (compare(bytes, (int) mid) < 0) {
				// compare returns negative when the stored record sorts below the key, so the key
				// can only lie in higher records; the file must be ascending in signed-byte order.
				low = mid / indicatorSize + 1;
			} else {
				high = mid / indicatorSize - 1;
			}
		}
		return Collections.emptyList();
	}

	private int compare(byte[] bytes, int index) {
		for (int i = 0; i < bytes.length; i++) {
			if (buffer.get(index) < bytes[i]) {
				return -1;
			} else if (buffer.get(index) > bytes[i]) {
				return 1;
			}
			index += 1;
		}
		return 0;
	}

	private List<Byte> getType(byte type, byte confScore) {
		List<Byte> result = new ArrayList<>();
		result.add(type);
		result.add(confScore);
		return result;
	}
}

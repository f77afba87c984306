/*
 * Stand-in for the Zoho toolkit's NIOHandler (vendor-private, not available here): deletes a file or a
 * directory tree.
 */
package com.zoho.toolkit.commons.file;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.io.file.PathUtils;

public class NIOHandler implements FileHandler {

	@Override
	public void delete(Path path) throws IOException {
		PathUtils.delete(path);
	}
}

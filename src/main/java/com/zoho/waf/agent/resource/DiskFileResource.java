/*
 * Names a disk file that the app accessed by its path string, stored under PATH and tagged with
 * the FILE type. Equality and the hash code use that string alone.
 */
package com.zoho.waf.agent.resource;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.io.File;
import java.util.Objects;

/**
 * A file on disk that the app created, read, changed or deleted.
 */
public class DiskFileResource extends AppResource {

	private static final String PATH = "PATH";

	private final String path;

	public DiskFileResource(File file) {
		// Keeps File.getPath as given, without resolving it, so "a/b" and "./a/b" are different
		// resources.
		this.path = file.getPath();
	}

	/**
	 * AppResource.getInstance reaches this constructor for any type other than API or DB.
	 */
	DiskFileResource(DataFormat data) {
		this.path = data.getString(PATH);
	}

	@Override
	public RESOURCE_TYPE getResourceType() {
		return RESOURCE_TYPE.FILE;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(PATH, path);
		return data;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DiskFileResource && Objects.equals(path, ((DiskFileResource) o).path);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(path);
	}
}

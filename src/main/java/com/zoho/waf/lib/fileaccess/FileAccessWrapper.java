/*
 * Hands out standard file streams, readers and writers for one path, each opened between the
 * before and after steps of a matching DiskFileAccess. Every getter runs in the same order: build
 * a DiskFileAccess for the access type, call before, open the java.io object on the stored File,
 * call after, and return the object. If opening fails, error gets the exception message and the
 * exception is rethrown. The wrapper constructors are package-private, so outside code obtains
 * them only through these getters.
 */
package com.zoho.waf.lib.fileaccess;

import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.lib.error.ResourceAccessException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAccessWrapper {
	private final String filePath;
	private final File file;

	public FileAccessWrapper(String filePath) throws ResourceAccessException {
		this.filePath = filePath;
		this.file = new File(filePath);
	}

	public FileAccessWrapper(File file) throws ResourceAccessException {
		this.filePath = file.getPath();
		this.file = file;
	}

	public FileInputStreamWrapper getReadStream() throws ResourceAccessException, FileNotFoundException, IOException {
		// READ access; if the stream cannot be opened, after is skipped and the failure goes to
		// error instead.
		DiskFileAccess diskFileAccess = new DiskFileAccess(filePath, DiskFileDefinition.ACCESS_TYPE.READ);
		try {
			diskFileAccess.before();
			FileInputStreamWrapper fileInputStreamWrapper = new FileInputStreamWrapper(this);
			diskFileAccess.after();
			return fileInputStreamWrapper;
		} catch (FileNotFoundException e) {
			diskFileAccess.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * CREATE maps to append false, so an existing file is truncated.
	 */
	public FileOutputStreamWrapper getWriteStream() throws ResourceAccessException, FileNotFoundException, IOException {
		DiskFileAccess diskFileAccess = new DiskFileAccess(filePath, DiskFileDefinition.ACCESS_TYPE.CREATE);
		try {
			diskFileAccess.before();
			FileOutputStreamWrapper fileOutputStreamWrapper = new FileOutputStreamWrapper(this, false);
			diskFileAccess.after();
			return fileOutputStreamWrapper;
		} catch (FileNotFoundException e) {
			diskFileAccess.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * UPDATE maps to append true, so bytes are added after the existing content.
	 */
	public FileOutputStreamWrapper getUpdateStream() throws ResourceAccessException, FileNotFoundException, IOException {
		DiskFileAccess diskFileAccess = new DiskFileAccess(filePath, DiskFileDefinition.ACCESS_TYPE.UPDATE);
		try {
			diskFileAccess.before();
			FileOutputStreamWrapper fileOutputStreamWrapper = new FileOutputStreamWrapper(this, true);
			diskFileAccess.after();
			return fileOutputStreamWrapper;
		} catch (FileNotFoundException e) {
			diskFileAccess.error(e.getMessage());
			throw e;
		}
	}

	public FileReaderWrapper getReader() throws ResourceAccessException, FileNotFoundException, IOException {
		DiskFileAccess diskFileAccess = new DiskFileAccess(filePath, DiskFileDefinition.ACCESS_TYPE.READ);
		try {
			diskFileAccess.before();
			FileReaderWrapper fileReaderWrapper = new FileReaderWrapper(this);
			diskFileAccess.after();
			return fileReaderWrapper;
		} catch (FileNotFoundException e) {
			diskFileAccess.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Catches any IOException, which FileWriter may raise while opening, not just
	 * FileNotFoundException, and reports it through error before rethrowing.
	 */
	public FileWriterWrapper getWriter() throws ResourceAccessException, IOException {
		DiskFileAccess diskFileAccess = new DiskFileAccess(filePath, DiskFileDefinition.ACCESS_TYPE.CREATE);
		try {
			diskFileAccess.before();
			FileWriterWrapper fileWriterWrapper = new FileWriterWrapper(this, false);
			diskFileAccess.after();
			return fileWriterWrapper;
		} catch (IOException e) {
			diskFileAccess.error(e.getMessage());
			throw e;
		}
	}

	public FileWriterWrapper getUpdater() throws ResourceAccessException, IOException {
		DiskFileAccess diskFileAccess = new DiskFileAccess(filePath, DiskFileDefinition.ACCESS_TYPE.UPDATE);
		try {
			diskFileAccess.before();
			FileWriterWrapper fileWriterWrapper = new FileWriterWrapper(this, true);
			diskFileAccess.after();
			return fileWriterWrapper;
		} catch (IOException e) {
			diskFileAccess.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * Package-private, so only the wrapper classes here reach the File they open.
	 */
	File getValidatedFile() {
		return file;
	}
}

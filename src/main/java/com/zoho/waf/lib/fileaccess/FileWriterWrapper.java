/*
 * FileWriter built only inside this package; append chooses between extending and replacing
 * FileAccessWrapper's File.
 */
package com.zoho.waf.lib.fileaccess;

import java.io.FileWriter;
import java.io.IOException;

public class FileWriterWrapper extends FileWriter {

	FileWriterWrapper(FileAccessWrapper fileAccessWrapper, boolean append) throws IOException {
		super(fileAccessWrapper.getValidatedFile(), append);
	}
}

/*
 * Streams multipart upload items from an HttpRequestDefinition with Commons FileUpload's item
 * iterator. parse must run first to create the iterator; hasNext and next then walk it, and next
 * wraps each item as WAFFileItemFormData. FileUpload and IO errors at every step become a
 * ParseException with FILE_PARSING_FAILED.
 */
package com.zoho.waf.core.parser.file;

import com.zoho.waf.core.parser.IterativeParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class RequestFileUploadParser implements IterativeParser {

    private InputStream inputStream;
    private HttpRequestDefinition request;
    private File uploadDirectory;
    private FileItemIterator iter;

    public RequestFileUploadParser(File uploadDirectory, HttpRequestDefinition request) throws IOException {
        this.uploadDirectory = uploadDirectory;
        this.request = request;
        this.inputStream = request.getInputStream();
    }

    @Override
    public Object parse() throws ParseException {
        DiskFileItemFactory factory = new DiskFileItemFactory(0, uploadDirectory);
        ServletFileUpload upload = new ServletFileUpload(factory);
        // A negative size max leaves the whole request unlimited in FileUpload. Only each single
        // file is capped, at 1024 * 1024 * 1024 = 1073741824 bytes.
        upload.setSizeMax(Integer.MIN_VALUE);
        upload.setFileSizeMax(1024 * 1024 * 1024);
        try {
            iter = upload.getItemIterator(new WAFRequestContext(request));
        } catch (FileUploadException | IOException e) {
            throw new ParseException(ParseErrorCode.FILE_PARSING_FAILED, e);
        }
        return this;
    }

    @Override
    public boolean hasNext() throws ParseException {
        try {
            // Before parse, iter is null and this throws NullPointerException.
            return iter.hasNext();
        } catch (FileUploadException | IOException e) {
            throw new ParseException(ParseErrorCode.FILE_PARSING_FAILED, e);
        }
    }

    @Override
    public WAFFileItemFormData next() throws ParseException {
        try {
            // In the streaming API an item's stream can be read only until the iterator advances,
            // so consume it before calling hasNext or next again.
            return new WAFFileItemFormData(iter.next());
        } catch (FileUploadException | IOException e) {
            throw new ParseException(ParseErrorCode.FILE_PARSING_FAILED, e);
        }
    }
}

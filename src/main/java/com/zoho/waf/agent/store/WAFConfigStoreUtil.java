/*
 * Static helpers that load configuration from local files or classpath resources as XML or JSON
 * and wrap it in DataFormat or DataFormatIterator, plus helpers that write data back to local
 * files. All file readers go through getDataAsStringFromFile, which returns null for an absent
 * file, so callers get null, not an exception, when nothing is cached yet. Read and parse failures
 * are logged and rethrown as GeneralException with the IOEXCEPTION code. Writes go through
 * storeToLocal(String, File), which writes a sibling ".tmp" file and only then moves it over the
 * target, so the target is replaced only after the full content is on disk.
 */
package com.zoho.waf.agent.store;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.util.FileUtil;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.waf.util.format.JSONDataFormatIterator;
import com.zoho.waf.util.format.XMLDataFormat;
import com.zoho.waf.util.format.XMLDataFormatIterator;
import com.zoho.waf.util.json.JSONFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class WAFConfigStoreUtil {
	private static final Logger LOGGER = Logger.getLogger(WAFConfigStoreUtil.class.getName());
	
	/**
	 * Returns null when the file is absent; otherwise parses the whole content as XML and wraps
	 * the document's root element.
	 */
	static DataFormat getDataFromXMLFile(File localFile) throws GeneralException {
		String localData = getDataAsStringFromFile(localFile);
		if(localData == null) {
			return null;
		}
		
		try {
			Document document = XMLUtil.parse(localData);
			return new XMLDataFormat(document.getDocumentElement());
		} catch(SAXException | IOException ext) {
			LOGGER.log(Level.SEVERE, "Parsing xml document from the file {0} fails with exception : {1}", new Object[] {localFile.getName(), ext.getMessage()});
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, ext);
		}
	}
	
	/**
	 * The name is resolved by Class.getResourceAsStream, so it is relative to this class's package
	 * unless it starts with "/". A missing resource yields null rather than an exception.
	 */
	private static Element getXMLDocumentElementFromResource(String fileResourceName) throws GeneralException {
		InputStream fileStream = WAFConfigStoreUtil.class.getResourceAsStream(fileResourceName);					
		if(fileStream != null) {
			try {
				Document document = XMLUtil.parse(fileStream);
				return document.getDocumentElement();
			} catch(SAXException | IOException ext) {
				LOGGER.log(Level.SEVERE, "Parsing xml document from the resource name {0} fails with exception : {1}", new Object[] {fileResourceName, ext.getMessage()});
				throw new GeneralException(GeneralErrorCode.IOEXCEPTION, ext);
			}
		}
		return null;
	}
	
	static DataFormat getDataFromResource(String fileResourceName) throws GeneralException {
		Element element = getXMLDocumentElementFromResource(fileResourceName);
		if(element != null) {
			return new XMLDataFormat(element);
		}
		return null;
	}
	
	/**
	 * Iterates the elements XMLUtil.getChildElements returns for the root, not the root itself;
	 * null when the resource is missing.
	 */
	static DataFormatIterator getDataIteratorFromResource(String fileResourceName) throws GeneralException {
		Element element = getXMLDocumentElementFromResource(fileResourceName);
		if(element != null) {
			Collection<Element> elements = XMLUtil.getChildElements(element);
			return new XMLDataFormatIterator(elements.iterator());
		}
		return null;
	}
	
	/**
	 * The key selects which children of the parsed root are returned; null only when the file does
	 * not exist.
	 */
	static Collection<DataFormat> getDataAsCollectionFromXMLFile(File localFile, String key) throws GeneralException {
		DataFormat localData = getDataFromXMLFile(localFile);
		if(localData != null) {
			return localData.getAllChildAsFormat(key);
		}
		return null;
	}
	
	static DataFormatIterator getDataAsIteratorFromXMLFile(File localFile, String key) throws GeneralException {
		DataFormat localData = getDataFromXMLFile(localFile);
		if(localData != null) {
			return localData.getAllChildFormatIterator(key);
		}
		return null;
	}

	/**
	 * FileUtil.readFile is given a limit of 104,857,600 bytes (100 * 1024 * 1024), and new
	 * String(byte[]) decodes with the platform default charset. An IllegalStateException from the
	 * read is wrapped the same way as an IOException.
	 */
	static String getDataAsStringFromFile(File localFile) throws GeneralException {
		if(localFile.exists()) {
			//Reads at most 100 MB
			try {
				return new String(FileUtil.readFile(localFile, 100 * 1024 * 1024));
			} catch ( IOException | IllegalStateException ext ) { //NO I18N
				LOGGER.log(Level.SEVERE, "Exception while reading local file: {0}. Exception: {1}", new Object[] {localFile, ext.getMessage()});
				throw new GeneralException(GeneralErrorCode.IOEXCEPTION, ext);
			}
		}
		return null;
	}
	
	private static String getDataAsStringFromResource(String fileResourceName) {
		InputStream fileStream = WAFConfigStoreUtil.class.getResourceAsStream(fileResourceName);					
		if(fileStream != null) {
			return StreamUtil.convertInputStreamAsStringWithTrim(fileStream);
		}
		return null;
	}
	
	/**
	 * Expects a JSON object at the top level. An empty or array document fails in desJSONObject
	 * and surfaces as GeneralException.
	 */
	static DataFormat getDataFromJSONFile(File localFile) throws GeneralException {
		String localData = getDataAsStringFromFile(localFile);
		if(localData == null) {
			return null;
		}
		
		try {			
			JSONObject jsonObject = JSONFactory.library().desJSONObject(localData);
			return new JSONDataFormat(jsonObject);
		} catch ( IOException ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Exception : {0} while reading local file: {1}", new Object[] {ext.getMessage(), localFile});
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, ext);
		}
	}
	
	/**
	 * Expects a JSON array at the top level and iterates its elements lazily; contrast with
	 * getDataAsCollectionFromJSONFile, which converts all elements up front.
	 */
	static DataFormatIterator getDataAsIteratorFromJSONFile(File localFile) throws GeneralException {
		String localData = getDataAsStringFromFile(localFile);
		if(localData == null) {
			return null;
		}
		
		try {
			return new JSONDataFormatIterator(JSONFactory.library().desJSONArray(localData).iterator());
		} catch ( IOException ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Exception : {0} while reading local file: {1}", new Object[] {ext.getMessage(), localFile});
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, ext);
		}
	}
	
	static Collection<DataFormat> getDataAsCollectionFromJSONFile(File localFile) throws GeneralException {
		String localData = getDataAsStringFromFile(localFile);
		if(localData == null) {
			return null;
		}
		
		try {
			return JSONUtil.toDataFormat(JSONFactory.library().desJSONArray(localData));
		} catch ( IOException ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Exception : {0} while reading local file: {1}", new Object[] {ext.getMessage(), localFile});
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, ext);
		}
	}
	
	/**
	 * Files.createDirectories also creates missing parents and succeeds if the directory already
	 * exists. Failure maps to AGENT_INITIALISATION_FAILED even when reached from a store call.
	 */
	static void createDirectories(File directory) throws WAFAgentException {
		try {
			Files.createDirectories(directory.toPath());
		} catch ( IOException ext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Local store directory {0} creation failed. Exception {1}", 
				new Object[] {directory, ext.getMessage()});
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, ext);
		}
	}
	
	/**
	 * Drains the iterator, so it is consumed and cannot be reused by the caller. Each element's
	 * original object is appended, giving one JSON array string for the file.
	 */
	static void storeJSONToLocal(DataFormatIterator dataFormatIterator, File localCacheFile) throws GeneralException {
		JSONArray jsonArray = new JSONArray();
		while(dataFormatIterator.hasNext()) {
			DataFormat dataFormat = (DataFormat) dataFormatIterator.next();
			jsonArray.put(dataFormat.getOriginal());
		}
		
		storeToLocal(jsonArray.toString(), localCacheFile);
	}
	
	/**
	 * Serialises the wrapped original object with toString, which for a JSON object is its JSON
	 * text.
	 */
	static void storeToLocal(DataFormat data, File localCacheFile) throws GeneralException {
		storeToLocal(data.getOriginal().toString(), localCacheFile);
	}
	
	static void storeToLocal(String data, File localCacheFile) throws GeneralException {
		// Parent directories are created on first store, so a fresh cache tree needs no setup
		// beyond the root.
		if (! localCacheFile.getParentFile().exists()) {
			LOGGER.log(Level.INFO, "Local cache directory created successfully. File: {0}", localCacheFile);
			createDirectories(localCacheFile.getParentFile());
		}
		// Writing to the temp file first means a failure in writeFile leaves any previous cached
		// copy intact.
		File tmpLocalCacheFile = getTempFile(localCacheFile);
		try {
			FileUtil.writeFile(tmpLocalCacheFile, data);
			saveTmpToPersistantFile(tmpLocalCacheFile, localCacheFile);

			LOGGER.log(Level.INFO, "File has been cached locally successfully. File: {0}", localCacheFile);
		} catch ( IOException  ioext ) {  //No I18N
			LOGGER.log(Level.SEVERE, "Failed to store into the local file  {0}", localCacheFile);
			throw new GeneralException(GeneralErrorCode.IOEXCEPTION, ioext);
		}
	}
	
	/**
	 * Appends ".tmp" to the full path, e.g. ".../portal.json" becomes ".../portal.json.tmp",
	 * keeping the temp file in the same directory as the target.
	 */
	static File getTempFile(File file) {
		return new File(file + ".tmp");	//NO I18N
	}
	
	static void saveTmpToPersistantFile(File tmpLocalCacheFile, File localCacheFile) throws IOException {
		Path msource = tmpLocalCacheFile.toPath();
		Path mtarget = localCacheFile.toPath();
		// REPLACE_EXISTING lets a second store overwrite the earlier cache file; without it the
		// move throws FileAlreadyExistsException.
		Files.move(msource, mtarget,StandardCopyOption.REPLACE_EXISTING);
	}

	
}

/*
 * Parses and validates the body of one HTTP API request against the rules configured for that API.
 * parse() runs at most once. For multipart requests it builds per-field lists of uploaded files,
 * either from files the request definition already parsed or by streaming each part to a temp
 * directory. For other requests it reads the whole body. validate() parses if needed, checks body
 * params, then checks either the file fields (counts, file rule, optional malware scan) or the
 * whole body, and finally checks for mandatory files. With API discovery enabled, unknown file
 * fields and a missing body rule are learned into the API instead of rejected.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.http.HttpAPIAccessTracker;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.ma.FileScanResult;
import com.zoho.waf.api.ma.client.AntiMalwareClient;
import com.zoho.waf.api.ma.zohomalware.ZohoMalwareScannerClient;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.parser.file.RequestFileUploadParser;
import com.zoho.waf.core.parser.file.WAFFileItemFormData;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.UploadFileRule;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.FileDefinition.FILE_COMPONENT;
import com.zoho.waf.core.type.def.FileDefinition.FILE_PROPERTY;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition.HTTP_REQUEST_COMPONENT;
import com.zoho.waf.core.util.CoreFileUtil;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.stream.LimitInputStreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class RequestBodyValidation {
	private static final Logger LOGGER = Logger.getLogger(RequestBodyValidation.class.getName());
	private WAFAppHttpAPI httpAPI;

	/**
	 * Cached answer of validateBodyLast(); null until its first call.
	 */
	private Boolean validateBodyLast = null;

	/**
	 * Read once from the agent proxy and never changed; it picks which multipart branch parse()
	 * takes.
	 */
	private boolean wafFileUploadParser = false;
	/**
	 * Set before any parsing work, so a repeated parse() returns at once even if the first attempt
	 * threw.
	 */
	private boolean isInitialised = false;
	private WAFAgentProxy agentProxy;
	private HttpAPIDefinition inputAPIDefinition;
	private HttpAPICustomProtectionValidator customProtectionValidator;
	/**
	 * Field name to uploads for that field; stays null for non-multipart requests, and validate()
	 * uses that null to choose the body branch over the file branch.
	 */
	private Map<String, List<HttpAPIFileUpload>> uploadedFiles;
	/**
	 * Only assigned for non-multipart requests; null also when the definition returns no body.
	 */
	private Object body;
	private HttpAPIAccessTracker httpAPIAccessTracker;

	RequestBodyValidation(WAFAgentProxy agentProxy, WAFAppHttpAPI httpAPI,
			HttpAPICustomProtectionValidator customProtectionValidator, HttpAPIDefinition inputAPIDefinition,
						  HttpAPIAccessTracker httpAPIAccessTracker) {
		this.agentProxy = agentProxy;
		this.httpAPI = httpAPI;
		this.inputAPIDefinition = inputAPIDefinition;
		this.customProtectionValidator = customProtectionValidator;
		this.wafFileUploadParser = this.agentProxy.isApiHttpUploadFileWAFParserEnabled();
		this.httpAPIAccessTracker = httpAPIAccessTracker;
	}
	
	void parse() throws APIValidationException, APIParseException {
		if (isInitialised) {
			return;
		}
		this.isInitialised = true;
		if (inputAPIDefinition.isMultiPartRequest()) {
			try {
				if (!wafFileUploadParser) {
					
					// Reuses files the request definition already parsed; each is wrapped and
					// tracked, with no size limit applied here.
					Map<String,List<UploadedFileItem>> parsedUploadedFiles = inputAPIDefinition.getUploadedFiles();
					if(parsedUploadedFiles != null) {
						uploadedFiles = parsedUploadedFiles.entrySet().stream().collect(Collectors.toMap(Entry::getKey, (entry) -> {
							return entry.getValue().stream().map(uploadedFileItem -> {
								HttpAPIFileUpload httpAPIFileUpload = new HttpAPIFileUpload(entry.getKey(), uploadedFileItem);
								httpAPIAccessTracker.trackFileUpload(httpAPIFileUpload);
								return httpAPIFileUpload;
							}).collect(Collectors.toList());
						}));
					}else {
						// Empty rather than null, so validate() still takes the file branch and
						// the mandatory-file check can report missing files.
						uploadedFiles = Collections.emptyMap();
					}
					
					
				} else {
					// Mutable map, because addHttpAPIFileUpload appends to it field by field.
					uploadedFiles = new HashMap<String, List<HttpAPIFileUpload>>();
					File location = CoreFileUtil.getWAFFileUploadTempDirectory();
					RequestFileUploadParser uploadParser = new RequestFileUploadParser(location, inputAPIDefinition);
					uploadParser.parse();
					while (uploadParser.hasNext()) {
						WAFFileItemFormData item = uploadParser.next();
						String fieldName = item.getFieldName();
						if (item.getFileName() != null) {
							WAFAppHttpAPIFile fileConfig = httpAPI.getFile(fieldName);
							if (fileConfig != null) {
								UploadFileRule uploadFileRule = (UploadFileRule) fileConfig.getValueRule();
								// The field's upload rule max length bounds how many bytes are
								// copied to disk for this part.
								int size = uploadFileRule.getMaxLength();
								addAndGetUploadedFileItem(fieldName, item, location, size);
							} else {
								LOGGER.log(Level.SEVERE,
										"Http API File protection is not found for the field name : {0}", fieldName);
								if (agentProxy.isApiDiscoveryEnabled()) {
									// No rule exists for this field, so the file is stored with -1
									// as the limit and a file rule is learned from it.
									UploadedFileItem uploadedFileItem = addAndGetUploadedFileItem(fieldName, item, location, -1);
									WAFAppHttpAPIFile learnedFile = new WAFAppHttpAPIFile(fieldName, uploadedFileItem);
									httpAPI.addFile(learnedFile);
								} else {
									// Without discovery, an unknown file field fails the whole
									// request while parsing.
									throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_FILE);
								}
							}
						} else {
							// Non-file parts become trimmed body params, so the body-param
							// validation in validate() sees them.
							inputAPIDefinition.addBodyParam(fieldName,
									StreamUtil.convertInputStreamAsStringWithTrim(item.getInputStream()));
						}
					}
				}
			}catch(APIValidationException e) {
				// Rethrown as it is, ahead of the broader catch below.
				throw e;
			} catch (IOException | GeneralException e) {
				LOGGER.log(Level.SEVERE, "Multipart parsing error", e);
				throw new APIParseException(ParseErrorCode.FILE_PARSING_FAILED, e);
			}
		} else {
			try {
				// A read failure here is reported as a body parse error, not a validation error.
				this.body = inputAPIDefinition.getRequestBody();
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Body parsing error", e);
				throw new APIParseException(ParseErrorCode.REQUEST_BODY_PARSING_FAILED, e);
			}
		}
	}
	
	/**
	 * Appends to the field's list, creating the list for the first file of that field, and reports
	 * the upload to the access tracker.
	 */
	private void addHttpAPIFileUpload(HttpAPIFileUpload httpAPIFileUpload) {
		String fieldName = httpAPIFileUpload.getFieldName();
		List<HttpAPIFileUpload> list = this.uploadedFiles.get(fieldName);
		if(list == null) {
			list = new ArrayList<HttpAPIFileUpload>();
			this.uploadedFiles.put(fieldName, list);
		}
		list.add(httpAPIFileUpload);
		httpAPIAccessTracker.trackFileUpload(httpAPIFileUpload);
	}
	
	/**
	 * Copies the part's stream into a new temp file under location, bounded by maxFileSize. It
	 * then records the stored file both on the request definition and in uploadedFiles.
	 */
	private UploadedFileItem addAndGetUploadedFileItem(String fieldName, WAFFileItemFormData item, File location, long maxFileSize) throws IOException, GeneralException {
		File file = File.createTempFile("WAF_", ".tmp", location);

		LimitInputStreamReader limitInputStreamReader = new LimitInputStreamReader(item.getInputStream(),
				new FileOutputStream(file), maxFileSize);
		limitInputStreamReader.read();
		// The original part stream is used up by the copy, so the item is pointed at the stored
		// file for later readers.
		item.setInputStream(new FileInputStream(file));
		UploadedFileItem fileItem = new UploadedFileItem(item, file);
		inputAPIDefinition.addUploadedFile(fieldName, fileItem);
		addHttpAPIFileUpload(new HttpAPIFileUpload(fieldName,fileItem));
		return fileItem;
	}

	
	/**
	 * Checks run in a fixed order: custom body-param protection, body params, then files or body,
	 * then mandatory files. The first failure throws and stops the rest.
	 */
	void validate() throws APIValidationException, ParseException, RuleException {
		if (!isInitialised) {
			parse();
		}
		validateCustomProtection(HTTP_REQUEST_COMPONENT.BODY_PARAM, inputAPIDefinition);
		HttpRequestBodyParamValidator requestParamValidator = new HttpRequestBodyParamValidator(agentProxy, inputAPIDefinition, httpAPI,
				inputAPIDefinition.getBodyParameterMap());
		requestParamValidator.validate();
		// Non-null only for multipart requests, so this chooses between per-file checks and
		// whole-body checks.
		if (uploadedFiles != null) {
			validateCustomProtection(HTTP_REQUEST_COMPONENT.FILE, inputAPIDefinition);
			for (Entry<String, List<HttpAPIFileUpload>> fileItemSet : uploadedFiles.entrySet()) {
				String fieldName = fileItemSet.getKey();
				WAFAppHttpAPIFile fileConfig = httpAPI.getFile(fieldName);
				if (fileConfig != null) {
					// A bound of -1 means unlimited; with a max of 2 and three files uploaded
					// under the field, the max-occurrence error is thrown.
					if ((fileConfig.getMaxOccurrence() != -1
							&& fileItemSet.getValue().size() > fileConfig.getMaxOccurrence())) {
						LOGGER.log(Level.SEVERE, "Field {0} has count more than maximum requirement", fieldName);
						throw new APIValidationException(APIValidationErrorCode.HTTP_API_FILE_MAX_OCCURRENCE_FAILED);
					}
					if ((fileConfig.getMinOccurrence() != -1
							&& fileItemSet.getValue().size() < fileConfig.getMinOccurrence())) {
						LOGGER.log(Level.SEVERE, "Field {0} has count less than minimum requirement", fieldName);
						throw new APIValidationException(APIValidationErrorCode.HTTP_API_FILE_MIN_OCCURRENCE_FAILED);
					}
					
					for(HttpAPIFileUpload httpAPIFileUpload : fileItemSet.getValue()) {
						// The rule is attached before checking, so the upload record carries the
						// rule it was validated against.
						httpAPIFileUpload.setHttpAPIFileRule(fileConfig);
						validateHttpAPIFile(fileConfig, fieldName, httpAPIFileUpload);
					}
					
					
				} else {
					LOGGER.log(Level.SEVERE, "Http API File protection is not found. Http API : {0}, Method : {1}, Remote IP : {2}, File Field Name: {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), fieldName });
					if (agentProxy.isApiDiscoveryEnabled()) {
						List<HttpAPIFileUpload> fileItems = fileItemSet.getValue();
						WAFAppHttpAPIFile learnedFile;
						try {
							// The rule is learned from the first file only; later files of the
							// same field widen it through update() below.
							learnedFile = new WAFAppHttpAPIFile(fieldName, fileItems.get(0).getValidatedUploadedFile());
							httpAPI.addFile(learnedFile);
						} catch (RuleException e) {
							LOGGER.log(Level.SEVERE,
									"App Http API File discovery failed. Http API : {0}, Method : {1}, Remote IP : {2}, Filed Field Name : {3}", 
									new Object[] {inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), fieldName });
							throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
						}
						if (fileItems.size() > 1) {
							for (int i = 1; i < fileItems.size(); i++) {
								UploadFileRule uploadFileRule = (UploadFileRule) learnedFile.getValueRule();
								uploadFileRule.update(fileItems.get(i));
							}
						}
					} else {
						throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_FILE);
					}
				}
			}
		} else {
			// A request with no body skips body checks entirely.
			if (body != null) {
				validateCustomProtection(HTTP_REQUEST_COMPONENT.BODY, inputAPIDefinition);
				ValueRule bodyRule = this.httpAPI.getBodyRule();
				if (bodyRule != null) {
					ValidationResult result;
					try {
						result = Validator.validate(bodyRule, body);
					} catch (ParseException e) {
						LOGGER.log(Level.SEVERE, "Body Parsing Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr() });
						throw new APIParseException(ParseErrorCode.REQUEST_BODY_PARSING_FAILED, e);
					} catch (ValidationException e) {
						LOGGER.log(Level.SEVERE, "Body Validation Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr() });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_BODY, e);
					}
					if (!result.isMatched()) {
						LOGGER.log(Level.SEVERE, "Invalid Body. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr() });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_BODY);
					}
				} else {
					LOGGER.log(Level.SEVERE, "Http API Body protection is not found");
					if (!agentProxy.isApiDiscoveryEnabled()) {
						throw new APIValidationException(APIValidationErrorCode.HTTP_API_BODY_NOT_FOUND);
					} else {
						try {
							RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
							// The learned rule is stored on the API, so later requests are
							// validated against it instead of learning again.
							ValueRule learnedBodyRule = (ValueRule) ruleEngineManager.getRuleWithLearning(null,
									httpAPI.getName(), body);
							httpAPI.setBodyRule(learnedBodyRule);
						} catch (RuleException e) {
							LOGGER.log(Level.SEVERE, "RuleEngine Manager cannot be initialized", e);
							throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
						}
					}
				}
			}
		}
		// Runs for both request kinds; for a non-multipart request uploadedFiles is null, so any
		// mandatory file rule fails it.
		if(httpAPI.getFileMapRule() != null) {
			for(Entry<String, WAFAppHttpAPIFile> fileRule : this.httpAPI.getFileMapRule().entrySet()) {
				if(fileRule.getValue().isMandatory() && (this.uploadedFiles == null || !this.uploadedFiles.containsKey(fileRule.getKey()))) {
					LOGGER.log(Level.SEVERE, "Mandatory File : {0} is missing in the request", fileRule.getKey());
					throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_HTTP_API_FILE);
				}
			}
		}
	}

	/**
	 * Validates one upload against its field's rule. On a mismatch it throws a file-name error
	 * when the FILE_NAME component failed, else a generic invalid-file error. A passing file is
	 * sent for a malware scan only when the rule's MALICIOUS property references false and a
	 * malware config exists.
	 */
	private void validateHttpAPIFile(WAFAppHttpAPIFile fileConfig, String fieldName, 
			HttpAPIFileUpload httpAPIFileUpload) throws RuleException, APIValidationException, APIParseException {
		UploadFileRule uploadFileRule = (UploadFileRule) fileConfig.getValueRule();
		ValidationResult result;
		try {
			result = Validator.validate(uploadFileRule, httpAPIFileUpload.getValidatedUploadedFile());
		} catch (ParseException e) {
			LOGGER.log(Level.SEVERE, "Upload File Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, File Field Name: {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), fieldName });
			throw new APIParseException(ParseErrorCode.FILE_PARSING_FAILED, e);
		} catch (ValidationException e) {
			LOGGER.log(Level.SEVERE, "Upload File validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, File Field Name: {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), fieldName });
			throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_FILE);
		}
		if (!result.isMatched()) {
			LOGGER.log(Level.SEVERE, "Invalid Upload File. Http API : {0}, Method : {1}, Remote IP : {2}, File Field Name: {3}", new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), fieldName });
			
			if(result.getComponentResults() != null) {
				for(Entry<Component, ValidationResult> componentResult : result.getComponentResults().entrySet()) {
					Component fileComponent = componentResult.getKey();
					boolean componentMatched = componentResult.getValue().isMatched();
					if(!componentMatched && fileComponent.equals(FILE_COMPONENT.FILE_NAME)) {
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_FILENAME);
					}
				}
			}
			throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_FILE);
		}
		// The scan only happens after the rule check passes; its result is stored on the upload
		// whether or not malware is found.
		if (uploadFileRule.getPropertyRule(FILE_PROPERTY.MALICIOUS) != null
				&& uploadFileRule.getPropertyRule(FILE_PROPERTY.MALICIOUS).getReference().equals(false)
				&& agentProxy.getZohoMalwareConfig() != null) {
			AntiMalwareClient malwareClient = ZohoMalwareScannerClient
					.getInstance(agentProxy.getZohoMalwareConfig());
			UploadedFileItem uploadedFileItem = (UploadedFileItem) httpAPIFileUpload.getValidatedUploadedFile();
			FileScanResult scanResult = malwareClient.scan(uploadedFileItem.getTmpFile());
			httpAPIFileUpload.setFileScanResult(scanResult);
			if (scanResult.status() == FileScanResult.Status.MALWARE_DETECTED) {
				throw new APIValidationException(APIValidationErrorCode.HTTP_API_MALICIOUS_FILE);
			}
		}
	}

	/**
	 * Runs the custom protection for one request component when a custom validator is set;
	 * otherwise it does nothing.
	 */
	private void validateCustomProtection(HTTP_REQUEST_COMPONENT httpRequestComponent,
			HttpRequestDefinition requestDefinition)
			throws ParseException, APIValidationException, RuleException {
		if (this.customProtectionValidator != null) {
			this.customProtectionValidator.validateComponent(httpRequestComponent);
		}
	}
	
	/**
	 * True when the Content-Length header is at least 1,048,576 bytes (1 MiB): 500000 gives false
	 * and 2000000 gives true. The header is read once and the answer cached.
	 */
	boolean validateBodyLast() {
		if(validateBodyLast == null) {
			long contentLength = this.inputAPIDefinition.getContentLengthFromHeader();
			if(contentLength < ( 1024 *1024) ) {
				validateBodyLast = false;
			}else {
				validateBodyLast = true;
			}
		}
		return validateBodyLast;
	}
	

}

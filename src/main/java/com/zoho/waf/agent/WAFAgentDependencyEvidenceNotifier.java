/*
 * Runs OWASP Dependency-Check analyzers over the application's dependency files and posts the
 * gathered evidence as JSON to the WAF server. The engine and analyzers are built once in the
 * static initializer and shared by every instance, together with the dependency map from
 * WAFAgentDependencyCollector and the name-to-SHA-1 map of packages already reported. sendEvidence
 * calls collectEvidence, which uses constructJSONObjectFromEvidence for each file, then posts the
 * result, marks the sent files as processed and persists the map.
 * getPackageListfromLocalCacheStore must run before a successful send, because it sets the store
 * that storeProcessedPackagesToLocal writes to.
 */
package com.zoho.waf.agent;

import com.google.common.collect.ImmutableList;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.dependencycheck.WAFAgentDependencyCollector;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.owasp.dependencycheck.Engine;
import org.owasp.dependencycheck.analyzer.FileNameAnalyzer;
import org.owasp.dependencycheck.analyzer.HintAnalyzer;
import org.owasp.dependencycheck.analyzer.JarAnalyzer;
import org.owasp.dependencycheck.analyzer.VersionFilterAnalyzer;
import org.owasp.dependencycheck.dependency.Dependency;
import org.owasp.dependencycheck.dependency.Evidence;
import org.owasp.dependencycheck.dependency.EvidenceType;
import org.owasp.dependencycheck.utils.Settings;

public class WAFAgentDependencyEvidenceNotifier extends WAFAgentServerPostCall {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentDependencyEvidenceNotifier.class.getName());
	
	/**
	 * Scratch directory under the JVM's temp directory, passed to Dependency-Check as its
	 * temp.directory setting.
	 */
	private static final String TEMP_DIR_PATH = System.getProperty("java.io.tmpdir")	+ "/dependency_check_temp_dir";
	/**
	 * These stay null if the static initializer throws part way; collectEvidence checks only
	 * ENGINE before using all of them.
	 */
	private static final Engine ENGINE;
	private static final FileNameAnalyzer FILE_NAME_ANALYZER;
	private static final JarAnalyzer JAR_ANALYZER;
	private static final HintAnalyzer HINT_ANALYZER;
	private static final VersionFilterAnalyzer VERSION_FILTER_ANALYZER;
	// Evidence elements
	private static final String NAME = "Name";
	private static final String SOURCE = "Source";
	private static final String VALUE = "Value";
	private static final String CONFIDENCE = "Confidence";
	// Dependency elements
	private static final String FILE_TYPE = "Type";
	private static final String SOFTWARE_IDENTIFIERS = "SoftwareIdentifiers";
	private static final String VENDOR_WEIGHTINGS = "VendorWeightings";
	private static final String PRODUCT_WEIGHTINGS = "ProductWeightings";
	private static final String VERSION = "Version";
	private static final String SHA_1 = "SHA1";
	private static final String FILE = "File";
	/**
	 * Evidence with exactly one of these names (case-sensitive) is left out of the JSON.
	 */
	private static final List<String> EXCLUDE_EVIDENCE = ImmutableList.of("developer id", "developer email",
			"developer name");
	private static final String SERVICE = "service";
	private static final String IP = "ip";
	private static final String EVIDENCE = "evidence";
	private static final String SHADED = "shaded";
	private static final String POM = "pom.xml";
	private static WAFLocalCacheStore localCacheStore;
	/**
	 * Maps a dependency path to the SHA-1 last reported for it; it is static, so it is shared by
	 * every instance, and it is filled from the local cache and after each successful send.
	 */
	private static Map<String, String> storedPackagesList = new ConcurrentHashMap<>();

	private enum DEPENDENCY_TYPE {
		JAR, SHADED_JAR, FILE;
	}

	/**
	 * Dependency path to processed flag; only entries whose flag is false are analyzed.
	 */
	private static Map<String, Boolean> dependencyList;
	static{
		Settings settings = null;
		Engine engine = null;
		FileNameAnalyzer fileNameAnalyzer = null;
		JarAnalyzer jarAnalyzer = null;
		HintAnalyzer hintAnalyzer = null;
		VersionFilterAnalyzer versionFilterAnalyzer = null;
		// The engine runs in EVIDENCE_COLLECTION mode; the jar and hint analyzers are initialized
		// with the settings and prepared against the engine before use, while the file-name and
		// version-filter analyzers are used as constructed.
		try{
			settings = new Settings();
			settings.setString("temp.directory", TEMP_DIR_PATH);
			settings.setString("hints.file", "dependencycheck-base-hint.xml");
			engine = new Engine(Engine.Mode.EVIDENCE_COLLECTION, settings);
			fileNameAnalyzer = new FileNameAnalyzer();
			jarAnalyzer = new JarAnalyzer();
			jarAnalyzer.initialize(settings);
			jarAnalyzer.prepareFileTypeAnalyzer(engine);
			hintAnalyzer = new HintAnalyzer();
			hintAnalyzer.initialize(settings);
			hintAnalyzer.prepare(engine);
			versionFilterAnalyzer = new VersionFilterAnalyzer();
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE, "Exception while loading Properties for OWASP Dependency-check" , e);
		}
		ENGINE = engine;
		FILE_NAME_ANALYZER = fileNameAnalyzer;
		JAR_ANALYZER = jarAnalyzer;
		HINT_ANALYZER = hintAnalyzer;
		VERSION_FILTER_ANALYZER = versionFilterAnalyzer;
		// The dependency map is fetched once, at class load.
		dependencyList = WAFAgentDependencyCollector.getDependencyList();
	}

	public WAFAgentDependencyEvidenceNotifier(WAFAgentProxy agent) {
		super(agent, "/waf/agent/appPackageIdentifierServlet");
	}

	/**
	 * Keeps the store for later writes and preloads its stored Name/SHA1 pairs; a null collection
	 * leaves the map unchanged, and a repeated name keeps its last SHA-1.
	 */
	public static void getPackageListfromLocalCacheStore(WAFLocalCacheStore wafLocalCacheStore){
		localCacheStore = wafLocalCacheStore;
		final Collection<DataFormat> storedPackages;
		try{
			storedPackages = localCacheStore.getEvidenceProcessedAppPackages();
			if (storedPackages != null) {
				for (final DataFormat storedPackage : storedPackages) {
					storedPackagesList.put(storedPackage.getString(NAME), storedPackage.getString(SHA_1));
				}
			}
		}
		catch(GeneralException e){
			LOGGER.log(Level.SEVERE, "Failed to retrieve list of packages whose evidence already processed", e);
		}
		
	}
	@SuppressWarnings("resource")
	private JSONObject collectEvidence() {
		// Group evidence together
		if (ENGINE == null) {
			return null;
		}
		JSONObject result = new JSONObject();
		Iterator<Map.Entry<String, Boolean>> dependencies = dependencyList.entrySet()
				.iterator();
		doneForThreeDependencies:
		while (dependencies.hasNext()) {
			Map.Entry<String, Boolean> entry = dependencies.next();
			String dependencyJar = entry.getKey();
			String fileType = DEPENDENCY_TYPE.JAR.name();
			try {
				if(!entry.getValue()){
					Dependency dependency = new Dependency(new File(dependencyJar));
					
					// A file whose path is cached with the same SHA-1 is only marked processed in
					// the collector and is not analyzed again; a changed SHA-1 causes it to be
					// analyzed and reported again.
					if(storedPackagesList.containsKey(dependencyJar) && (storedPackagesList.get(dependencyJar).equals(dependency.getSha1sum())) ){
						WAFAgentDependencyCollector.updateDependencyList(dependencyJar);
						continue doneForThreeDependencies;
					}
					
					// The analyzers run in this order, each adding evidence to the same
					// Dependency.
					FILE_NAME_ANALYZER.analyze(dependency, ENGINE);
					JAR_ANALYZER.analyzeDependency(dependency, ENGINE);
					HINT_ANALYZER.analyze(dependency, ENGINE);
					VERSION_FILTER_ANALYZER.analyze(dependency, ENGINE);

					String fileName = dependency.getFileName();
					// Every dependency held by the engine is inspected, and those whose name and
					// path both contain pom.xml are matched to the current file.
					for (Dependency pomDependency : ENGINE.getDependencies()) {
						String pomFileName = pomDependency.getFileName();
						String pomFilePath = pomDependency.getFilePath();
						if (pomFileName.contains(POM)
								&& pomFilePath.contains(POM)) {
							// The part of the pom name before the first '/' must equal the file
							// name, e.g. "a.jar/META-INF/maven/g/a/pom.xml" splits to "a.jar" and
							// matches a dependency named "a.jar".
							if (StringUtil.splitToList('/',pomFileName).get(0).equals(fileName)) {
								// A matching pom with version "shaded" marks the outer jar as
								// SHADED_JAR; any other matching pom is reported on its own as
								// FILE under its path.
								if (SHADED.equals(pomDependency.getVersion())) {
									fileType = DEPENDENCY_TYPE.SHADED_JAR.name();
								}
								else {
									JSONObject evidenceJsonObject = constructJSONObjectFromEvidence(
											pomDependency, DEPENDENCY_TYPE.FILE.name());
									if (!evidenceJsonObject.isEmpty()) {
										result.put(pomFilePath, evidenceJsonObject);
									}
								}
							}
						}
						// Each engine dependency is removed after it is inspected, matched or not,
						// so poms from one file are not matched again for the next.
						ENGINE.removeDependency(pomDependency);
					}
					// Names not ending in .jar become FILE, and a name containing "shaded" then
					// overrides that to SHADED_JAR; e.g. "x-shaded.zip" ends as SHADED_JAR.
					if (!fileName.endsWith(".jar")) {
						fileType = DEPENDENCY_TYPE.FILE.name();
					} 
					if(fileName.contains(SHADED)){
							fileType = DEPENDENCY_TYPE.SHADED_JAR.name();
					}

					JSONObject evidenceJsonObject = constructJSONObjectFromEvidence(
							dependency, fileType);
					if (!evidenceJsonObject.isEmpty()) {
						result.put(dependencyJar, evidenceJsonObject);
					}
				}
			} catch (Exception t) {
				LOGGER.log(
						Level.SEVERE,
						"Failed to collect evidence for " + dependencyJar, t);
			}
		}
		return result;
	}

	/**
	 * Builds one array per EvidenceType, keyed by the enum name, and then adds the file's
	 * metadata; an array is put even when no evidence is left, so the metadata is attached
	 * whenever EvidenceType has constants.
	 */
	private JSONObject constructJSONObjectFromEvidence(Dependency dependency,
			String fileType) {
		JSONObject evidenceJsonObject = new JSONObject();
		for (EvidenceType evidenceType : EvidenceType.values()) {
			JSONArray jsonArray = new JSONArray();
			for (Evidence evidence : dependency.getEvidence(evidenceType)) {
				String evidenceName = evidence.getName();
				if (EXCLUDE_EVIDENCE.contains(evidenceName)) {
					continue;
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(NAME, evidenceName);
				jsonObject.put(SOURCE, evidence.getSource());
				jsonObject.put(VALUE, evidence.getValue());
				jsonObject.put(CONFIDENCE, evidence.getConfidence());
				jsonArray.put(jsonObject);
			}
			evidenceJsonObject.put(evidenceType.name(), jsonArray);
		}
		if (!evidenceJsonObject.isEmpty()) {
			evidenceJsonObject.put(FILE_TYPE, fileType);
			evidenceJsonObject.put(FILE, dependency.getFileName());
			evidenceJsonObject.put(SHA_1, dependency.getSha1sum());
			evidenceJsonObject.put(VENDOR_WEIGHTINGS,
					dependency.getVendorWeightings());
			evidenceJsonObject.put(PRODUCT_WEIGHTINGS,
					dependency.getProductWeightings());
			evidenceJsonObject.put(NAME, dependency.getName());
			evidenceJsonObject.put(VERSION, dependency.getVersion());
			evidenceJsonObject.put(SOFTWARE_IDENTIFIERS,
					dependency.getSoftwareIdentifiers());
		}
		return evidenceJsonObject;
	}

	private void initBodyParams(JSONObject evidence) {
		addPortalIDToBodyParam();
		addBodyParam(SERVICE, getAgentProxy().getWAFApp().getName());
		addBodyParam(IP, getAgentProxy().getWAFAgent().getIp());
		addBodyParam(EVIDENCE, evidence.toString());
	}

	/**
	 * Returns without a call when there is nothing to send. After the call succeeds, every key
	 * except embedded pom paths is marked processed and its SHA-1 is recorded. If the call fails,
	 * nothing is marked, so the same files are collected again next time.
	 */
	public void sendEvidence() {
		JSONObject result = collectEvidence();
		if (result == null || result.isEmpty()) {
			return;
		}
		initBodyParams(result);
		try {
			doCall();
			for(String dependencyJar : result.keySet()){
				// Pom keys are skipped because they are not entries of the dependency map; any
				// path that contains "pom.xml" is skipped the same way.
				if(!dependencyJar.contains(POM)){
					WAFAgentDependencyCollector.updateDependencyList(dependencyJar);
					storedPackagesList.put(dependencyJar,result.getJSONObject(dependencyJar).getString(SHA_1));
				}
			}
			storeProcessedPackagesToLocal();
			LOGGER.log(Level.INFO, "WAF Agent dependency evidence notification completed");
		} catch (WAFAgentServerCallException | WAFAgentException e) {
			LOGGER.log(Level.SEVERE,
					"WAF Agent dependency evidence notification failed", e);
		}
	}

	/**
	 * Writes the whole map, not just the new entries, as an array of {Name, SHA1} objects, the
	 * same shape getPackageListfromLocalCacheStore reads back.
	 */
	private void storeProcessedPackagesToLocal(){
		final Iterator<Map.Entry<String,String>> processedPackages = storedPackagesList.entrySet().iterator();
		JSONArray packagesArray = new JSONArray();
		while((processedPackages.hasNext())){
			Map.Entry<String,String> processedPackage = processedPackages.next();
			JSONObject packageInfoObject = new JSONObject();
			packageInfoObject.put(NAME, processedPackage.getKey());
			packageInfoObject.put(SHA_1, processedPackage.getValue());
			packagesArray.put(packageInfoObject);
		}
		localCacheStore.storeEvidenceProcessedAppPackages(JSONUtil
				.toDataFormat(packagesArray));
	}
}

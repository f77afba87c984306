package com.zoho.waf.api.pathparam;

import com.zoho.waf.api.http.WAFAppHttpAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What learning a request gave: the APIs newly learned, by path, and the paths of earlier learned APIs that they
 * replace.
 */
public class APILearnResult {

	private String learnMethod;
	private Collection<String> wrongPaths;
	private Map<String, WAFAppHttpAPI> learnedAPIs;

	public void setLearnMethod(String learnMethod) {
		this.learnMethod = learnMethod;
	}

	public String getLearnMethod() {
		return learnMethod;
	}

	public void addWrongAPIPaths(String path) {
		if (wrongPaths == null) {
			wrongPaths = new ArrayList<>();
		}
		wrongPaths.add(path);
	}

	public Collection<String> getWrongPath() {
		return wrongPaths;
	}

	public void addLearnedAPIs(WAFAppHttpAPI api) {
		if (learnedAPIs == null) {
			learnedAPIs = new LinkedHashMap<>();
		}
		learnedAPIs.put(api.getPath(), api);
	}

	public Map<String, WAFAppHttpAPI> getLearnedAPIs() {
		return learnedAPIs;
	}
}

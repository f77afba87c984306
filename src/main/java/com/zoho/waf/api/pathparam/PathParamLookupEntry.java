package com.zoho.waf.api.pathparam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node of the path lookup trie: its children by path segment ({@value #PATH_PARAM_KEY} for a path param slot), and
 * at the last segment the path resources that end there.
 */
class PathParamLookupEntry extends ConcurrentHashMap<String, PathParamLookupEntry> {

	private static final long serialVersionUID = 1L;
	static final String PATH_PARAM_KEY = "*Z*Z*";

	private volatile List<PathResource> pathResources = Collections.synchronizedList(new ArrayList<>(1));

	/**
	 * Adds the resource under its segments.
	 * @return true if an equal resource was there already
	 */
	boolean add(PathResource pathResource) {
		List<PathResource> leaf = getLeaf(pathResource, true).pathResources;
		synchronized (leaf) {
			if (leaf.contains(pathResource)) {
				return true;
			}
			leaf.add(pathResource);
			return false;
		}
	}

	void removePathResource(PathResource pathResource) {
		PathParamLookupEntry leaf = getLeaf(pathResource, false);
		if (leaf != null) {
			leaf.pathResources.remove(pathResource);
		}
	}

	List<PathResource> getPathResources() {
		return pathResources;
	}

	void addPathResources(List<PathResource> pathResources) {
		this.pathResources = pathResources;
	}

	@Override
	public void clear() {
		super.clear();
		pathResources = Collections.synchronizedList(new ArrayList<>(1));
	}

	private PathParamLookupEntry getLeaf(PathResource pathResource, boolean create) {
		PathParamLookupEntry entry = this;
		Map<Integer, Object> resourceMap = pathResource.getResourceMap();
		for (int i = 0; i < resourceMap.size() && entry != null; i++) {
			Object resource = resourceMap.get(i);
			String key = resource instanceof String ? (String) resource : PATH_PARAM_KEY;
			entry = create ? entry.computeIfAbsent(key, k -> new PathParamLookupEntry()) : entry.get(key);
		}
		return entry;
	}
}

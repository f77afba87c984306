package com.zoho.waf.api.pathparam;

import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The requests a path resource has learned from: their URIs, and the distinct values seen at each path segment.
 * Once {@value #THRESHOLD} requests are learned, the resource is split into concrete variants instead of widened.
 */
class LearnedRequest implements Cloneable {

	static final int THRESHOLD = 10;

	private List<HttpRequestDefinition> learnedRequests = new ArrayList<>();
	private Map<Integer, List<String>> learnedValues = new TreeMap<>();

	synchronized void learn(HttpRequestDefinition request, Map<Integer, Object> inputResourceMap) {
		DataFormat uriOnly = FormatFactory.JSON.newInstance();
		uriOnly.put(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.URI.getName(), request.getURI());
		try {
			learnedRequests.add(new HttpRequest(uriOnly));
		} catch (IOException e) {
			// a request of a URI alone has no body to read
			throw new UncheckedIOException(e);
		}
		for (Map.Entry<Integer, Object> resource : inputResourceMap.entrySet()) {
			List<String> values = learnedValues.computeIfAbsent(resource.getKey(), k -> new ArrayList<>());
			String value = String.valueOf(resource.getValue());
			if (!values.contains(value)) {
				values.add(value);
			}
		}
	}

	synchronized boolean isThresholdReached() {
		return learnedRequests.size() >= THRESHOLD;
	}

	synchronized List<String> getLearnedValues(int index) {
		return learnedValues.get(index);
	}

	synchronized List<HttpRequestDefinition> getLearnedRequest() {
		return new ArrayList<>(learnedRequests);
	}

	/** The number of segments at which the learned requests differ. */
	synchronized int getParamDiffCount() {
		int count = 0;
		for (List<String> values : learnedValues.values()) {
			if (values.size() > 1) {
				count++;
			}
		}
		return count;
	}

	synchronized void removeLearnedValues() {
		learnedRequests.clear();
		learnedValues.clear();
	}

	@Override
	protected synchronized Object clone() throws CloneNotSupportedException {
		LearnedRequest copy = (LearnedRequest) super.clone();
		copy.learnedRequests = new ArrayList<>(learnedRequests);
		copy.learnedValues = new TreeMap<>();
		for (Map.Entry<Integer, List<String>> values : learnedValues.entrySet()) {
			copy.learnedValues.put(values.getKey(), new ArrayList<>(values.getValue()));
		}
		return copy;
	}
}

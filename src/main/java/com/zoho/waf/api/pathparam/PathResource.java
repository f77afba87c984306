/*
 * Models one API path discovered from traffic as an ordered map from segment position to either a
 * literal segment String or a tuple of an optional prefix symbol and a path parameter, and keeps a
 * rendered path string such as "/users/${pathParam_1}" in step with that map. learn() compares
 * each incoming request's segments with the stored ones, turning differing literals into
 * parameters when the agent's ID or resource regex matches them, and records the request in a
 * LearnedRequest. Once that record reports its threshold, learn() instead returns cloned variants
 * in which parameters are pinned back to learned literal values.
 */
package com.zoho.waf.api.pathparam;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.http.WAFAppAPIPathParam;
import com.zoho.waf.api.pathparam.APIDiscoveryException.APIDiscoveryErrorCode;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.containers.Tuple;
import com.zoho.waf.util.wrapper.TimedPatternMatcherFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PathResource implements Cloneable {

	private static final Logger LOGGER = Logger.getLogger(PathResource.class.getName());

	/**
	 * Prefix joined with the segment position to name generated parameters, so position 3 becomes
	 * "pathParam_3" and is rendered as ${pathParam_3}.
	 */
	static final String DEFAULT_PATHPARAM_NAME = "pathParam_";
	
	private WAFAgentProxy agentProxy = null;
	
	private String path;
	/**
	 * Each value is either a literal segment String or a Tuple whose first element is an optional
	 * prefix symbol such as ":" and whose second is the parameter; every cast in this class relies
	 * on those two shapes.
	 */
	private Map<Integer, Object> resourceMap;
	/**
	 * Positions in resourceMap that hold Tuples; learn() and addResource() must keep this list and
	 * pathParamCount consistent with each other.
	 */
	List<Integer> pathParamIndexes;	
	private int pathParamCount;
	/**
	 * Fixed at construction from the map size and never changed, because positions are only
	 * replaced, never added or removed.
	 */
	private int resourceCount;
	/**
	 * Created lazily by the first learn() call and deep-cloned along with this object.
	 */
	private LearnedRequest learnedRequest;

	public PathResource(Map<Integer, Object> resourceMap, List<Integer> pathParamIndexes, WAFAgentProxy agentProxy) {
		this.resourceMap = resourceMap;
		this.pathParamIndexes = pathParamIndexes;
		// A null index list leaves pathParamCount at zero; learn() creates the list when the first
		// parameter appears.
		if(pathParamIndexes != null) {
			this.pathParamCount = pathParamIndexes.size();
		}
		this.resourceCount = resourceMap.size();
		updatePath();
		this.agentProxy = agentProxy;
	}

	/**
	 * To clone an object
	 * @param pathResource
	 * @throws CloneNotSupportedException
	 */
	private PathResource(PathResource pathResource) throws CloneNotSupportedException {
		this.path = pathResource.path;
		// Fresh map and list copies let a clone's addResource() calls leave the original
		// untouched, while the agent proxy is shared by reference.
		this.resourceMap = new ConcurrentHashMap<>(pathResource.resourceMap);
		this.pathParamIndexes = Collections.synchronizedList(new ArrayList<>(pathResource.pathParamIndexes));
		if(pathResource.learnedRequest != null) {		
			this.learnedRequest = (LearnedRequest) pathResource.learnedRequest.clone();
		}
		this.pathParamCount = pathResource.pathParamCount;
		this.resourceCount = pathResource.resourceCount;
		this.agentProxy = pathResource.agentProxy;
	}
	
	/**
	 * To validate a represented path with the input resource map
	 * @param inputResourceMap
	 * @return true - If matches
	 */
	boolean validatePathParam(Map<Integer, String> inputResourceMap) {
		
		// Starts false, so a resource with no parameter positions never matches; otherwise every
		// parameter must pass and the first failure ends the loop.
		boolean isMatch = false;
		for(int index : pathParamIndexes) {
			@SuppressWarnings("unchecked")
			Tuple<String, WAFAppAPIPathParam> pathParamTuple = (Tuple<String, WAFAppAPIPathParam>) resourceMap.get(index);
			String value = inputResourceMap.get(index);
			isMatch = validatePathParam(pathParamTuple, value);
			if(!isMatch) {
				return isMatch;
			}
		}
		return isMatch;
	}

	/**
	 * Get agent level ID regex.
	 * @return ID regex
	 */
	public Pattern getIDRegex() {
		return this.agentProxy.getAPIDiscoveryIDRegex();
	}
	
	/**
	 * Get agent level resource regex.
	 * @return resource regex
	 */
	public Pattern getResourceRegex() {
		return this.agentProxy.getAPIDiscoveryResourceRegex();
	}
	
	/**
	 * Get agent level feature name list.
	 * @return feature name list
	 */
	public List<String> getFeatureNames() {
		return this.agentProxy.getAPIDiscoveryFeatureList();
	}
	
	/**
	 * To validate the resource value with the resource tuple
	 * @param resourceTuple
	 * @param value
	 * @return true - If matches
	 */
	static boolean validatePathParam(Tuple<String, WAFAppAPIPathParam> resourceTuple, String value) {
		WAFAppAPIPathParam pathParam = resourceTuple.t2();
		String identifierSymbol = resourceTuple.t1();
		String pathParamStr = value;

		// With a symbol ":", the value ":42" passes the prefix check and only "42" is tested
		// against the pattern; "42" without the prefix fails at once.
		if(identifierSymbol != null) {
			if(!value.startsWith(identifierSymbol)) {
				return false;
			}
			pathParamStr = value.substring(identifierSymbol.length());
		}
		
		if(pathParam != null) {
			Pattern referencePattern = pathParam.getNamePattern();
			try {
				// The whole remaining value must match, not just a substring; any exception from
				// the timed matcher is logged and counted as a mismatch.
				return TimedPatternMatcherFactory.matcher(referencePattern, pathParamStr).matches();
			}
			catch(Exception e) {
				LOGGER.log(Level.WARNING, "Exception : ", e.getMessage());
				return false;
			}
		}
		// A tuple without a parameter accepts any value once the prefix check passes.
		return true;

	}
	
	/**
	 * Method to learn an API
	 * @param inputResourceMap
	 * @return list of Path resource if the request is already learned
	 * @throws APIDiscoveryException 
	 */
	List<PathResource> learn(HttpRequestDefinition request, Map<Integer, Object> inputResourceMap) throws APIDiscoveryException {
		if(inputResourceMap == null) {
			LOGGER.log(Level.SEVERE, "Input resource map is null so cannot learn an API");
			throw new APIDiscoveryException(APIDiscoveryErrorCode.EMPTY_RESOURCE_MAP);
		}
		else if(inputResourceMap.size() != this.resourceCount) {
			LOGGER.log(Level.SEVERE, "resource size mismatch input resourceount {0} , stired resource count {1}", new Object[] {inputResourceMap.size(), this.resourceCount});
			throw new APIDiscoveryException(APIDiscoveryErrorCode.RESOURCE_MAP_SIZE_MISMATCH);
		}

		if(this.learnedRequest == null) {
			this.learnedRequest = new LearnedRequest();
		}
		// Past the threshold no further generalising happens; a null from the variant builder
		// falls through to the final null return.
		if(this.learnedRequest.isThresholdReached()) {
			List<PathResource> newPathResources = createNewPathResource(this, 0, this.learnedRequest);
			if(newPathResources != null) {
				return newPathResources;
			}
		}
		else {

			for(Map.Entry<Integer, Object> inputResourceEntry : inputResourceMap.entrySet()) {

				int position = inputResourceEntry.getKey(); 
				Object inputResource = inputResourceEntry.getValue();
				// Only positions still holding a literal can be generalised; positions that are
				// already parameters are skipped.
				Object storedResource = this.resourceMap.get(position);

				// Checking If the resource against the given position is not same and is not a feature
				if(storedResource instanceof String &&
						!(storedResource.equals(inputResource) ) &&
						!getFeatureNames().contains(inputResource)){
					Pattern reference = null;
					String resourceString  = (String) storedResource;
					Tuple<String, WAFAppAPIPathParam> resourceTuple = null;
					boolean isSpecialCharPresent = false;

					// If a new path param
					if(resourceString.startsWith(":")) {
						// The ":" prefix is stripped before the regex tests and kept as the
						// tuple's symbol, so ":abc" is rendered as "/:${pathParam_N}".
						resourceString = resourceString.substring(":".length(), resourceString.length());
						isSpecialCharPresent = true;
					}
					// The stored literal, not the incoming value, decides the parameter's pattern,
					// and the ID regex takes priority over the resource regex.
					if(getIDRegex().matcher(resourceString).matches()) {
						reference = getIDRegex();
					}
					else if(getResourceRegex().matcher(resourceString).matches()) {
						reference = getResourceRegex();
					}
					else {
						// A differing literal that fits neither regex aborts learning, and this
						// request is not recorded; positions already converted earlier in this
						// loop keep their change.
						return null;
					}
					
					WAFAppAPIPathParam newPathParam = new WAFAppAPIPathParam(DEFAULT_PATHPARAM_NAME + position, reference);
					if(isSpecialCharPresent) {
						resourceTuple  = new Tuple<>(":", newPathParam);
					}
					else {
						resourceTuple  = new Tuple<>(null, newPathParam);
					}
					// The rendered path is rebuilt right after the tuple replaces the literal, so
					// getPath() reflects the new parameter immediately.
					this.resourceMap.put(position, resourceTuple);
					this.updatePath();
					this.pathParamCount++;
					if(this.pathParamIndexes == null) {
						this.pathParamIndexes = Collections.synchronizedList(new ArrayList<>(2));
					}
					pathParamIndexes.add(position);
				}
			}
			// Records this request's segment values, which later supply the literals used by the
			// variant builder.
			this.learnedRequest.learn(request, inputResourceMap);
		}
		return null;
	}

	/**
	 * To construct a new PathResource based on the learned requests 
	 * @param pathResource
	 * @param currentIndex
	 * @param learnedReq
	 * @return List of valid {@link PathResource}
	 * @throws APIDiscoveryException 
	 */
	private List<PathResource> createNewPathResource(PathResource pathResource, int currentIndex, LearnedRequest learnedReq) throws APIDiscoveryException {
		// Needs at least two parameters, so every variant keeps at least one parameter.
		if(pathResource.pathParamCount <= 1) {
			return null;
		}
		List<PathResource> generatedPathResource = Collections.synchronizedList(new ArrayList<>(1));
		for(int i = currentIndex ; i < pathResource.getResourceCount() ; i++) {
			if(pathResource.pathParamIndexes != null && pathResource.pathParamIndexes.contains(i)) {
				List<String> learnedValues = learnedReq.getLearnedValues(i);
				if(learnedValues != null) {
					for(String learnedvalue : learnedValues) { 
						// Values shaped like IDs are not worth pinning, so only non-ID learned
						// values produce variants.
						if(!getIDRegex().matcher(learnedvalue).matches()){
							try {
								// With parameters at positions 1 and 2 and learned values "users"
								// and "orders" at 1 and "list" at 2, three variants come back,
								// because each clone has one parameter left and its recursive call
								// returns null at the top check.
								PathResource newPathResource = (PathResource) pathResource.clone();
								newPathResource.addResource(i,learnedvalue);
								generatedPathResource.add(newPathResource);
								if(newPathResource.getResourceCount() > i) {
									// Recursing from i+1 pins later positions on top of this
									// clone, giving combinations only when three or more
									// parameters exist.
									List<PathResource> newPathResources = createNewPathResource(newPathResource, i+1, learnedReq);
									if(newPathResources != null) {
										generatedPathResource.addAll(newPathResources);
									}
								}
							}
							catch (CloneNotSupportedException e) {
								LOGGER.log(Level.SEVERE, "Path resource clone failed with excetion {0}", e.getMessage());
								throw new APIDiscoveryException(APIDiscoveryErrorCode.PATH_RESOURCE_CLONE_FAILED, e);
							}
						}
					}
				}
			}
		}
		return generatedPathResource;
	}

	/**
	 * To adding a new resource to the PathResource
	 * @param index
	 * @param learnedvalue
	 */
	void addResource(int index, String learnedvalue) {
		// Overwriting the tuple with a literal turns the position back into a fixed segment.
		this.resourceMap.put(index, learnedvalue);
		if(this.pathParamIndexes != null && this.pathParamIndexes.contains(index)) {
			// The value's position in the list is looked up first because remove(int) deletes by
			// list position, not by element.
			this.pathParamIndexes.remove(this.pathParamIndexes.indexOf(index));
			this.pathParamCount--;
		}
		this.updatePath();
	}

	/**
	 * To construct the represented path based on the resource and Path param map
	 */
	private void updatePath() {
		StringBuilder pathBuilder = new StringBuilder();
		// Segments are appended in the map's iteration order, with each tuple rendered as "/", the
		// optional symbol, then "${name}".
		for(Map.Entry<Integer, Object> resourceMapEntry : this.resourceMap.entrySet()) {
			Object resource = resourceMapEntry.getValue();
			if(resource instanceof String) {
				pathBuilder.append("/").append(resource);
			}
			else {
				@SuppressWarnings("unchecked")
				Tuple<String, WAFAppAPIPathParam> resourceTuple = (Tuple<String, WAFAppAPIPathParam>) resource; 
				String specialChar = resourceTuple.t1();
				String pathParamName = resourceTuple.t2().getName();
				pathBuilder.append("/");
				if(specialChar != null) {
					pathBuilder.append(specialChar);
				}
				pathBuilder.append("${")
				.append(pathParamName)
				.append("}");
			}
		}
		this.path = pathBuilder.toString().substring(0, pathBuilder.length());
	}

	/**
	 * @return Resource size
	 */
	int getResourceCount() {
		return resourceCount;
	}

	LearnedRequest getLearnedRequest() {
		return learnedRequest;
	}

	void setLearnedRequest(LearnedRequest learnedRequest) {
		this.learnedRequest = learnedRequest;
	}

	/**
	 * @return Resource map
	 */
	Map<Integer, Object> getResourceMap() {
		return resourceMap;
	}
	
	/**
	 * @return represented Path
	 */
	String getPath() {
		return path;
	}

	/**
	 * @return Path param map of the represented path
	 */
	Map<String, WAFAppAPIPathParam> getPathParamMap() {
		// Keyed by parameter name; a null index list makes this loop fail, so callers need at
		// least one parameter learned.
		Map<String, WAFAppAPIPathParam> pathParamMap = new ConcurrentHashMap<>();
		for(int index : pathParamIndexes) {
			@SuppressWarnings("unchecked")
			Tuple<String, WAFAppAPIPathParam> pathParamTuple = (Tuple<String, WAFAppAPIPathParam>) resourceMap.get(index);
			WAFAppAPIPathParam pathParam = pathParamTuple.t2();
			pathParamMap.put(pathParam.getName(), pathParam);
		}
		return pathParamMap;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		PathResource clonedObject = new PathResource(this);
		return clonedObject;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		// Equality and hashing depend only on resourceMap, so two resources with the same segments
		// are equal whatever their learned requests or counts.
		PathResource pathResource = (PathResource) obj;
		if (resourceMap != null) {
			return resourceMap.equals(pathResource.resourceMap);
		} else {
			return pathResource.resourceMap == null;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(resourceMap);
	}
}

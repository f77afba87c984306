/*
 * Resolves concrete request URIs to registered API path templates, and learns new templates from
 * observed requests. Templates are indexed by HTTP method, then by segment count through
 * SizeBasedPathParamEntry, then by a tree of PathParamLookupEntry with one level per segment.
 * addPathParamResource parses a template in which "${name}" segments, optionally prefixed by ":",
 * become tuples bound to declared path params. getPath walks that tree for a concrete URI, falling
 * back to the "*Z*Z*" key, and asks the candidate PathResources to validate the values. learn
 * either registers the URI as a new resource or clones matching stored resources, lets them
 * generalize, filters and merges the results, and records learned APIs and wrong paths in an
 * APILearnResult.
 */
package com.zoho.waf.api.pathparam;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.http.WAFAppAPIPathParam;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.containers.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PathResourceConfiguration {
  
  private static final Logger LOGGER = Logger.getLogger(PathResourceConfiguration.class.getName());
  
  private static final String DELIMITER = "/";
  
  private static final String PATH_PARAM_BEGIN_SYMBOL = "${";
  
  /**
   * A leading ":" on a segment is stripped before the segment is parsed and kept as the first
   * element of the segment's tuple, so stored templates remember which params carried it.
   */
  static final String ID_SYMBOL = ":"; 
  
  /**
   * Keyed by HTTP method. It stays null until the first addPathParamResource or learn call, and
   * getPath returns null until then.
   */
  private Map<String, SizeBasedPathParamEntry> pathParamResourceMap;
  
  private WAFAgentProxy agentProxy = null;
  
  public PathResourceConfiguration(WAFAgentProxy agentProxy) {
    this.agentProxy = agentProxy;
  }
  
  /**
   * The boolean comes straight from the size-level lookup tree's add. Callers in this class report
   * the API as newly learned only when it is false.
   */
  public boolean addPathParamResource(WAFAppHttpAPI api) throws APIDiscoveryException {
    String path = api.getPath();
    String method = api.getMethod();
    Map<String, WAFAppAPIPathParam> pathParamMap = api.getPathParamMap();
    boolean result = true;
    
    if (pathParamResourceMap == null) {
      pathParamResourceMap = new ConcurrentHashMap<String, SizeBasedPathParamEntry>();
    }
    
    SizeBasedPathParamEntry sizeBasedResourceMap = pathParamResourceMap.get(method);
    if (sizeBasedResourceMap == null) {
      sizeBasedResourceMap = new SizeBasedPathParamEntry();
      pathParamResourceMap.put(method, sizeBasedResourceMap);
    }
    
    // The method's SizeBasedPathParamEntry is already in the map at this point, so a template that
    // fails to parse still leaves an empty entry behind for that method.
    PathResource pathResource = createPathResource(path, pathParamMap);
    result = sizeBasedResourceMap.add(pathResource);
    return result;
  }
  
  /**
   * Strips one leading and one trailing "/" and then splits on "/". For example,
   * "/users/:${id}/orders" becomes {0:"users", 1:(":", param id), 2:"orders"} with
   * pathParamIndexes [1]. Plain segments are stored as Strings, and param segments are stored as
   * Tuples.
   */
  private PathResource createPathResource(String uri, Map<String, WAFAppAPIPathParam> pathParamMap) throws APIDiscoveryException {
    if (uri.startsWith(DELIMITER)) {
      uri = uri.substring(1, uri.length());
    }
    if (uri.endsWith(DELIMITER)) {
      uri = uri.substring(0, uri.length() - 1);
    }
    List<String> resources = StringUtil.splitToList(DELIMITER, uri);
    Map<Integer, Object> resourceMap = new ConcurrentHashMap<>(0);
    List<Integer> pathParamIndexes = Collections.synchronizedList(new ArrayList<>(1));
    for (int i = 0; i < resources.size(); i++) {
      String resource = resources.get(i);
      boolean idSymbolPresent = false;
      if (resource.startsWith(ID_SYMBOL)) {
        idSymbolPresent = true;
        resource = resource.substring(ID_SYMBOL.length());
      }
      // a resource starting with "${" refers to a path param by name
      if (resource.startsWith(PATH_PARAM_BEGIN_SYMBOL)) {
        // Drops the "${" prefix and the final character, so "${id}" yields "id".
        String pathParamName = resource.substring(2, resource.length() - 1);
        WAFAppAPIPathParam pathParam = pathParamMap.get(pathParamName);
        
        // An undeclared name aborts the whole registration with NO_PATH_PARAM_FOUND.
        if (pathParam == null) {
          LOGGER.log(Level.SEVERE, "no pathParam exist for pathParamName : {0}", pathParamName);
          throw new APIDiscoveryException(APIDiscoveryException.APIDiscoveryErrorCode.NO_PATH_PARAM_FOUND);
        }
        Tuple<String, WAFAppAPIPathParam> resourceTuple = null;
        if (idSymbolPresent) {
          resourceTuple = new Tuple<>(ID_SYMBOL, pathParam);
        }
        else {
          resourceTuple = new Tuple<>(null, pathParam);
        }
        resourceMap.put(i, resourceTuple);
        pathParamIndexes.add(i);
      }
      else {
        resourceMap.put(i, resource);
      }
    }
    return new PathResource(resourceMap, pathParamIndexes, agentProxy);
  }
  
  /**
   * Uses the same trimming and splitting as createPathResource but keeps every segment as a plain
   * String. It is used for concrete URIs, where nothing is parsed as a param.
   */
  private Map<Integer, String> createResourceMap(String uri) {
    if (uri.startsWith(DELIMITER)) {
      uri = uri.substring(1, uri.length());
    }
    if (uri.endsWith(DELIMITER)) {
      uri = uri.substring(0, uri.length() - 1);
    }
    List<String> resources = StringUtil.splitToList(DELIMITER, uri);
    Map<Integer, String> resourceMap = new ConcurrentHashMap<>(0);
    for (int i = 0; i < resources.size(); i++) {
      String resource = resources.get(i);
      resourceMap.put(i, resource);
    }
    return resourceMap;
  }
  
  /**
   * Returns null when the method, the segment count, or any tree level has no match. For example,
   * "/users/42" checked against the template "users/${id}" matches "users" exactly, and "42" falls
   * back to the "*Z*Z*" child. At the last level, the first PathResource whose validatePathParam
   * accepts the concrete values wins, so list order decides ties.
   */
  public String getPath(String uri, String method) {
    if (pathParamResourceMap == null) {
      return null;
    }
    SizeBasedPathParamEntry sizeBasePathResourceMap = pathParamResourceMap.get(method);
    if (sizeBasePathResourceMap == null) {
      return null;
    }

    Map<Integer, String> resourceMap = createResourceMap(uri);
    int resourceSize = resourceMap.size();
    PathParamLookupEntry pathParamLookupEntry = sizeBasePathResourceMap.get(resourceSize);

    if (pathParamLookupEntry == null) {
      return null;
    }
    // Only one branch is followed per level. Once an exact key is chosen, the "*Z*Z*" branch at
    // that level is not tried even if the exact branch later dead-ends.
    for (int i = 0; i < resourceSize; i++) {
      String entry = resourceMap.get(i);
      PathParamLookupEntry childEntry = pathParamLookupEntry.get(entry);
      if (childEntry == null) {
        // fall back to the path param entry
        childEntry = pathParamLookupEntry.get("*Z*Z*");
      }
      if (childEntry == null) {
        return null;
      }
      if (i < resourceSize - 1) {
        pathParamLookupEntry = childEntry;
      }
      else {
        List<PathResource> pathResources = null;
        pathResources = (List<PathResource>) childEntry.getPathResources();
        if (pathResources == null) {
          return null;
        }
        for (PathResource pathResource : pathResources) {
          if (pathResource.validatePathParam(resourceMap)) {
            return pathResource.getPath();
          }
        }
      }
    }
    return null;
  }
  
  public Pattern getIDRegex() {
    return agentProxy.getAPIDiscoveryIDRegex();
  }
  
  /**
   * Segments matching the ID regex are first turned into param tuples. When no tree exists for
   * this segment count, the URI is stored as a new resource. Otherwise the tree is walked to
   * collect candidate stored resources. Each candidate is cloned and learns from the request, and
   * the outcome either replaces the stored resource, adds generalized resources, or just updates
   * its learned requests. The result lists learned APIs and paths that turned out to be wrong.
   */
  public APILearnResult learn(HttpAPIDefinition apiDefinition) throws APIDiscoveryException {
    String method = apiDefinition.getMethod();
    String inputUri = apiDefinition.getURI();
    APILearnResult learnResult = new APILearnResult();
    learnResult.setLearnMethod(method);
    Map<Integer, Object> inputResourceMap = createResourceMapForLearning(inputUri);
    PathParamLookupEntry childLookupMap = null;
    PathParamLookupEntry tempLookupMap = null;
    int resourceSize = inputResourceMap.size();
    if (pathParamResourceMap == null) {
      pathParamResourceMap = new ConcurrentHashMap<String, SizeBasedPathParamEntry>();
    }
    SizeBasedPathParamEntry sizeBasedLookupmap = pathParamResourceMap.get(method);
    if (sizeBasedLookupmap == null) {
      sizeBasedLookupmap = new SizeBasedPathParamEntry();
      pathParamResourceMap.put(method, sizeBasedLookupmap);
    }
    childLookupMap = sizeBasedLookupmap.get(resourceSize);
    if (childLookupMap == null) {
      return createAndUpdateNewPathResource(inputUri, method, learnResult);
    }
    boolean isPreviousAMatch = false;
    boolean isPreviousAPathParam = false;
    List<PathResource> storedPathResources = null;

    for (int i = 0; i < resourceSize; i++) {
      // Inner levels are walked by exact String key first and then by the "*Z*Z*" key. A segment
      // parsed as a param tuple always takes the "*Z*Z*" route.
      if (i < resourceSize - 1) {
        Object key = inputResourceMap.get(i);
        tempLookupMap = null;
        if (key instanceof String) {
          tempLookupMap = (PathParamLookupEntry) childLookupMap.get((String) key);
        }
        if (tempLookupMap == null) {
          tempLookupMap = (PathParamLookupEntry) childLookupMap.get("*Z*Z*");
          if (tempLookupMap != null) {
            isPreviousAPathParam = true;
          }
          else {
            isPreviousAPathParam = false;
            // Since isPreviousAPathParam was just set to false, this falls back to a new resource
            // when the previous level was not an exact match, when the segment is in the discovery
            // feature list, or when it fails the resource regex. Otherwise the unknown segment may
            // be widened.
            if (!isPreviousAMatch || isPreviousAPathParam || agentProxy.getAPIDiscoveryFeatureList().contains(inputResourceMap.get(i)) || !agentProxy.getAPIDiscoveryResourceRegex().matcher(key.toString()).matches()) {
              return createAndUpdateNewPathResource(inputUri, method, learnResult);
            }
            // Clearing the flag means a second consecutive unknown segment fails the check above,
            // so at most one segment in a row is widened.
            isPreviousAMatch = false;
            // treat this resource as a wildcard by merging all children of the next level
            tempLookupMap = new PathParamLookupEntry();
            for (Entry<String, PathParamLookupEntry> childLookupEntry : childLookupMap.entrySet()) {
              for (Entry<String, PathParamLookupEntry> grandChildLookupEntry : childLookupEntry.getValue().entrySet()) {
                tempLookupMap.put(grandChildLookupEntry.getKey(), grandChildLookupEntry.getValue());
              }
            }
          }
        }
        else {
          isPreviousAMatch = true;
        }
        childLookupMap = tempLookupMap;
      } else {
        // A param tuple in the last position is looked up under "*Z*Z*".
        Object key = inputResourceMap.get(resourceSize - 1);
        String keyStr = null;
        if (key instanceof String) {
          keyStr = (String) key;
        } else {
          keyStr = "*Z*Z*";
        }
        tempLookupMap = (PathParamLookupEntry) childLookupMap.get(keyStr);
        if (tempLookupMap == null) {
          // A miss right after an exact, non-param match means the URI differs only in its last
          // segment, so it becomes a new resource instead of a candidate.
          if (isPreviousAMatch && !isPreviousAPathParam) {
            return createAndUpdateNewPathResource(inputUri, method, learnResult);
          }
          if (tempLookupMap == null) {
            if (storedPathResources == null) {
              storedPathResources = Collections.synchronizedList(new ArrayList<PathResource>());
            }
            // Every child's resources become candidates, because the last segment matched no key.
            for (Entry<String, PathParamLookupEntry> childLookupMapEntry : childLookupMap.entrySet()) {
              List<PathResource> pathResources = childLookupMapEntry.getValue().getPathResources();
              if (pathResources != null) {
                storedPathResources.addAll(pathResources);
              }
            }
          }
        }
        else {
          List<PathResource> pathResources = tempLookupMap.getPathResources();
          if (pathResources != null) {
            // The candidates are copied into a separate list, so changes to the stored entry
            // during the loop below do not alter the list being iterated.
            storedPathResources = pathResources.stream().collect(Collectors.toList());
          }
        }
      }
    }
    if (storedPathResources == null) {
      return createAndUpdateNewPathResource(inputUri, method, learnResult);
    }
    // isLearned is set only after a non-null candidate is processed without error.
    boolean isLearned = false;
    for (PathResource storedPathResource : storedPathResources) {
      if (storedPathResource != null) {
        try {
          // Learning runs on a clone so the stored resource stays as it was until the outcome is
          // known. The before and after paths are compared further down.
          PathResource pathResourceUnderLearn = (PathResource) storedPathResource.clone();
          List<PathResource> generatedPathResource = pathResourceUnderLearn.learn(apiDefinition, inputResourceMap);
          if (generatedPathResource != null) {
            List<PathResource> validPathResources = filterPathResources(pathResourceUnderLearn, generatedPathResource);
            // If the clone survived filtering it needs no re-adding. Otherwise removePathResource
            // is called with the clone, and its path is reported as wrong.
            if (validPathResources.contains(pathResourceUnderLearn)) {
              validPathResources.remove(pathResourceUnderLearn);
            }
            else {
              removePathResource(method, pathResourceUnderLearn);
              learnResult.addWrongAPIPaths(pathResourceUnderLearn.getPath());
            }
            for (PathResource validPathResource : validPathResources) {
              // Each surviving generated resource first merges away the stored resources it
              // covers, which are reported as wrong. It is then added to the size-level tree. A
              // false add builds an API, reports it as learned, and clears the resource's learned
              // values.
              pathResourceMerge(method, validPathResource, learnResult);
              PathParamLookupEntry lookupMap = sizeBasedLookupmap.get(resourceSize);
              if (!lookupMap.add(validPathResource)) {
                WAFAppHttpAPI api = createNewAPI(method, validPathResource);
                learnResult.addLearnedAPIs(api);
                validPathResource.getLearnedRequest().removeLearnedValues();
              }
            }
          }
          else {
            // No generated resources means the clone may have changed its own path in place. If it
            // did, the stored resource is replaced by a new API. If it did not, the stored
            // resource adopts the clone's learned requests.
            String storedPathBeforeLearn = storedPathResource.getPath();
            String storedPathAfterLearn = pathResourceUnderLearn.getPath();

            if (!storedPathBeforeLearn.equals(storedPathAfterLearn)) {
              removePathResource(method, storedPathResource);
              WAFAppHttpAPI api = createNewAPI(method, pathResourceUnderLearn);
              if (!addPathParamResource(api)) {
                learnResult.addLearnedAPIs(api);
                learnResult.addWrongAPIPaths(storedPathBeforeLearn);
              }
            }
            else {
              storedPathResource.setLearnedRequest((LearnedRequest) pathResourceUnderLearn.getLearnedRequest().clone());
            }
          }
          isLearned = true;
        }
        catch (CloneNotSupportedException e) {
          LOGGER.log(Level.SEVERE, "Path resource clone failed with excetion {0}", e.getMessage());
          throw new APIDiscoveryException(APIDiscoveryException.APIDiscoveryErrorCode.PATH_RESOURCE_CLONE_FAILED, e);
        }
      }
    }
    // No candidate was processed, so the URI is stored as a new resource.
    if (!isLearned) {
      return createAndUpdateNewPathResource(inputUri, method, learnResult);
    }
    return learnResult;
  }
  
  /**
   * Precondition: the method already has an entry, and the resource's segment count has a tree
   * under it. learn creates the method entry before any call reaches here.
   */
  private void removePathResource(String method, PathResource wrongPathResource) {
    SizeBasedPathParamEntry map = pathParamResourceMap.get(method);
    map.removePathResource(wrongPathResource);
  }

  /**
   * Builds an API around the resource's path and param map, with an empty second constructor
   * argument, fixed action param name and value, and the current time as the discovery time.
   */
  private WAFAppHttpAPI createNewAPI(String method, PathResource validPathResource) throws APIDiscoveryException {
    WAFAppHttpAPI api = new WAFAppHttpAPI(agentProxy.getWAFApp(), "", validPathResource.getPath(), method);
    api.setName();
    api.setPathParam(validPathResource.getPathParamMap());
    api.setActionParamName("__Z_WAF_ACTION_PARAM__");
    api.setActionParamValue("__Z_WAF_ACTION_PARAM__");
    api.setLastDiscoveredTime(System.currentTimeMillis());
    return api;
  }
  
  /**
   * Segments that match the ID regex become params named "pathParam_<index>". The resulting API is
   * registered and added to learnResult only when the add returns false.
   */
  public APILearnResult createAndUpdateNewPathResource(String inputUri, String method, APILearnResult learnResult) throws APIDiscoveryException {
    PathResource newPathResource = createPathResourceForLearning(inputUri, null);
    WAFAppHttpAPI api = createNewAPI(method, newPathResource);
    if (!addPathParamResource(api)) {
      learnResult.addLearnedAPIs(api);
    }
    return learnResult;
  }
  
  private PathResource createPathResourceForLearning(String uri, Map<String, WAFAppAPIPathParam> pathParamMap) {
    Map<Integer, Object> resourceMap = createResourceMapForLearning(uri);
    List<Integer> pathParamIndexes = Collections.synchronizedList(new ArrayList<>(1));
    // Records the positions of tuple segments in ascending order, which mirrors the
    // pathParamIndexes built by createPathResource.
    for(int i=0; i<resourceMap.size(); i++) {
      if(resourceMap.get(i) instanceof Tuple) {
        pathParamIndexes.add(i);
      }
    }
    return new PathResource(resourceMap, pathParamIndexes, agentProxy);
  }
  
  /**
   * The ":" prefix is removed only for the ID-regex test. A matching segment keeps the prefix as
   * the tuple's marker, and a non-matching one is stored with the ":" still attached. For example,
   * if the regex accepted "17", "/orders/:17" gives {0:"orders", 1:(":", pathParam_1)}.
   */
  private Map<Integer, Object> createResourceMapForLearning(String uri) {
    if (uri.startsWith(DELIMITER)) {
      uri = uri.substring(1, uri.length());
    }
    if (uri.endsWith(DELIMITER)) {
      uri = uri.substring(0, uri.length() - 1);
    }
    List<String> resources = StringUtil.splitToList(DELIMITER, uri);
    Map<Integer, Object> resourceMap = new ConcurrentHashMap<>(0);
    for (int i = 0; i < resources.size(); i++) {
      String resource = resources.get(i);
      String temp = resource;
      boolean hasIDSymbol = false;
      if (temp.startsWith(ID_SYMBOL)) {
        hasIDSymbol = true;
        temp = temp.substring(ID_SYMBOL.length());
      }
      if (getIDRegex().matcher(temp).matches()) {
        // Using the segment index in the name keeps param names distinct within one URI.
        WAFAppAPIPathParam newPathParam = new WAFAppAPIPathParam("pathParam_" + i, getIDRegex());
        Tuple<String, WAFAppAPIPathParam> resourceTuple = null;
        if (hasIDSymbol) {
          resourceTuple = new Tuple<>(ID_SYMBOL, newPathParam);
        }
        else {
          resourceTuple = new Tuple<>(null, newPathParam);
        }
        resourceMap.put(i, resourceTuple);
      }
      else {
        resourceMap.put(i, resource);
      }
    }
    return resourceMap;
  }
  
  /**
   * Counts, for each generated resource other than the stored clone, how many of the clone's
   * learned request URIs its template accepts. Only resources accepting more than one request are
   * kept. Among those, the lowest getParamDiffCount wins, and equal counts are all kept. The clone
   * itself then competes on the same count. For example, A (diff 2, 3 matches), B (diff 1, 2
   * matches) and a stored clone with diff 1 give [B, clone].
   */
  private List<PathResource> filterPathResources(PathResource storedPathResource, List<PathResource> newPathResources) {
    int paramDiffCount = Integer.MAX_VALUE;
    List<PathResource> validPathResources = null;
    Map<String, Map> inpuResourceMap = new ConcurrentHashMap<>();
    for (PathResource newPathResource : newPathResources) {
      // A generated resource that is the clone itself skips the request count and is added
      // directly. A later, lower diff count can still replace it.
      if (storedPathResource != newPathResource) {
        int totalRequestMatched = 0;
        List<HttpRequestDefinition> requests = storedPathResource.getLearnedRequest().getLearnedRequest();
        for (HttpRequestDefinition request : requests) {
          String uri = request.getURI();
          boolean ismatch = true;
          Map<Integer, String> inputResourceMap = inpuResourceMap.get(uri);
          if (inputResourceMap == null) {
            inputResourceMap = createResourceMap(uri);
          }
          Map<Integer, Object> resourceMap = newPathResource.getResourceMap();
          for (int i = 0; i < inputResourceMap.size(); i++) {
            Object resource = resourceMap.get(i);
            if (resource instanceof String) {
              if (!resource.equals(inputResourceMap.get(i))) {
                ismatch = false;
                break;
              }
            }
            else {
              Tuple<String, WAFAppAPIPathParam> resourceTuple = (Tuple<String, WAFAppAPIPathParam>) resource;
              String value = inputResourceMap.get(i);
              if (!PathResource.validatePathParam(resourceTuple, value)) {
                ismatch = false;
                break;
              }
            }
          }
          if (ismatch) {
            totalRequestMatched++;
          }
        }
        // A template must accept at least two learned requests to be considered.
        if (totalRequestMatched > 1) {
          int diffCount = newPathResource.getLearnedRequest().getParamDiffCount();
          if (paramDiffCount > diffCount) {
            List<PathResource> validatedPathResource = Collections.synchronizedList(new ArrayList<PathResource>());
            validatedPathResource.add(newPathResource);
            validPathResources = validatedPathResource;
            paramDiffCount = diffCount;
          }
          else if (paramDiffCount == diffCount) {
            validPathResources.add(newPathResource);
          }
        }
      }
      else {
        if (validPathResources == null) {
          validPathResources = Collections.synchronizedList(new ArrayList<PathResource>());
        }
        validPathResources.add(newPathResource);
      }
    }
    int diffCount = storedPathResource.getLearnedRequest().getParamDiffCount();
    if (paramDiffCount > diffCount) {
      List<PathResource> validatedPathResource = Collections.synchronizedList(new ArrayList<PathResource>());
      validatedPathResource.add(storedPathResource);
      validPathResources = validatedPathResource;
      paramDiffCount = diffCount;
    }
    else if (paramDiffCount == diffCount) {
      validPathResources.add(storedPathResource);
    }
    return validPathResources;
  }
  
  /**
   * Selects the tree for the new resource's segment count and starts the recursive merge at
   * segment 0.
   */
  private void pathResourceMerge(String method, PathResource newPathResource, APILearnResult learnResult) {
    PathParamLookupEntry pathParamEntry = pathParamResourceMap.get(method).get(newPathResource.getResourceCount());
    Map<Integer, Object> newResourceMap = newPathResource.getResourceMap();
    pathResourceMerge(pathParamEntry, newResourceMap, 0, learnResult);
  }

  /**
   * Descends the tree along the new resource's segments. A String segment follows only its exact
   * key. A tuple segment tries every non-"*Z*Z*" key that its param validates. At full depth,
   * stored resources that the new map covers are dropped and reported as wrong. If none remain,
   * the node is cleared and true is returned, so each caller removes the child key once that child
   * is empty.
   */
  private boolean pathResourceMerge(PathParamLookupEntry pathParamEntry, Map<Integer, Object> newResourceMap, int currentIndex, APILearnResult learnResult) {
    if (currentIndex == newResourceMap.size()) {
      List<PathResource> storedPathResoures = pathParamEntry.getPathResources();
      List<PathResource> mergedPathResoures = Collections.synchronizedList(new ArrayList<PathResource>(storedPathResoures));
      for (PathResource storedPathResource : storedPathResoures) {
        if (compareResourceMap(newResourceMap, storedPathResource.getResourceMap())) {
          mergedPathResoures.remove(storedPathResource);
          learnResult.addWrongAPIPaths(storedPathResource.getPath());
        }
      }
      if (mergedPathResoures.size() == 0) {
        pathParamEntry.clear();
        return true;
      }
      else {
        // The stored resources that the new map does not cover are handed back to the node.
        pathParamEntry.addPathResources(mergedPathResoures);
      }
    }
    Object newResource = newResourceMap.get(currentIndex);
    if (newResource instanceof String) {
      PathParamLookupEntry childEntry = pathParamEntry.get(newResource.toString());
      if (childEntry != null) {
        currentIndex++;
        if (pathResourceMerge(childEntry, newResourceMap, currentIndex, learnResult)) {
          if (childEntry.isEmpty()) {
            pathParamEntry.remove(newResource.toString());
          }
          return true;
        }
      }
    }
    else {
      Tuple<String, WAFAppAPIPathParam> newResourceTuple = (Tuple<String, WAFAppAPIPathParam>) newResource;
      for (Entry<String, PathParamLookupEntry> entry : pathParamEntry.entrySet()) {
        String entryKey = entry.getKey();
        if (!"*Z*Z*".equals(entryKey)) {
          PathParamLookupEntry entryValue = entry.getValue();
          if (PathResource.validatePathParam(newResourceTuple, entryKey)) {
            if (pathResourceMerge(entryValue, newResourceMap, currentIndex + 1, learnResult)) {
              if (entryValue.isEmpty()) {
                pathParamEntry.remove(entryKey);
              }
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns true only for maps of equal size in which every new segment covers the stored one.
   * Strings must be equal, and a new tuple must validate a stored String. For example, new {0:"a",
   * 1:(null, p)} against stored {0:"a", 1:"42"} matches when p accepts "42".
   */
  private boolean compareResourceMap(Map<Integer, Object> newResourceMap, Map<Integer, Object> storedResourceMap) {
    boolean ismatch = true;
    if (storedResourceMap != null && newResourceMap != null && storedResourceMap.size() == newResourceMap.size()) {
      for (int i = 0; i < storedResourceMap.size(); i++) {
        Object newResource = newResourceMap.get(i);
        if (newResource instanceof String) {
          if (!newResource.equals(storedResourceMap.get(i))) {
            ismatch = false;
            break;
          }
        }
        else {
          Tuple<String, WAFAppAPIPathParam> newResourceTuple = (Tuple<String, WAFAppAPIPathParam>) newResource;
          Object storedValue = storedResourceMap.get(i);
          if (storedValue instanceof String) {
            String valueStr = (String) storedValue;
            if (!PathResource.validatePathParam(newResourceTuple, valueStr)) {
              ismatch = false;
              break;
            }
          }
          else {
            Tuple<String, WAFAppAPIPathParam> valueTuple = (Tuple<String, WAFAppAPIPathParam>) storedValue;
            // Two tuples conflict only when both carry an ID marker and either the markers or the
            // getNameRegexReference values differ. If either marker is null, the pair counts as a
            // match.
            if (valueTuple.t1() != null && newResourceTuple.t1() != null) {
              if (!valueTuple.t1().equals(newResourceTuple.t1())) {
                ismatch = false;
              }
              else if(!valueTuple.t2().getNameRegexReference().equals(newResourceTuple.t2().getNameRegexReference())) {
                ismatch = false;
              }
            }
          }
        }
      }
    }
    else {
      ismatch = false;
    }
    return ismatch;
  }
}

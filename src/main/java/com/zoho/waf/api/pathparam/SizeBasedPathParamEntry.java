/*
 * Groups the lookup trees for one HTTP method by the number of URI segments, so a lookup only
 * walks the tree whose depth equals the URI's length. childMap is created lazily by add or put.
 * get and isEmpty treat a null map as empty, while containsKey, remove and removePathResource
 * expect it to exist.
 */
package com.zoho.waf.api.pathparam;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SizeBasedPathParamEntry {
  
  private Map<Integer, PathParamLookupEntry> childMap;
  
  PathParamLookupEntry get (int resourceSize) {
    if(childMap == null) {
      return null;
    }
    return childMap.get(resourceSize);
  }
  
  boolean containsKey (int resourceSize) {
    return childMap.containsKey(resourceSize);
  }
  
  /**
   * The resource's segment count selects the tree, which is created on first use. The result is
   * whatever that tree's add returns.
   */
  boolean add (PathResource pathResource) {
    pathResource.getResourceMap();
    int resourceSize = pathResource.getResourceCount();
    if (childMap == null) {
      childMap = new ConcurrentHashMap<Integer, PathParamLookupEntry>(5);
    }
    PathParamLookupEntry pathParamLookupEntries = childMap.get(resourceSize);
    if(pathParamLookupEntries == null) {
      pathParamLookupEntries = new PathParamLookupEntry();
      childMap.put(resourceSize, pathParamLookupEntries);
    }
    return pathParamLookupEntries.add(pathResource);
  }
  
  void put(int resourceSize, PathParamLookupEntry childEntry) {
    if(childMap == null) {
      childMap = new ConcurrentHashMap<Integer, PathParamLookupEntry>();
    }
    childMap.put(resourceSize, childEntry);
  }
  
  boolean isEmpty() {
    if(childMap == null || childMap.isEmpty()) {
      return true;
    }
    return false;
  }

  void remove(int resourceSize) {
    childMap.remove(resourceSize);
  }

  /**
   * Expects a tree for the resource's segment count to be present already.
   */
  void removePathResource(PathResource wrongPathResource) {
    PathParamLookupEntry map = childMap.get(wrongPathResource.getResourceCount());
    map.removePathResource(wrongPathResource);
  }
}

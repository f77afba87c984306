/*
 * Keeps one access record per application resource in a cache keyed by that resource, merging
 * repeat accesses into the stored record. A periodic drain drops records older than a cutoff and
 * returns the rest.
 */
package com.zoho.waf.api.resourceaccess;

import com.github.benmanes.caffeine.cache.Cache;
import com.zoho.waf.agent.resource.AppResource;
import com.zoho.waf.util.cache.CacheManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ResourceAccessCollection <R extends ResourceAccess<?, R>>{

    private static final String CACHE_NAME = "ResourceAccessCollection";

    private final Cache<AppResource, R> resourceAccesses;

    /**
     * Each resource type gets its own cache, created under a common name and tagged with the
     * type's name.
     */
    public ResourceAccessCollection(AppResource.RESOURCE_TYPE resourceType) {
        resourceAccesses = CacheManager.createCache(CACHE_NAME, "RESOURCE_TYPE", resourceType.name());
    }

    /**
     * The cache stores the given record if the resource is absent and returns what is stored. A
     * different object coming back means a record already existed, so the new flags and time are
     * merged into it.
     */
    public void add(R resourceAccess) {
        AppResource resource = resourceAccess.getResource();
        R storedResourcedAccess = resourceAccesses.get(resource, r -> resourceAccess);
        if (storedResourcedAccess != resourceAccess) {
            storedResourcedAccess.update(resourceAccess);
        }
    }

    /**
     * Entries with a time before the cutoff are removed; the others are returned and stay cached.
     * For example, with a cutoff of 1000, a record at 900 is removed and a record at 1000 is
     * returned.
     */
    public Collection<R> clearAndGetStoredResourceAccesses(long fromLastAccessTime) {
        Collection<R> localResourceAccesses = new ArrayList<>();
        Iterator<Map.Entry<AppResource, R>> resourceAccessesIterator = resourceAccesses.asMap().entrySet().iterator();
        while (resourceAccessesIterator.hasNext()) {
            Map.Entry<AppResource, R> resourceAccessEntry = resourceAccessesIterator.next();
            R resourceAccess = resourceAccessEntry.getValue();
            if (resourceAccess.getAccessedTime() < fromLastAccessTime) {
                resourceAccessesIterator.remove();
            } else {
                localResourceAccesses.add(resourceAccess);
            }
        }
        return localResourceAccesses;
    }
}

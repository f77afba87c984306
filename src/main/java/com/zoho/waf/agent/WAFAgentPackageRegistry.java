/*
 * Keeps WAFPackage objects in a HashMap keyed by package name; adding one whose name is already
 * present replaces the old entry, and removePackage reports whether an entry was removed.
 */
package com.zoho.waf.agent;

import java.util.HashMap;
import java.util.Map;

public final class WAFAgentPackageRegistry
{

  private final Map<String, WAFPackage> registry;

  public WAFAgentPackageRegistry()
  {
    registry = new HashMap<String, WAFPackage>();
  }
  
  public void addPackage(WAFPackage pkg)
  {
    registry.put(pkg.getName(), pkg);
  }
  
  public WAFPackage getPackage(String name)
  {
    return registry.get(name);
  }

  public boolean removePackage(String name)
  {
    if (registry.containsKey(name))
    {
      registry.remove(name);
      return true;
    }
    return false;
  }
  
  public boolean hasPackage(String name)
  {
    return registry.containsKey(name);
  }
}

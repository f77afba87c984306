/*
 * Callback that ThreadLocalContext.clear invokes on the transaction being removed.
 */
package com.zoho.waf.agent;

public interface Transaction
{
  void completed();
}

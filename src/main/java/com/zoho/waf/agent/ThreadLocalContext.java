/*
 * Keeps one Transaction per thread. Clear calls completed on the current transaction, if there is
 * one, and then removes it from the thread.
 */
package com.zoho.waf.agent;

public class ThreadLocalContext implements WAFContext
{
  ThreadLocal<Transaction> threadLocal = new ThreadLocal<Transaction>();
  
  @Override
  public void set(Transaction t)
  {
    threadLocal.set(t);
  }
  
  @Override
  public Transaction get()
  {
    return threadLocal.get();
  }
  
  @Override
  public void clear()
  {
    // The transaction is read before removal so that completed can be called on it.
    Transaction t = get();
    if (t != null)
    {
      t.completed();
    }
    threadLocal.remove();
  }
}

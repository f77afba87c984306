package com.zoho.waf.agent;

/**
 * Provides the ability for {@link Transaction} to associate with different threads.
 *
 */
public interface WAFContext
{
	/**
	 * Adds a {@link Transaction} against the current thread.
	 * 
	 * @param transaction
	 */
	public void set(Transaction transaction);
	
	/**
	 * @return {@link Transaction}
	 */
	public Transaction get();

	/**
	 * Removes the {@link Transaction} from the current thread.
	 */
	public void clear();
}

package com.zoho.waf.util.wrapper;

/**
 * Base of objects used as map and cache keys: equals and hashCode are fixed to the subclass's {@link #equal(Object)} and {@link #hash()}.
 */
public abstract class KeyBase
{
	public abstract boolean equal(Object o);

	public abstract int hash();

	@Override
	public final boolean equals(Object o)
	{
		return equal(o);
	}

	@Override
	public final int hashCode()
	{
		return hash();
	}
}

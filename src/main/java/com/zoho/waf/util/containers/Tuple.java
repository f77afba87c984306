/*
 * Holds two values that cannot change. Either may be null, and equality and hashing use both
 * values.
 */
package com.zoho.waf.util.containers;

import java.util.Objects;

public class Tuple<A, B>
{
	private final A t1;
	private final B t2;

	public Tuple(A t1, B t2)
	{
		this.t1 = t1;
		this.t2 = t2;
	}

	public A t1()
	{
		return t1;
	}

	public B t2()
	{
		return t2;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Generics are erased, so any Tuple with equal values matches, whatever its type
		// arguments.
		if(!(obj instanceof Tuple))
		{
			return false;
		}
		Tuple<?, ?> other = (Tuple<?, ?>) obj;
		return Objects.equals(t1, other.t1) && Objects.equals(t2, other.t2);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(t1, t2);
	}
}

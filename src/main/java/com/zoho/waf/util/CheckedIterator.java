/*
 * Iterator whose next may throw the checked exception type E.
 */
package com.zoho.waf.util;

public interface CheckedIterator<I, E extends Exception> {
    boolean hasNext();
    I next() throws E;
}

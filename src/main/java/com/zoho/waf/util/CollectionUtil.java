package com.zoho.waf.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class CollectionUtil {
	
	/**
	 * Checks if the collection is null or empty
	 * @param collection The collection to be checked
	 */
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}
	
	public static boolean isNotEmpty(Collection<?> collection)
	{
		return !isEmpty(collection);
	}
	
	/**
	 * Returns a list of single element
	 * @param element The single element to be added
	 * @return A list of single element
	 */
	public static<K> List<K> singleElementList(K element) {
		// Returns a mutable list, unlike Collections.singletonList.
		List<K> list = new ArrayList<>(1);
		list.add(element);
		return list;
	}
	
	/**
	 * Converts a List of one type into list of String
	 * @param list The list to convert
	 * @return List of String converted from the list passed
	 */
	public static<K> List<String> convertToListOfStr(List<K> list){
		List<String> listAsStr = new ArrayList<>(list.size());
		for(Object obj : list) {
			// A null element throws NullPointerException.
			listAsStr.add(obj.toString());
		}
		return listAsStr;
	}
	
	public static <E> List<E> objectArrayToList(Object[] array) {
		Objects.requireNonNull(array);
		
		// The cast is unchecked. An element of the wrong type fails only where it is later used.
		@SuppressWarnings("unchecked")
		List<E> list = new ArrayList<>(array.length);
		for (Object obj : array)
			list.add((E) obj);
		
		return list;
	}
	
	/**
	 * 
	 * @param c1 The Collection to check to see if it contains any elements from the other specified collection
	 * @param c2 The other Collection to check
	 * @return true if {@code c1} contains any elements from {@code c2}.
	 */
	public static <E> boolean containsAny(Collection<E> c1, Collection<E> c2) {
		// True only if at least one element is shared. An empty collection on either side gives
		// false.
		return !Collections.disjoint(c1, c2);
	}
	
	/**
	 * If value is not null adds it to the collection
	 */
	public static <E> Collection<E> addIfNotNull(Collection<E> collection, E value) {
		if (value == null)
			return collection;
		
		collection.add(value);
		return collection;
	}
	
	/**
	 * If value is not null adds it to the collection
	 */
	public static <E> Collection<E> addIfNotNull(Collection<E> collection, Collection<E> value) {
		if (value == null)
			return collection;
		
		collection.addAll(value);
		return collection;
	}
	
	public static <E> List<E> toList(Collection<E> collection) {
		// A List is returned as the same instance, so changes reach the caller's collection. Other
		// collections are copied.
		if (collection instanceof List)
			return (List<E>) collection;
		
		return new ArrayList<>(collection);
	}
}

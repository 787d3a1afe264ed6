/*
 * A string-to-string map whose extra method orders a caller's array of keys by the values they map
 * to, leaving both the map and the array unchanged.
 */
package com.cyvotor.igo.javaclient.sdcard;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Karton extends HashMap<String, String> {
	private static final long serialVersionUID = -322401823167626047L;

	public Karton(Map<? extends String, ? extends String> paramMap) {
		super(paramMap);
	}
	
	public Karton() {
		super();
	}
	
	public Karton(int arg0, float arg1) {
		super(arg0, arg1);
	}
	
	public Karton(int arg0) {
		super(arg0);
	}

	/**
	 * Sorts an index array so the comparator can look up each key's value. Arrays.sort on objects
	 * is stable, so keys with equal values keep their input order. For example, {a=2, b=1} with
	 * keys [a, b] gives idx [1, 0] and the result [b, a].
	 */
	public String[] sortKeysByValue(final String[] keys)	{
		Integer[] idx = new Integer[keys.length];
		for (int i = keys.length; i-- > 0; ) idx[i] = i;

		Arrays.sort(idx, new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				// A key missing from the map yields null here, and the sort then throws
				// NullPointerException.
				return get(keys[o1]).compareTo(get(keys[o2]));
			}
		});

		String[] res = new String[keys.length];
		for (int i = keys.length; i-- > 0; ) res[i] = keys[idx[i]];
		return res;
	}
}

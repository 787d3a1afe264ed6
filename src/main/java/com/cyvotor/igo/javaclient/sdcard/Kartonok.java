/*
 * A list of string maps treated as table rows, with an in-place sort by one column, an in-place
 * reversal, and a pivot that turns columns into rows.
 */
package com.cyvotor.igo.javaclient.sdcard;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Vector;

public class Kartonok extends Vector<Karton> {
	private static final long serialVersionUID = -322401823167626049L;

	public Kartonok(Collection<? extends Karton> elements) {
		super(elements);
	}

	public Kartonok() {
		super();
	}

	public Kartonok(int capacity) {
		super(capacity);
	}

	public Kartonok(int capacity, int capacityIncrement) {
		super(capacity, capacityIncrement);
	}

	/**
	 * Values are compared as text, so numbers only order correctly when padded to the same width,
	 * as Mount pads sdscore. A row missing the key throws NullPointerException.
	 */
	public void sort(final String key)	{
		Karton[] res = toArray(new Karton[size()]);
		Arrays.sort(res, new Comparator<Karton>() {
			@Override
			public int compare(Karton lhs, Karton rhs) {
				String value   = lhs.get(key);
				String second_value = rhs.get(key);
				return value.compareTo(second_value);
			}});
		
		// copy the sorted elements back into the vector
		System.arraycopy(res, 0, elementData, 0, elementCount);
	}
	
	/**
	 * Reverse all elements of the Kartonok.
	 */
	public void reverse()	{
        // Swaps from both ends toward the middle. With five rows j is 2, so the pairs (0,4) and
        // (1,3) swap and row 2 stays in place.
        for (int i = 0, mid = elementCount, j = mid >> 1, k = elementCount - 1; i < j; i++, k--) {
            Object val = elementData[k];
            elementData[k] = elementData[i];
            elementData[i] = val;
        }    
	}

	/**
	 * Pivot all table attributes in keys.
	 */
	public Kartonok pivot(String[] keys, String[] newkeys)	{
		// Each key becomes one result row that maps newkeys[i] to row i's value for that key, so
		// newkeys needs at least size() entries. For example, rows [{x=1},{x=2}] with keys [x] and
		// newkeys [p,q] give [{p=1,q=2}].
		Kartonok result = new Kartonok(keys.length);
		
		int num = size();
		for(String key : keys)	{
			
			Karton subres = new Karton(num);
			for(int i=num; i-->0;)	{
				subres.put(newkeys[i], get(i).get(key));
			}

			result.add(subres);
		}
		return result;
	}

}

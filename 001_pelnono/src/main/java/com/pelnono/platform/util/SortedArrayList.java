package com.pelnono.platform.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This is a list that orders the elements in the list
 * 
 */

public class SortedArrayList extends ArrayList {

	private Comparator comparator = null;

	/**
	 * Empty constructor accepts no objects
	 */
	public SortedArrayList() {
	}

	public SortedArrayList(Collection c) {
		Iterator i = c.iterator();
		while (i.hasNext()) {
			insert(i.next());
		}
	}

	public SortedArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * @see java.util.List#add(Object)
	 */
	public boolean add(Object element) {
		insert(element);
		return true;
	}

	/**
	 * @see java.util.ArrayList#add(int, Object)
	 */
	public void add(int index, Object element) {
		insert(element);
	}

	/**
	 * @see java.util.Collection#addAll(Collection)
	 */
	public boolean addAll(Collection c) {
		Iterator i = c.iterator();
		while (i.hasNext()) {
			insert(i.next());
		}
		return true;
	}

	/**
	 * @see java.util.ArrayList#addAll(int, Collection)
	 */
	public boolean addAll(int index, Collection c) {
		Iterator i = c.iterator();
		while (i.hasNext()) {
			insert(i.next());
		}
		return true;
	}

	/**
	 * @see java.util.ArrayList#set(int, Object)
	 */
	public Object set(int index, Object obj) {
		Object rval = super.get(index);
		super.remove(index);
		insert(obj);

		return rval;
	}

	public int findInsertPos(Object c) {
		int position;

		if (super.size() == 0) {
			position = 0;
		} else if (compare(c, super.get(0)) < 0) {
			position = 0;
		} else if (compare(c, super.get(super.size() - 1)) > 0) {
			position = super.size();
		} else // binary search
		{
			int index = 0, lowerBound = 0, upperBound = super.size() - 1; // initially

			while ((upperBound - lowerBound) > 1) {
				index = ((upperBound - lowerBound) / 2) + lowerBound;

				if (compare(c, super.get(index)) < 0) {
					upperBound = index;
				} else {
					lowerBound = index;
				}
			}
			position = upperBound;
		}
		return position;
	}

	protected int insert(Object c) {
		int position = findInsertPos(c);

		super.add(position, c);

		return position;
	}

	/**
	 * Allows the caller to insert a Comparable object at a known position, NOT
	 * sorted.
	 * 
	 * @param pos
	 * @param c
	 * @return int
	 */
	public int insert(int pos, Object c) {
		super.add(pos, c);
		return pos;
	}

	/**
	 * Use a binary search to retrieve an object.
	 * 
	 * @param o
	 * @return Object
	 */
	public Object search(Object o) {
		int sz = super.size();
		if (sz == 0) {
			return null;
		}
		int lower = 0;
		int upper = sz - 1;
		int idx = 0;
		Object obj = null;
		int c = 0;
		while (lower <= upper) {
			idx = (lower + upper) >> 1;
			obj = super.get(idx);
			c = compare(obj, o);
			if (c == 0) {
				return obj;
			} else if (c < 0) {
				lower = idx + 1;
			} else {
				upper = idx - 1;
			}
		}
		return null;

	}

	protected int compare(Object o1, Object o2) {
		if (comparator != null)
			return comparator.compare(o1, o2);
		else {
			return ((Comparable) o1).compareTo((Comparable) o2);
		}
	}

	/**
	 * Inserts an existing array into the sorted list
	 * 
	 * @param array
	 */
	public void add(Object[] array) {
		for (int i = 0; i < array.length; i++) {
			insert(array[i]);
		}
	}

	/**
	 * Removes a range from the list
	 * 
	 * @param fromIndex
	 * @param toIndex
	 */
	public void removeRangeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
	}

	/**
	 * Sets up this list with a Comparator. The Comparator must be able to
	 * compare each of these items
	 * 
	 * @param c
	 */
	public void setComparator(Comparator c) {
		comparator = c;
	}

}

package com.pelnono.platform.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumerates the elements of a <code>Vector</code> from the last to the first.
 */
public class ReverseVectorEnumerator implements Enumeration {

    private Vector vector;
    private int index;

    /**
     * Starts at the last element of <code>vector</code>.
     *
     * @param vector the vector to enumerate
     */
    public ReverseVectorEnumerator(Vector vector) {
        this.vector = vector;
        this.index = vector.size() - 1;
    }

    /**
     * @return true while elements before the current position remain
     */
    public boolean hasMoreElements() {
        return index >= 0;
    }

    /**
     * @return the next element towards the front of the vector
     */
    public Object nextElement() {
        if (index < 0) {
            throw new NoSuchElementException("ReverseVectorEnumerator");
        }
        return vector.elementAt(index--);
    }
}

package com.pelnono.platform.util;

import java.util.Enumeration;
import java.util.Vector;

public class SortedVector
    extends Vector
{
  public SortedVector()
  {
    super();
  }

  public SortedVector(int size)
  {
    super( size );
  }

  /**
   * Find the object IFF it is in the list
   */
  public Comparable find( Comparable key )
  {
    int len = size();
    if ( len == 0 )
      return null; // quick test, nothing in here so no match!
    
    int lo = 0, hi = len - 1, mid = 0;
    int result = 0;
    Comparable elem = null;

    while ( hi >= lo )
    {
      mid = (lo + hi) / 2;
      elem = (Comparable)elementAt( mid );
      result = key.compareTo( elem );
      if ( result == 0 )
        return elem;
      if ( result > 0 )
        lo = mid + 1;
      else
        hi = mid - 1;
    }
    return null;
  }


  /**
   * Search for a key that matches the key parameter. The return value
   * is:  index if present or
   *     -(insert point + 1) if not present in the Vector
   * To get the insert point negate the returned value and subtract 1.
   */
  public int binarySearch( Comparable key )
  {
    int len = size();
    if ( len == 0 )
      return -1; // quick test, nothing in here so no match!
    
    int lo = 0, hi = len - 1, mid = 0;
    Comparable elem = null;

    int result = 0;

    while ( hi >= lo )
    {
      mid = (lo + hi) / 2;
      elem = (Comparable)elementAt( mid );
      result = key.compareTo( elem );
      if ( result == 0 )
        return mid; // element exists
      if ( result > 0 )
        lo = mid + 1;
      else
        hi = mid - 1;
    }

    // element does not exist
    int pos = (hi < mid) ? mid : mid+1;
    return (-1-pos); // always < 0
  }


    /**
     *  Insert a newElem into the vector at the correct place
     */
    public void insertSorted( Comparable newElem )
    {
        int insertPos = binarySearch( newElem );
        if ( insertPos < 0 )
        {
            // the insert point is encoded as -(insert point + 1)
            insertPos = -insertPos-1; 
        }
        insertElementAt( newElem, insertPos );
    }


    public Enumeration reverseElements()
    {
        return new ReverseVectorEnumerator( this );
    }
    
}

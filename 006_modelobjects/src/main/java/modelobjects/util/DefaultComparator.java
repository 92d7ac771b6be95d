/*
 * Orders any two objects. The same reference gives 0, and null goes first. If a is Comparable, its
 * compareTo decides. If only b is Comparable, b's result is negated. Otherwise the toString forms
 * are compared. getInstance hands out one shared instance.
 */
package modelobjects.util;

import java.io.Serializable;
import java.util.Comparator;

/** The default compare for SortedArrayList, ...    */
public class DefaultComparator implements Comparator, Serializable {

    public static Comparator getInstance() {
        return singletonInstance ;
    }

    public int compare( Object a, Object b ) {

        if ( a == b ) {
            return 0 ;
        }

        // nulls to the front:
        if ( a == null ) {
            return -1 ;
        }
        if ( b == null ) {
	    return 1 ;
	}

        if ( a instanceof Comparable ) {
            return ((Comparable) a).compareTo(b) ;
        }

        // Negating turns b-versus-a into a-versus-b: a b.compareTo(a) of 3 becomes -3.
        if ( b instanceof Comparable ) {
            // ugly reverse...
            return -((Comparable) b).compareTo(a) ;
        }
        
        // Neither is Comparable: compare their string forms.
        return a.toString().compareTo( b.toString() ) ;
    }

    public boolean equals( Object o ) {
        return o instanceof DefaultComparator ;
    }

    private DefaultComparator() {}

    private static DefaultComparator singletonInstance = new DefaultComparator() ;
}

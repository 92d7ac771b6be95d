package modelobjects.util;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders objects the opposite way to the comparator it wraps.
 */
public class ReverseComparator implements Comparator, Serializable
{
   /**
    * @return a comparator giving the reverse order of <code>comparator</code>; reversing a
    *         ReverseComparator gives back the comparator it wraps
    */
   public static Comparator makeReverseComparator(Comparator comparator)
   {
      if (comparator instanceof ReverseComparator)
         return ((ReverseComparator)comparator).m_comparator;
      return new ReverseComparator(comparator);
   }

   /**
    * Compares as the wrapped comparator does with the arguments swapped.
    */
   public int compare(Object a, Object b)
   {
      return m_comparator.compare(b, a);
   }

   private ReverseComparator(Comparator comparator)
   {
      m_comparator = comparator;
   }

   private Comparator m_comparator;
}

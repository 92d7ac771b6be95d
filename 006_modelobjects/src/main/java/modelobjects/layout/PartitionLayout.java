package modelobjects.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Arrays;

/**
 * Lays the children of a container out in partitions along one axis, left to right or top to
 * bottom. The spec string gives one letter per partition, commas and spaces dropped: "p" gives
 * the partition the largest preferred size of its children, "r" (or "R") gives it an equal share
 * of the space the "p" partitions and the gaps leave over. Children take the partitions in the
 * order they were added; when there are more children than letters, the next child starts a new
 * line, so "p,r" with six children on a horizontal layout is a grid of three label/field rows.
 * Each line is as thick as its thickest child and the last line takes the rest of the cross axis,
 * so a single line fills it. <code>gap</code> lies between partitions and between lines, the
 * margins outside them. A hidden child keeps its place but takes no space.
 */
public class PartitionLayout implements LayoutManager2
{
   /**
    * @param vertical true to lay the partitions out top to bottom, false for left to right
    * @param spec one letter per partition: p (preferred size) or r (a share of the rest)
    * @param gap space between partitions and between lines
    */
   public PartitionLayout(boolean vertical, String spec, int gap)
   {
      this(vertical, spec, gap, 0, 0, null);
   }

   /**
    * @param vertical true to lay the partitions out top to bottom, false for left to right
    * @param spec one letter per partition: p (preferred size) or r (a share of the rest)
    * @param gap space between partitions and between lines
    * @param hMargin space left and right of the children
    * @param vMargin space above and below the children
    * @param name a name shown by toString, for debugging
    */
   public PartitionLayout(boolean vertical, String spec, int gap,
                          int hMargin, int vMargin, String name)
   {
      m_vertical = vertical;
      m_gap = gap;
      m_hMargin = hMargin;
      m_vMargin = vMargin;
      m_name = name;

      StringBuffer letters = new StringBuffer();
      for (int i = 0; i < spec.length(); i++)
      {
         char c = spec.charAt(i);
         if ((c != ',') && (c != ' '))
            letters.append(c);
      }
      m_spec = letters.toString();
   }

   /**
    * Lays the children out in the container's space less its insets and the margins.
    */
   public void layoutContainer(Container parent)
   {
      synchronized (parent.getTreeLock())
      {
         Dimension size = parent.getSize();
         Insets insets = parent.getInsets();
         int width = size.width - insets.left - insets.right - 2 * m_hMargin;
         int height = size.height - insets.top - insets.bottom - 2 * m_vMargin;

         Component[] children = parent.getComponents();
         int[][] sizes = measure(children, true);
         int[] main = sizes[0];
         int[] cross = sizes[1];

         // share the main-axis space the p partitions and gaps leave over among the r ones
         int shares = 0;
         for (int i = 0; i < main.length; i++)
         {
            if (isRest(i) && (main[i] >= 0))
            {
               main[i] = 0;
               shares++;
            }
         }
         int space = Math.max(0, (m_vertical ? height : width) - sum(main));
         for (int i = 0; (i < main.length) && (shares > 0); i++)
         {
            if (isRest(i) && (main[i] >= 0))
            {
               main[i] = space / shares;
               space -= main[i];
               shares--;
            }
         }

         // the last line that is used takes the rest of the cross axis
         int last = cross.length - 1;
         while ((last > 0) && (cross[last] < 0))
            last--;
         if (last >= 0)
         {
            cross[last] = 0;
            cross[last] = Math.max(0, (m_vertical ? width : height) - sum(cross));
         }

         int[] mainPos = positions(main);
         int[] crossPos = positions(cross);
         int left = insets.left + m_hMargin;
         int top = insets.top + m_vMargin;
         for (int i = 0; i < children.length; i++)
         {
            int p = i % main.length;
            int l = i / main.length;
            if (m_vertical)
               children[i].setBounds(left + crossPos[l], top + mainPos[p],
                                     cross[l], main[p]);
            else
               children[i].setBounds(left + mainPos[p], top + crossPos[l],
                                     main[p], cross[l]);
         }
      }
   }

   /**
    * @return the size that gives every child its preferred size
    */
   public Dimension preferredLayoutSize(Container parent)
   {
      return layoutSize(parent, true);
   }

   /**
    * @return the size that gives every child its minimum size
    */
   public Dimension minimumLayoutSize(Container parent)
   {
      return layoutSize(parent, false);
   }

   /**
    * The container may grow without limit.
    */
   public Dimension maximumLayoutSize(Container parent)
   {
      return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
   }

   /**
    * Children are placed in the order they were added; constraints are not used.
    */
   public void addLayoutComponent(Component comp, Object constraints)
   {
   }

   /**
    * Children are placed in the order they were added; names are not used.
    */
   public void addLayoutComponent(String name, Component comp)
   {
   }

   /**
    * Nothing is kept per child.
    */
   public void removeLayoutComponent(Component comp)
   {
   }

   /**
    * Nothing is cached.
    */
   public void invalidateLayout(Container target)
   {
   }

   /**
    * @return 0.5, centred
    */
   public float getLayoutAlignmentX(Container target)
   {
      return 0.5f;
   }

   /**
    * @return 0.5, centred
    */
   public float getLayoutAlignmentY(Container target)
   {
      return 0.5f;
   }

   /**
    * @return the class name with the name, spec and gap, for debugging
    */
   public String toString()
   {
      return getClass().getName() + "[" + m_name + ", " + m_spec + ", gap="
         + m_gap + "]";
   }

   private Dimension layoutSize(Container parent, boolean preferred)
   {
      synchronized (parent.getTreeLock())
      {
         int[][] sizes = measure(parent.getComponents(), preferred);
         int main = sum(sizes[0]);
         int cross = sum(sizes[1]);
         Insets insets = parent.getInsets();
         return new Dimension(
            (m_vertical ? cross : main) + insets.left + insets.right + 2 * m_hMargin,
            (m_vertical ? main : cross) + insets.top + insets.bottom + 2 * m_vMargin);
      }
   }

   /**
    * Returns the main-axis size of each partition and the cross-axis size of each line, as the
    * largest preferred (or minimum) size of their visible children; -1 where none is visible.
    */
   private int[][] measure(Component[] children, boolean preferred)
   {
      int partitions = Math.min(m_spec.length(), Math.max(1, children.length));
      int lines = (children.length + partitions - 1) / partitions;
      int[] main = new int[partitions];
      int[] cross = new int[lines];
      Arrays.fill(main, -1);
      Arrays.fill(cross, -1);

      for (int i = 0; i < children.length; i++)
      {
         if (children[i].isVisible())
         {
            Dimension d = preferred ? children[i].getPreferredSize()
                                    : children[i].getMinimumSize();
            int p = i % partitions;
            int l = i / partitions;
            main[p] = Math.max(main[p], m_vertical ? d.height : d.width);
            cross[l] = Math.max(cross[l], m_vertical ? d.width : d.height);
         }
      }
      return new int[][] { main, cross };
   }

   /**
    * The total of the used sizes and the gaps between them; unused (-1) entries count as 0.
    */
   private int sum(int[] sizes)
   {
      int total = 0;
      int used = 0;
      for (int i = 0; i < sizes.length; i++)
      {
         if (sizes[i] >= 0)
         {
            total += sizes[i];
            used++;
         }
      }
      return total + Math.max(0, used - 1) * m_gap;
   }

   /**
    * The offset of each entry; a gap follows each used entry.
    */
   private int[] positions(int[] sizes)
   {
      int[] pos = new int[sizes.length];
      int at = 0;
      for (int i = 0; i < sizes.length; i++)
      {
         pos[i] = at;
         if (sizes[i] >= 0)
            at += sizes[i] + m_gap;
         else
            sizes[i] = 0;
      }
      return pos;
   }

   private boolean isRest(int partition)
   {
      char c = m_spec.charAt(partition);
      return (c == 'r') || (c == 'R');
   }

   private boolean m_vertical;
   private String m_spec;
   private int m_gap;
   private int m_hMargin;
   private int m_vMargin;
   private String m_name;
}

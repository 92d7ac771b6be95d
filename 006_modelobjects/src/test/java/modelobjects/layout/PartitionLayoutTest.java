/*
 * Tests PartitionLayout's preferred size and the bounds it gives children. A spec of letters
 * decides each child: p takes its preferred size and r shares out what is left. The cases cover
 * horizontal and vertical layouts, gaps, margins, a hidden child, and more children than letters.
 * The add helper makes children of fixed preferred size, and layOut installs the layout, sizes the
 * panel and runs doLayout.
 */
package modelobjects.layout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;

import junit.framework.TestCase;

/**
 * Sizes and positions given by PartitionLayout.
 */
public class PartitionLayoutTest extends TestCase
{
   private JPanel m_panel;

   private Component add(int width, int height)
   {
      JPanel child = new JPanel();
      child.setPreferredSize(new Dimension(width, height));
      m_panel.add(child);
      return child;
   }

   private void layOut(PartitionLayout layout, int width, int height)
   {
      m_panel.setLayout(layout);
      m_panel.setSize(width, height);
      // The layout runs without any window, so the test calls doLayout directly.
      m_panel.doLayout();
   }

   public void testHorizontalPreferredAndRestWithGapAndMargins()
   {
      m_panel = new JPanel(null);
      Component a = add(30, 10);
      Component b = add(5, 20);
      Component c = add(5, 8);
      Component d = add(40, 12);
      // The assertions show that 2 is the gap between children, 3 the left and right margin and 4
      // the top and bottom margin. Spaces and a capital R in the spec still count as p and r.
      PartitionLayout layout = new PartitionLayout(false, "p, r,R ,p", 2, 3, 4, "test");
      m_panel.setLayout(layout);
      // 3 + 30 + 2 + 5 + 2 + 5 + 2 + 40 + 3 wide, 4 + 20 + 4 high
      assertEquals(new Dimension(92, 28), layout.preferredLayoutSize(m_panel));

      layOut(layout, 200, 50);
      // the two r children share 200 - 6 - 30 - 40 - 3 * 2 = 118; all fill the 42 high line
      assertEquals(new Rectangle(3, 4, 30, 42), a.getBounds());
      // b starts at 3 + 30 + 2 = 35 and takes half of 118, which is 59. c starts at 35 + 59 + 2 =
      // 96, and d at 96 + 59 + 2 = 157, ending at 197 and leaving the right margin of 3.
      assertEquals(new Rectangle(35, 4, 59, 42), b.getBounds());
      assertEquals(new Rectangle(96, 4, 59, 42), c.getBounds());
      assertEquals(new Rectangle(157, 4, 40, 42), d.getBounds());
   }

   public void testVerticalRestAndHiddenChild()
   {
      m_panel = new JPanel(null);
      Component a = add(10, 30);
      Component hidden = add(10, 99);
      hidden.setVisible(false);
      Component b = add(20, 15);
      // a is the r child and gets 200 - 5 gap - 15 for b = 180.
      layOut(new PartitionLayout(true, "r,p,p", 5), 100, 200);
      // the hidden child takes no space and no gap
      assertEquals(new Rectangle(0, 0, 100, 180), a.getBounds());
      assertEquals(new Rectangle(0, 185, 100, 15), b.getBounds());
      // The preferred width is the widest visible child, 20. The preferred height is 30 + 5 + 15 =
      // 50, with the hidden child's 99 ignored.
      assertEquals(new Dimension(20, 50), m_panel.getLayout().preferredLayoutSize(m_panel));
   }

   public void testMoreChildrenThanLettersWrapIntoLines()
   {
      m_panel = new JPanel(null);
      Component label1 = add(40, 10);
      Component field1 = add(100, 20);
      Component label2 = add(60, 15);
      Component field2 = add(100, 12);
      Component label3 = add(20, 10);
      // With two letters, the five children fill lines of two. The widest child in each position
      // sets the column width, and the tallest child in each line sets its height.
      PartitionLayout layout = new PartitionLayout(false, "p,r", 4);
      m_panel.setLayout(layout);
      // columns 60 and 100, lines 20, 15 and 10, with gaps of 4
      assertEquals(new Dimension(164, 53), layout.preferredLayoutSize(m_panel));

      layOut(layout, 300, 80);
      assertEquals(new Rectangle(0, 0, 60, 20), label1.getBounds());
      // The r column gets 300 - 60 - 4 = 236.
      assertEquals(new Rectangle(64, 0, 236, 20), field1.getBounds());
      assertEquals(new Rectangle(0, 24, 60, 15), label2.getBounds());
      assertEquals(new Rectangle(64, 24, 236, 15), field2.getBounds());
      // the last line takes the rest of the height
      assertEquals(new Rectangle(0, 43, 60, 37), label3.getBounds());
   }
}

/*
 * Tests the row order that ModelListTableModel gives when sortByColumn is called, when a
 * ModelTable header is clicked, and when a column is not sortable. It also checks
 * SortedArrayList's ordering and DirectoryFileTable's listing. rows builds each row as a
 * two-element String array of name and number. column reads one column back as space-separated
 * text, so whole orders compare as a single string.
 */
package modelobjects.util.swing;

import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import junit.framework.TestCase;
import modelobjects.util.SortedArrayList;

/**
 * Sorting the rows of a ModelListTableModel, as its tables and SortedArrayList use it.
 */
public class ModelListTableModelTest extends TestCase
{
   /** Rows are String arrays {name, number}; the column shows one element. */
   static class ElementColumn extends TableColumnAdapter
   {
      /**
       * This is the index into the row array that the column shows.
       */
      int m_element;

      ElementColumn(String name, int element)
      {
         super(name, false, String.class, 10, 50, 100);
         m_element = element;
      }

      public Object getColumnValue(Object row, int rowIndex)
      {
         return ((String[])row)[m_element];
      }

      /**
       * Nothing is stored, since these tests only read values.
       */
      public void setColumnValue(Object row, Object value)
      {
      }
   }

   private static List rows(String names)
   {
      List list = new ArrayList();
      String[] parts = names.split(" ");
      for (int i = 0; i < parts.length; i++)
         list.add(new String[] { parts[i], "" + (parts.length - i) });
      return list;
   }

   private static String column(ModelListTableModel model, int column)
   {
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < model.getRowCount(); i++)
         text.append(model.getValueAt(i, column)).append(' ');
      // The trim drops the trailing space; a model with no rows gives an empty string.
      return text.toString().trim();
   }

   public void testSortByColumn()
   {
      List contents = rows("cat ant dog bee");
      ModelListTableModel model = new ModelListTableModel(String[].class,
         new TableColumnAdapter[] { new ElementColumn("Name", 0),
                                    new ElementColumn("Number", 1) }, contents);
      final List events = new ArrayList();
      model.addTableModelListener(new TableModelListener()
         {
            public void tableChanged(TableModelEvent e)
            {
               events.add(e);
            }
         });
      // No comparator exists until the first sort.
      assertNull(model.getSortComparator());

      model.sortByColumn(0);
      assertEquals("ant bee cat dog", column(model, 0));
      // the model sorts the list it was given
      assertEquals("ant", ((String[])contents.get(0))[0]);
      // The sort sends exactly one TableModelEvent to listeners.
      assertEquals(1, events.size());

      // the same column again sorts descending
      model.sortByColumn(0);
      assertEquals("dog cat bee ant", column(model, 0));

      // new contents are unsorted, so sorting by the first column is ascending again
      model.setContents(rows("b a"));
      // Replacing the contents clears the comparator, so the next sort starts fresh.
      assertNull(model.getSortComparator());
      model.sortByColumn(0);
      assertEquals("a b", column(model, 0));
   }

   public void testHeaderClickSortsModelTable()
   {
      ModelListTableModel model = new ModelListTableModel(String[].class,
         new TableColumnAdapter[] { new ElementColumn("Name", 0),
                                    new ElementColumn("Number", 1) }, rows("a b c"));
      ModelTable table = new ModelTable(model);
      JTableHeader header = table.getTableHeader();
      // The x position is just past column 0, so the click falls in the Number column. Sorting "a
      // b c", numbered 3 2 1, ascending by number gives c b a.
      MouseEvent click = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0,
                                        table.getColumnModel().getColumn(0).getWidth() + 5,
                                        5, 1, false);
      // The click goes straight to each header mouse listener, including any that ModelTable
      // added, so no screen is needed.
      for (int i = 0; i < header.getMouseListeners().length; i++)
         header.getMouseListeners()[i].mouseClicked(click);
      assertEquals("c b a", column(model, 0));
   }

   public void testUnsortableColumnLeavesOrder()
   {
      ElementColumn column = new ElementColumn("Name", 0);
      // A column marked unsortable makes sortByColumn leave both the order and the comparator
      // unchanged.
      column.setColumnSortable(false);
      ModelListTableModel model = new ModelListTableModel(String[].class,
         new TableColumnAdapter[] { column }, rows("b c a"));
      model.sortByColumn(0);
      assertEquals("b c a", column(model, 0));
      assertNull(model.getSortComparator());
   }

   public void testSortedArrayListKeepsOrder()
   {
      // The list keeps its elements in natural order as they are added, and sort(false) reverses
      // them to descending.
      SortedArrayList list = new SortedArrayList();
      list.add("pear");
      list.add("apple");
      list.add("fig");
      assertTrue(list.isSorted());
      assertEquals("[apple, fig, pear]", list.toString());
      assertEquals(1, list.indexOf("fig"));
      // indexOf gives -1 for an absent element.
      assertEquals(-1, list.indexOf("kiwi"));
      list.sort(false);
      assertEquals("[pear, fig, apple]", list.toString());
   }

   public void testDirectoryFileTableListsFolderDirectoriesFirst() throws Exception
   {
      // The temp file is deleted only to reserve a unique name; mkdirs on the subfolder then
      // creates both folders.
      File dir = File.createTempFile("dft", "");
      dir.delete();
      File sub = new File(dir, "zdir");
      sub.mkdirs();
      new File(dir, "b.txt").createNewFile();
      new File(dir, "a.txt").createNewFile();
      try
      {
         DirectoryFileTable table = new DirectoryFileTable();
         table.setDirectory(dir);
         ModelListTableModel model = (ModelListTableModel)table.getModel();
         // The folder is listed before the files, and the files are in name order.
         assertEquals("zdir a.txt b.txt", column(model, 0));
         // Row 1 is a.txt, and its empty file shows size 0 as a Long.
         assertEquals(new Long(0), model.getValueAt(1, 1));
         assertEquals(Arrays.asList(new Object[] { "Name", "Size", "Date" }),
            Arrays.asList(new Object[] { table.getColumnName(0), table.getColumnName(1),
                                         table.getColumnName(2) }));
      }
      finally
      {
         // The children are deleted before the folder, because File.delete fails on a folder that
         // is not empty.
         new File(dir, "a.txt").delete();
         new File(dir, "b.txt").delete();
         sub.delete();
         dir.delete();
      }
   }
}

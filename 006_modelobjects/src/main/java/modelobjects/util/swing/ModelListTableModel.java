package modelobjects.util.swing;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import modelobjects.util.DefaultComparator;
import modelobjects.util.ReverseComparator;

/**
 * A table model whose rows are the objects of a List and whose columns are TableColumnAdapters.
 * The model works on the List it is given, not on a copy: sorting reorders that List and
 * inserting adds to it by index.
 */
public class ModelListTableModel extends AbstractTableModel
{
   /**
    * @param rowModelClass the class of the row objects
    * @param columns one adapter per column
    * @param contents the rows; the model keeps this List itself
    */
   public ModelListTableModel(Class rowModelClass, TableColumnAdapter[] columns,
                              List contents)
   {
      m_columns = columns;
      m_contents = contents;
   }

   /**
    * Replaces the rows with the given List, which is left unsorted.
    */
   public void setContents(List contents)
   {
      m_contents = contents;
      m_sortColumn = -1;
      m_sortComparator = null;
      fireTableDataChanged();
   }

   /**
    * @return the row object at the index
    */
   public Object getRowModel(int rowIndex)
   {
      return m_contents.get(rowIndex);
   }

   /**
    * Sorts the rows by the column, ascending; sorting again by the column the rows are already
    * sorted by ascending sorts them descending.
    */
   public void sortByColumn(int column)
   {
      sortByColumn(column, (column != m_sortColumn) || !m_sortAscending);
   }

   /**
    * Sorts the rows in place by the column's row comparator, or else by its values. A column
    * that is not sortable leaves the rows as they are.
    */
   public void sortByColumn(int column, boolean ascending)
   {
      final TableColumnAdapter adapter = m_columns[column];
      if (!adapter.m_columnSortable)
         return;

      Comparator comparator = adapter.m_rowComparator;
      if (comparator == null)
      {
         comparator = new Comparator()
            {
               public int compare(Object a, Object b)
               {
                  return DefaultComparator.getInstance().compare(
                     adapter.getColumnValue(a, -1), adapter.getColumnValue(b, -1));
               }
            };
      }
      if (!ascending)
         comparator = ReverseComparator.makeReverseComparator(comparator);

      m_sortColumn = column;
      m_sortAscending = ascending;
      m_sortComparator = comparator;
      Collections.sort(m_contents, comparator);
      fireTableDataChanged();
   }

   /**
    * @return the comparator the rows are sorted by, or null if they are not sorted
    */
   public Comparator getSortComparator()
   {
      return m_sortComparator;
   }

   /**
    * @return the index of the row: found by binary search with the sort comparator when the rows
    *         are sorted, else by equals; -1 if there is none
    */
   public int getIndexOf(Object row)
   {
      if (m_sortComparator != null)
      {
         int index = Collections.binarySearch(m_contents, row, m_sortComparator);
         if (index < 0)
            return -1;
         int found = index;
         while (index > 0 && m_sortComparator.compare(m_contents.get(index - 1), row) == 0)
            index--;
         for (; index < m_contents.size() && m_sortComparator.compare(m_contents.get(index), row) == 0; index++)
            if ((row == null) ? (m_contents.get(index) == null) : row.equals(m_contents.get(index)))
               return index;
         return found;
      }
      for (int i = 0; i < m_contents.size(); i++)
      {
         Object o = m_contents.get(i);
         if ((row == null) ? (o == null) : row.equals(o))
            return i;
      }
      return -1;
   }

   /**
    * Inserts the row where the sort order puts it, after any equal rows; at the end when the
    * rows are not sorted.
    *
    * @return the index of the new row
    */
   public int insertRowMaintainSort(Object row)
   {
      int low = 0;
      int high = m_contents.size();
      if (m_sortComparator == null)
         low = high;
      while (low < high)
      {
         int mid = (low + high) / 2;
         if (m_sortComparator.compare(m_contents.get(mid), row) <= 0)
            low = mid + 1;
         else
            high = mid;
      }
      m_contents.add(low, row);
      fireTableRowsInserted(low, low);
      return low;
   }

   /**
    * Tells the listeners that the row at the index has changed.
    */
   public void rowChanged(int rowIndex)
   {
      fireTableRowsUpdated(rowIndex, rowIndex);
   }

   /**
    * @return a column model with one column per adapter, with its header, widths, renderer and
    *         editor; the same one on each call
    */
   public TableColumnModel getTableColumnModel()
   {
      if (m_tableColumnModel == null)
      {
         m_tableColumnModel = new DefaultTableColumnModel();
         for (int i = 0; i < m_columns.length; i++)
         {
            TableColumnAdapter adapter = m_columns[i];
            TableColumn column = new TableColumn(i, adapter.m_preferredWidth,
                                                 adapter.getCellRenderer(),
                                                 adapter.m_cellEditor);
            column.setHeaderValue(adapter.m_name);
            column.setMinWidth(adapter.m_minWidth);
            column.setMaxWidth(adapter.m_maxWidth);
            m_tableColumnModel.addColumn(column);
         }
      }
      return m_tableColumnModel;
   }

   /**
    * @return the number of rows
    */
   public int getRowCount()
   {
      return m_contents.size();
   }

   /**
    * @return the number of column adapters
    */
   public int getColumnCount()
   {
      return m_columns.length;
   }

   /**
    * @return the column adapter's name
    */
   public String getColumnName(int column)
   {
      return m_columns[column].m_name;
   }

   /**
    * @return the column adapter's value class
    */
   public Class getColumnClass(int column)
   {
      return m_columns[column].m_columnClass;
   }

   /**
    * @return whether the column adapter is editable
    */
   public boolean isCellEditable(int rowIndex, int column)
   {
      return m_columns[column].m_editable;
   }

   /**
    * @return the column adapter's value for the row
    */
   public Object getValueAt(int rowIndex, int column)
   {
      return m_columns[column].getColumnValue(getRowModel(rowIndex), rowIndex);
   }

   /**
    * Writes an edited value into the row through the column adapter.
    */
   public void setValueAt(Object value, int rowIndex, int column)
   {
      m_columns[column].setColumnValue(getRowModel(rowIndex), value);
      if (column == m_sortColumn)
      {
         m_sortColumn = -1;
         m_sortComparator = null;
      }
      fireTableCellUpdated(rowIndex, column);
   }

   private TableColumnAdapter[] m_columns;
   private List m_contents;
   private TableColumnModel m_tableColumnModel;
   private Comparator m_sortComparator;
   int m_sortColumn = -1;
   boolean m_sortAscending;
}

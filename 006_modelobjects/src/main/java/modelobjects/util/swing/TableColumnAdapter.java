package modelobjects.util.swing;

import java.util.Comparator;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Describes one column of a ModelListTableModel: its name, value class, widths, renderer and
 * editor, and how to read (and write) the column's value from a row object. A column sorts by its
 * row comparator if it has one, else by its values.
 */
public abstract class TableColumnAdapter
{
   /**
    * @param name the column header
    * @param editable whether the table may edit the column's cells
    * @param columnClass the class of the column's values
    * @param minWidth the column's minimum width
    * @param preferredWidth the column's preferred width
    * @param maxWidth the column's maximum width
    */
   public TableColumnAdapter(String name, boolean editable, Class columnClass,
                             int minWidth, int preferredWidth, int maxWidth)
   {
      this(name, editable, columnClass, minWidth, preferredWidth, maxWidth, null, null);
   }

   /**
    * As above, with the column's cell renderer and editor (null for the table's defaults).
    */
   public TableColumnAdapter(String name, boolean editable, Class columnClass,
                             int minWidth, int preferredWidth, int maxWidth,
                             TableCellRenderer cellRenderer, TableCellEditor cellEditor)
   {
      m_name = name;
      m_editable = editable;
      m_columnClass = columnClass;
      m_minWidth = minWidth;
      m_preferredWidth = preferredWidth;
      m_maxWidth = maxWidth;
      m_cellRenderer = cellRenderer;
      m_cellEditor = cellEditor;
   }

   /**
    * @param row the row object
    * @param rowIndex the row's index in the model, or -1 when the value is read for sorting
    * @return the column's value for the row
    */
   public abstract Object getColumnValue(Object row, int rowIndex);

   /**
    * Writes an edited cell value back into the row object.
    */
   public abstract void setColumnValue(Object row, Object value);

   /**
    * @return the renderer for the column's cells, or null for the table's default
    */
   public TableCellRenderer getCellRenderer()
   {
      return m_cellRenderer;
   }

   /**
    * Sets the renderer for the column's cells.
    */
   public void setCellRenderer(TableCellRenderer renderer)
   {
      m_cellRenderer = renderer;
   }

   /**
    * Sets the comparator over row objects that sorting by this column uses; null sorts by the
    * column values.
    */
   public void setRowComparator(Comparator comparator)
   {
      m_rowComparator = comparator;
   }

   /**
    * Allows or forbids sorting by this column.
    */
   public void setColumnSortable(boolean sortable)
   {
      m_columnSortable = sortable;
   }

   String m_name;
   boolean m_editable;
   Class m_columnClass;
   int m_minWidth;
   int m_preferredWidth;
   int m_maxWidth;
   TableCellEditor m_cellEditor;
   Comparator m_rowComparator;
   boolean m_columnSortable = true;
   private TableCellRenderer m_cellRenderer;
}
